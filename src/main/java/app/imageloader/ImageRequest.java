/*
 * Describes one image source and decodes it for display, with a process-wide memory cache keyed by
 * path and cache type. Subclasses provide load, which yields a local file, and getSourcePath,
 * which gives the cache lookup key. decode reads that file as a GIF movie when a GIF view is
 * attached and the MIME type allows it, else as a bitmap downsampled to the requested size. It
 * returns the image with its file path, which the download task then passes to cacheResult.
 */
package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.widget.ContentLoadingProgressBar;

import androidx.core.util.Pair;

import com.evterel.imageloader.view.GifView;

import memorycache.MemoryImageCache;

import network.ProgressListener;

import model.CacheType;
import model.ImageCallback;
import model.ImageData;

import image.BitmapImage;
import image.GifImage;
import image.ImageResult;

import java.io.IOException;
import java.util.Objects;

import imageloader.ImageViews;

public abstract class ImageRequest
{
	/**
	 * Static, so every request shares one cache across the process.
	 */
	private static final MemoryImageCache MEMORY_CACHE;
	public final CacheType cacheType;
	private final Context context;
	ImageCallback callback;
	ImageView target;
	ImageRequest thumbnail;
	GifView gifTarget;
	ContentLoadingProgressBar progressBar;
	private final String source;

	protected ImageRequest(Context context, String source, CacheType cacheType)
	{
		this.context=context;
		this.source=source;
		this.cacheType=cacheType;
	}

	static {
		MEMORY_CACHE=new MemoryImageCache();
	}

	public static void cacheResult(String path, CacheType cacheType, ImageResult result)
	{
		// Only still bitmaps are cached; GIF results are never stored.
		if(result instanceof BitmapImage)
		{
			Bitmap bmp=((BitmapImage)result).bitmap;
			MEMORY_CACHE.put(path, cacheType, bmp);
		}
	}

	protected abstract ImageData load(ProgressListener progressListener) throws IOException;

	Context getContext()
	{
		return context;
	}

	public final BitmapImage getCachedBitmap()
	{
		Bitmap bmp=MEMORY_CACHE.get(getSourcePath(), cacheType);
		if(bmp==null)
		{
			return null;
		}
		else
		{
			return new BitmapImage(bmp);
		}
	}

	public abstract String getSourcePath();

	final Pair<ImageResult, String> decode(int width, int height, ProgressListener progressListener) throws IOException
	{
		boolean isGif=false;
		// Runs on the worker thread and may block on network or disk.
		ImageData data=load(progressListener);
		String path=data.getPath();
		ImageResult result=null;
		if(gifTarget!=null)
		{
			// An empty MIME type still gets a GIF attempt, since a local file may carry no type.
			if(TextUtils.isEmpty(data.mimeType)||"image/gif".equalsIgnoreCase(data.mimeType))
			{
				try
				{
					Movie gifMovie=Movie.decodeFile(path);
					if(gifMovie!=null)
					{
						isGif=true;
						result=new GifImage(gifMovie);
					}
				}catch(Exception e)
				{
					// fall back to decoding a still bitmap
				}
			}
		}
		if(!isGif)
		{
			BitmapFactory.Options options=new BitmapFactory.Options();
			// First pass fills outWidth and outHeight without allocating pixels, so the sample
			// size can be chosen before the real decode.
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize=ImageViews.calculateSampleSize(options.outWidth, options.outHeight, width, height);
			options.inJustDecodeBounds=false;
			Bitmap bmp=BitmapFactory.decodeFile(path, options);
			// A file that cannot be decoded ends here with NullPointerException, which the task
			// reports as a generic failure.
			Objects.requireNonNull(bmp);
			result=new BitmapImage(bmp);
		}
		return new Pair<ImageResult, String>(result, path);
	}
	public Object getSource()
	{
		return this.source;
	}

	public Object getTarget()
	{
		return this.target;
	}
}
