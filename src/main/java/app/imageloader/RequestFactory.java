package app.imageloader;

import android.content.Context;

import model.CacheType;

/**
 * Chooses the request type from the name's form.
 */
public class RequestFactory
{
	public static ImageRequest create(Context context, String name, CacheType cacheType)
	{
		// Any name starting with "http", including https, is loaded as a URL; everything else is
		// read as a file path.
		return name.startsWith("http") ? new UrlImageRequest(context, name, cacheType) : new FileImageRequest(context, name, cacheType);
	}
}
