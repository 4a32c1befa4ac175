/*
 * Supplies an image read straight from a local file, with no download or progress reporting, and
 * uses the given path both as the source and as the memory cache key.
 */
package app.imageloader;

import android.content.Context;

import network.ProgressListener;

import model.CacheType;
import model.EmptyImageSource;
import model.ImageData;

public class FileImageRequest extends ImageRequest
{
	private String path;

	public FileImageRequest(Context context, String path, CacheType type)
	{
		super(context, path, type);
		this.path=path;
	}

	@Override
	protected ImageData load(ProgressListener progressListener)
	{
		return new ImageData(path, new EmptyImageSource(), "");
	}

	@Override
	public String getSourcePath()
	{
		return path;
	}
}
