/*
 * Runs one background load for an image source and hands the result to every view waiting on it.
 * Requests for the same source join the task through addRequest and leave through removeRequest.
 * Between those main-thread calls and the worker, the shared state is the pending map, whose keys
 * are the target views and are held weakly. onPreExecute sizes the decode from all targets and
 * starts an optional thumbnail task on its own pool. doInBackground decodes once from the first
 * pending request, and finish caches a successful bitmap, stops the thumbnail task and passes the
 * status and image to each remaining request.
 */
package app.imageloader;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import network.NetworkErrors;

import model.CacheType;
import model.LoadResult;

import image.ImageResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLPeerUnverifiedException;

import imageloader.ImageViews;

class DownloadTask extends AsyncTask<Void, Void, LoadResult>
{
	/**
	 * Each task owns a pool that runs its thumbnail task, so the thumbnail does not wait behind
	 * other downloads. The pool is shut down when the task finishes.
	 */
	public final ExecutorService executor=Executors.newFixedThreadPool(4);
	/**
	 * Maps each target view to its request; a discarded view can drop out, and emptying the map
	 * cancels the task.
	 */
	private final Map<Object, ImageRequest> pending;
	private final ProgressTracker tracker;
	public final Object key;
	/**
	 * Decoded image paired with the file path used as its memory cache key; the worker sets it and
	 * finish reads and clears it.
	 */
	private Pair<ImageResult, String> pendingResult;
	private ImageResult result;
	/**
	 * Set once every view has left or the task was torn down, after which finish delivers nothing.
	 */
	private boolean cancelled;
	private DownloadTask thumbnailTask;
	private CacheType cacheType;
	/**
	 * Largest target sizes seen in onPreExecute; requests that join after the task starts do not
	 * change the decode size.
	 */
	private int maxHeight;
	private int maxWidth;
	private boolean finished;

	DownloadTask(ImageRequest request)
	{
		// Views join and leave on the main thread while the worker resolves a request.
		pending=Collections.synchronizedMap(new WeakHashMap<>());
		pendingResult=null;
		cancelled=false;
		finished=false;
		key=request.getSource();
		cacheType=request.cacheType;
		pending.put(request.getTarget(), request);
		ImageRequest t=request.thumbnail;
		thumbnailTask=t!=null?new DownloadTask(t):null;
		tracker=new ProgressTracker();
	}

	private void cancelAll()
	{
		pending.clear();
		cancelled=true;
		tracker.clearBars();
		// cancel(true) interrupts the worker, so a blocking read can end with
		// InterruptedIOException.
		cancel(true);
	}

	private void startThumbnailTask()
	{
		if(thumbnailTask!=null)
		{
			thumbnailTask.executeOnExecutor(executor);
		}
	}

	/**
	 * Runs on the main thread from onPostExecute or onCancelled. Example: a successful decode is
	 * cached under its path and the views still pending get SUCCESS, but if removeRequest emptied
	 * the map first, cancelled is set and nothing is shown.
	 */
	private void finish(LoadResult status, boolean forceCancelled)
	{
		finished=true;
		executor.shutdown();
		if(thumbnailTask!=null)
		{
			thumbnailTask.cancelAll();
		}
		if(status==LoadResult.SUCCESS&&pendingResult!=null)
		{
			ImageRequest.cacheResult(pendingResult.second, cacheType, pendingResult.first);
		}
		ImageResult result=this.result;
		// Cleared before delivery so the task keeps no reference to the image once it ends.
		this.result=null;
		pendingResult=null;
		if(cancelled)
		{
			return;
		}
		LoadResult finalStatus=(forceCancelled ? LoadResult.CANCELLED : status);
		forEachRequest(false, req->deliver(finalStatus,result,req));
	}

	private static void deliver(LoadResult status,ImageResult result,ImageRequest request)
	{
		ImageViews.showResult(status,request.target, request.gifTarget, result, request.callback, request.progressBar);
	}

	private static void capture(ImageRequest[]out,ImageRequest request)
	{
		out[0]=request;
	}

	private void prepareTarget(ImageRequest request)
	{
		if(request.progressBar!=null)
		{
			request.progressBar.setVisibility(View.VISIBLE);
			tracker.addBar(request.progressBar);
		}
		maxWidth=Math.max(maxWidth, request.target.getWidth());
		int h=request.target.getHeight();
		// The request with the tallest target also decides which cache type the result is stored
		// under.
		if(h>maxHeight)
		{
			cacheType=request.cacheType;
			maxHeight=h;
		}
		if(thumbnailTask!=null&&request.thumbnail!=null)
		{
			thumbnailTask.addRequest(request.thumbnail);
		}
	}

