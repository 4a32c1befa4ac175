/*
 * Loads an image over the network through a disk cache that all URL requests share, reporting byte
 * progress and notifying the callback through onLoading. The cache is built lazily with the
 * application context on the first construction. getSourcePath gives the local file of the cached
 * download, or null when none exists yet.
 */
package app.imageloader;

import android.content.Context;

import network.ProgressListener;

import model.CacheType;
import model.ImageData;

import diskcache.DiskImageCache;

import java.io.IOException;

public class UrlImageRequest extends ImageRequest
{
	private final String url;
	private static DiskImageCache cache;

	public UrlImageRequest(Context context, String url, CacheType type)
	{
		super(context, url, type);
		this.url=url;
		if(cache==null)
		{
			// The application context avoids holding the first caller's context for the life of
			// the static cache.
			cache=new DiskImageCache(context.getApplicationContext());
		}
	}

	private void notifyCallback()
	{
		if(callback!=null)
		{
			callback.onLoading();
		}
	}

	@Override
	protected ImageData load(ProgressListener progressListener) throws IOException
	{
		return cache.fetch(url, progressListener, ()->notifyCallback());
	}

	@Override
	public String getSourcePath()
	{
		ImageData data=cache.findEntry(url);
		if(data==null)
		{
			// Not yet downloaded, so there is no local path to look up in the memory cache.
			return null;
		}
		return data.getPath();
	}

	public ImageData getCacheEntry()
	{
		return cache.getEntry(url);
	}
}
