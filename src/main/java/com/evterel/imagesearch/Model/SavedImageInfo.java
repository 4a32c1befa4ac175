/*
 * Pairs a local file path with the link it came from, as two final fields set once in the
 * constructor.
 */
package com.evterel.imagesearch.Model;

/** 已经下载保存的图片信息. */
public class SavedImageInfo {
    /** 下载到本地的图片路径 */
    public final String localPath;
    /** 图片原始链接 */
    public final String sourcePathUrl;

    public SavedImageInfo(String localPath, String sourcePathUrl) {
        this.localPath = localPath;
        this.sourcePathUrl = sourcePathUrl;
    }
}
