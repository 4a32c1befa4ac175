/*
 * Turns byte counts reported by a download into progress on any number of weakly held bars.
 * setTotal fixes a scale factor and setPosition applies it, and both post bar updates to the main
 * looper because they are called from the worker.
 */
package app.imageloader;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import network.ProgressListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ProgressTracker implements ProgressListener
{
	private float fraction;
	private long total;
	private long position;
	/**
	 * Cap on the bar maximum, since bars take int values.
	 */
	private static int MAX_COUNT;
	private int lastProgress;
	private int maxProgress;
	private Handler handler;
	private final Set<ProgressBar> bars;

	public ProgressTracker()
	{
		bars=Collections.newSetFromMap(new WeakHashMap<>());
		total=0;
		maxProgress=0;
		handler=new Handler(Looper.getMainLooper());
		lastProgress=-1;
	}

	static {
		MAX_COUNT=100000;
	}

	private void updateAllBars()
	{
		for(ProgressBar bar:bars)
		{
			updateBar(bar);
		}
	}

	private void applyProgress()
	{
		for(ProgressBar bar:bars)
		{
			bar.setProgress(lastProgress);
		}
	}

	@Override
	public void setPosition(long pos)
	{
		position=pos;
		// Before setTotal, or when the total is unknown, the fraction is zero or negative and
		// positions are ignored.
		if(fraction<=0)
		{
			return;
		}
		int progress=((int)(fraction*pos));
		// Only a change in the scaled value posts an update, which avoids a post per chunk.
		if(progress==lastProgress)
		{
			return;
		}
		lastProgress=progress;
		handler.post(()->applyProgress());
	}

	@Override
	public void setTotal(long count)
	{
		total=count;
		if(count>0)
		{
			// Progress bars take int values, so large totals are scaled down
			maxProgress=(count<=MAX_COUNT?(int)count:MAX_COUNT);
			// Example: a total of 250000 caps maxProgress at 100000, so fraction is 0.4 and
			// position 125000 shows as 50000.
			fraction=((float)(maxProgress)/(float)(count));
		}
		else
		{
			fraction=(-1f);
		}
		handler.post(()->updateAllBars());
	}

	public void addBar(ProgressBar bar)
	{
		if(bar==null)
		{
			return;
		}
		bars.add(bar);
		bar.setIndeterminate(true);
		bar.setProgress(0);
		// New bars start indeterminate until setTotal posts a known size.
		bar.setMax(0);
	}

	public void removeBar(ProgressBar bar)
	{
		if(bar==null)
		{
			return;
		}
		bars.remove(bar);
	}

	public void clearBars()
	{
		bars.clear();
	}

	public void updateBar(ProgressBar bar)
	{
		if(total>0)
		{
			bar.setIndeterminate(false);
			bar.setMax(maxProgress);
			bar.setProgress((int)(position*fraction));
		}
		else
		{
			bar.setIndeterminate(true);
		}
	}
}
