package app.imageloader;

import android.content.Context;

import model.CacheType;

public class RequestFactory
{
	public static ImageRequest create(Context context, String name, CacheType sizeId)
	{
		// Any name starting with "http", including "https", is fetched through the disk cache;
		// anything else is read as a local path.
		return name.startsWith("http") ? new UrlImageRequest(context, name, sizeId) : new FileImageRequest(context, name, sizeId);
	}
}
