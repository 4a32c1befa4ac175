package com.evterel.imagesearch;

import android.app.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.evterel.imagesearch.AsyncNetwork.SearchService;
import com.evterel.imagesearch.support.BillingManager;
import com.evterel.imagesearch.support.PurchaseSync;

import app.core.AdFreeSettingsLoader;
import app.core.FileUtils;
import cache.CacheCleaner;
import search.DataSource;

/**
 * Holds the result lists that screens hand to each other by id, and runs background work on one
 * worker thread.
 */
public class OtarApplication extends Application
{
    /** Shared copies older than this are removed from the share cache. */
    static final long SHARE_CACHE_AGE_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Ids only grow and are never reused, so a stale id finds null rather than another list.
     */
    private final Map<Integer, DataSource> dataSources = new HashMap<>();
    private int nextDataSourceId = 0;
    /**
     * One thread, so queued tasks run one at a time in the order posted.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OtarWorker");
        // A daemon thread does not keep the process alive.
        t.setDaemon(true);
        return t;
    });
    private boolean periodicScheduled = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The filters saved on the filters screen apply to the searches of this run too.
        SearchService.loadDefaultFilters(this);
        // The no-ads window stored by an earlier run and the purchases the store holds count from
        // the start; the sync waits for the store connection itself.
        AdFreeSettingsLoader.loadAdFreeSettings(this);
        // Runs on the worker thread, since the sync waits for the store connection.
        postToWorker(() -> PurchaseSync.syncPurchases(BillingManager.getInstance(this)));
    }

    /**
     * Callers must unregister the id when done, or the list stays held for the whole run.
     */
    public synchronized int registerDataSource(DataSource dataSource)
    {
        int id = nextDataSourceId++;
        dataSources.put(id, dataSource);
        return id;
    }

    public synchronized DataSource getDataSource(int id)
    {
        return dataSources.get(id);
    }

    public synchronized void unregisterDataSource(Integer id)
    {
        dataSources.remove(id);
    }

    public void postToWorker(Runnable task)
    {
        worker.execute(task);
    }

    /**
     * Starts, once, the hourly clean-up of the copies that were made for sharing.
     */
    public synchronized void schedulePeriodicTask()
    {
        if (periodicScheduled)
            return;
        periodicScheduled = true;
        // The first clean-up runs one hour after scheduling, not at once.
        worker.scheduleWithFixedDelay(this::clearShareCache, SHARE_CACHE_AGE_MILLIS, SHARE_CACHE_AGE_MILLIS, TimeUnit.MILLISECONDS);
    }

    void clearShareCache()
    {
        File[] files = FileUtils.getShareCacheDir(this).listFiles();
        // Null when the folder cannot be listed.
        if (files == null)
            return;
        long oldest = System.currentTimeMillis() - SHARE_CACHE_AGE_MILLIS;
        for (File file : files)
        {
            // Age is judged by last change time, so a copy remade recently is kept.
            if (file.lastModified() < oldest)
                CacheCleaner.delete(file);
        }
    }
}
