/*
 * Supplies the user's saved favorites as result items by observing the list of all favorites from
 * the database's favorite DAO. The first load registers an observer tied to the lifecycle owner.
 * Each list the observer receives rebuilds the shared items list under the lock and is sent to
 * listeners as one finished batch. After that registration hasMore reports false, and later load
 * or reload calls return without registering again.
 */
package search;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.evterel.imagesearch.database.OtarImageDatabase;
import com.evterel.imagesearch.support.UtilData;

import java.util.LinkedList;
import java.util.List;

import favoritedata.FavoriteWithImages;
import favoritedata.ImageInfo;

import app.core.ImageDatabaseHolder;

import model.ResultItem;
import results.RemoteResult;

public class FavoriteDataSource extends DataSource {
    final Object lock = new Object();
    private final OtarImageDatabase database;
    private final LifecycleOwner lifecycleOwner;
    private final List<ResultItem> items = new LinkedList<>();
    /**
     * True until the observer is registered; hasMore returns it, and load checks it so repeat
     * calls skip registration.
     */
    boolean needsLoad = true;
    private Observer<List<FavoriteWithImages>> observer;

    public FavoriteDataSource(LifecycleOwner lifecycleOwner, Context context, ResultsListener listener){
        super(listener);
        observer = FavoriteDataSource.this::onFavoritesLoaded;
        this.lifecycleOwner = lifecycleOwner;
        database = ImageDatabaseHolder.getDatabase(context);
    }

    /**
     * Runs on each list the observer receives and ignores a null list. Each favorite becomes a
     * RemoteResult built from its first image, so a favorite with no images throws and the whole
     * batch is reported as a failure with null items.
     */
    private void onFavoritesLoaded(List<FavoriteWithImages> favorites) {
        synchronized (lock) {
            if (favorites != null) {
                try {
                    items.clear();

                    RemoteResult item;
                    for (FavoriteWithImages f : favorites) {
                        ImageInfo thumbnail = f.images.get(0);
                        item = new RemoteResult(
                                f.favorite.favoritePath,
                                thumbnail.sourceSitePage,
                                thumbnail.originalName,
                                new UtilData.Dimension(thumbnail.width, thumbnail.height),
                                thumbnail.gid,
                                thumbnail.grid,
                                thumbnail.sourceSitePage,
                                thumbnail.sourceSitePage,
                                f.favorite.imageInfoId
                        );

                        items.add(item);
                    }

                    // Passes the live items list, the same instance that getItems returns.
                    notifyListeners(true, true, items);
                } catch (Exception e) {
                    notifyListeners(false, true, null);
                }
            }
        }
    }

    @Override
    public boolean hasMore() {
        return needsLoad;
    }

    @Override
    public boolean load() {
        if(!needsLoad)
            return false;

        database.getFavoriteDao().observeAll().observe(lifecycleOwner, observer);
        needsLoad = false;
        return true;
    }

    @Override
    public List<ResultItem> getItems() {
        return items;
    }

    @Override
    public void reload() {
        load();
    }
}
