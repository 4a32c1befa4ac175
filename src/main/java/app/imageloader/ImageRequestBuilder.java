package app.imageloader;

import android.widget.ImageView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.evterel.imageloader.view.GifView;

import model.CacheType;
import model.ImageCallback;
import model.ImageData;

/**
 * Collects the view, GIF view, callback, progress bar and optional thumbnail into one request
 * through chained setters, then into() hands it to the shared dispatcher. into() must come last,
 * since it triggers the load.
 */
public class ImageRequestBuilder
{
	private final ImageDispatcher dispatcher;
	private final ImageRequest request;

	public ImageRequestBuilder(ImageRequest request)
	{
		this.request=request;
		dispatcher=ImageDispatcher.getInstance();
	}

	public ImageData getCachedData()
	{
		// Only URL requests have a disk cache entry; file requests give null.
		return request instanceof UrlImageRequest?((UrlImageRequest)request).getCacheEntry():null;
	}

	public String getSourcePath()
	{
		return request.getSourcePath();
	}

	public void into(ImageView target, GifView gifTarget)
	{
		request.target=target;
		request.gifTarget=gifTarget;
		if(request.thumbnail!=null)
		{
			// The thumbnail shares the main target so the thumbnail task keys it by the same view
			// and removeRequest reaches it too.
			request.thumbnail.target=target;
		}
		dispatcher.dispatch(request);
	}

	public ImageRequestBuilder setCallback(ImageCallback callback)
	{
		request.callback=callback;
		return this;
	}

	public ImageRequestBuilder setProgressBar(ContentLoadingProgressBar bar)
	{
		request.progressBar=bar;
		return this;
	}

	public ImageRequestBuilder thumbnail(String path)
	{
		// Thumbnails are always cached under THUMB_TEMP, whatever cache type the main request
		// uses.
		request.thumbnail=RequestFactory.create(request.getContext(), path, CacheType.THUMB_TEMP);
		return this;
	}
}