	public boolean addRequest(ImageRequest request)
	{
		if(finished||cancelled)
		{
			return false;
		}
		pending.put(request.getTarget(),request);
		// A thumbnail task that has finished or been cancelled refuses the request, so a new one
		// is built and started for it.
		if(thumbnailTask!=null&&request.thumbnail!=null&&!thumbnailTask.addRequest(request.thumbnail))
		{
			thumbnailTask=new DownloadTask(request.thumbnail);
			startThumbnailTask();
		}
		if(request.progressBar!=null)
		{
			request.progressBar.setVisibility(View.VISIBLE);
			tracker.addBar(request.progressBar);
		}
		return true;
	}

	public void removeRequest(Object target)
	{
		ImageRequest request=pending.remove(target);
		if(request!=null)
		{
			tracker.removeBar(request.progressBar);
		}
		// Once no view is waiting, the download is abandoned.
		if(pending.isEmpty())
		{
			cancelled=true;
			cancel(true);
		}
		if(thumbnailTask!=null)
		{
			thumbnailTask.removeRequest(target);
		}
	}

	@Override
	protected LoadResult doInBackground(Void...args)
	{
		try
		{
			// Any pending request serves, since all share one source; null means every view left
			// before the worker ran.
			ImageRequest request=resolveRequest();
			if(request==null||cancelled)
			{
				return LoadResult.CANCELLED;
			}
			if(isCancelled())
			{
				return LoadResult.CANCELLED;
			}
			// Another load may have filled the memory cache meanwhile; decoding is skipped and
			// result stays null.
			if(request.getCachedBitmap()!=null)
			{
				return LoadResult.SUCCESS;
			}
			pendingResult=request.decode(maxWidth,maxHeight,tracker);
			result=pendingResult.first;
			return LoadResult.SUCCESS;
		}
		catch(InterruptedIOException e)
		{
			// Caught ahead of IOException, its superclass, so an interrupted read counts as a
			// cancel rather than an I/O failure.
			return LoadResult.CANCELLED;
		}
		catch(UnknownHostException e)
		{
			return LoadResult.DNS_FAILED;
		}
		catch(NetworkErrors.HttpException e)
		{
			// Example: a status of 404 gives FILE_NOT_FOUND, while 500 gives GENERIC_HTTP_FAILURE.
			return e.statusCode==HttpURLConnection.HTTP_NOT_FOUND ? LoadResult.FILE_NOT_FOUND: LoadResult.GENERIC_HTTP_FAILURE;
		}
		catch(SSLPeerUnverifiedException e)
		{
			return LoadResult.NOT_SECURE;
		}
		catch(IOException e)
		{
			return LoadResult.GENERIC_IO_FAILURE;
		}
		catch(Exception e)
		{
			Log.e("ImageDownloader", e.toString());
			e.printStackTrace();
			// Also covers the NullPointerException that decode throws when a file cannot be read
			// as a bitmap.
			return LoadResult.GENERIC_FAILURE;
		}
	}
	public ImageRequest resolveRequest ()
	{
		// The one-slot array lets the lambda hand back the request it sees; it stays null when
		// nothing is pending.
		ImageRequest[] arr=new ImageRequest[1];
		forEachRequest(true,req->capture(arr,req));
		return arr[0];
	}

	/**
	 * Calls the callback for each non-null pending request, or only the first when singleOnly is
	 * set, and reports whether it ran at all.
	 */
	public boolean forEachRequest(boolean singleOnly, Consumer<ImageRequest> callback)
	{
		// Values put here are never null; the check below only guards.
		if (pending.isEmpty())
		{
			return false;
		}
		boolean found = false;
		// Iterating a synchronized map's values needs the map's own lock, or a concurrent put or
		// remove could break the loop.
		synchronized (pending)
		{
			for (ImageRequest request : pending.values())
			{
				if (request == null)
				{
					continue;
				}
				callback.accept(request);
				found=true;
				if (singleOnly)
				{
					break;
				}
			}
		}
		return found;
	}

	public boolean isActive()
	{
		return !finished;
	}

	@Override
	protected void onCancelled()
	{
		// Passing true makes the delivered status CANCELLED whatever status is given.
		finish(LoadResult.CANCELLED, true);
		super.onCancelled();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		forEachRequest(false, this::prepareTarget);
		startThumbnailTask();
	}

	@Override
	protected void onPostExecute(LoadResult status)
	{
		finish(status, isCancelled());
		super.onPostExecute(status);
	}
}
