/*
 * Routes each request to a download task, keeping two weak maps from target view and from source
 * to the running task. A view that asks again for the source its active task is already loading is
 * ignored; otherwise it leaves its old task. A memory-cached bitmap is shown at once; otherwise a
 * cached thumbnail or a cleared view stands in while the request joins a running task for the same
 * source or starts a new one on a shared cached thread pool.
 */
package app.imageloader;

import model.LoadResult;

import image.BitmapImage;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import imageloader.ImageViews;

public class ImageDispatcher
{

	private static final ImageDispatcher INSTANCE=new ImageDispatcher();
	public static final ExecutorService EXECUTOR=Executors.newCachedThreadPool();
	static final WeakHashMap<Object, DownloadTask> runningByTarget=new WeakHashMap<>();
	static final WeakHashMap<Object, DownloadTask> runningByUrl=new WeakHashMap<>();

	public static ImageDispatcher getInstance()
	{
		return INSTANCE;
	}

	void dispatch(ImageRequest request)
	{
		Object target=request.getTarget(),source=request.getSource();
		DownloadTask existing=runningByTarget.get(target);
		if(existing!=null)
		{
			if(existing.isActive()&&existing.key.equals(source))
			{
				return;
			}
			existing.removeRequest(target);
		}
		BitmapImage cached=request.getCachedBitmap();
		if(cached!=null)
		{
			ImageViews.showResult(LoadResult.SUCCESS, request.target, request.gifTarget, cached, request.callback, request.progressBar);
			return;
		}
		// Show a cached thumbnail as placeholder while the full image loads
		boolean placeholderFound=false;
		BitmapImage placeholder;
		// Example: a cached thumbnail is shown without callback or progress bar, and the thumbnail
		// is dropped so it is not downloaded again.
		if(request.thumbnail!=null&&(placeholder=request.thumbnail.getCachedBitmap())!=null)
		{
			ImageViews.showResult(LoadResult.SUCCESS, request.target, request.gifTarget, placeholder, null, null);
			request.thumbnail=null;
			placeholderFound=true;
		}
		if(!placeholderFound)
		{
			ImageViews.clearImage(request.target);
			ImageViews.clearGif(request.gifTarget);
		}
		// Join a running download of the same source if possible
		DownloadTask task=runningByUrl.get(source);
		// addRequest fails once a task has finished or been cancelled, and a fresh task is then started.
		if(task!=null&&task.addRequest(request))
		{
			runningByTarget.put(target, task);
			return;
		}
		task=new DownloadTask(request);
		// Both maps are updated before execution so later requests for this view or source find
		// the task.
		runningByTarget.put(target, task);
		runningByUrl.put(source, task);
		task.executeOnExecutor(EXECUTOR);
	}
}
