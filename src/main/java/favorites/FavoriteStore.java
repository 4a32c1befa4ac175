package favorites;

import android.content.Context;

import androidx.annotation.Nullable;

import app.core.ImageDatabaseHolder;

import com.evterel.imagesearch.database.OtarImageDatabase;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import favoritedata.FavoriteDetails;
import favoritedata.FavoriteDetailsDao;
import favoritedata.ImageInfo;
import fileio.FileCopier;
import imageloader.ResultFiles;

/**
 * The viewer's favorites: copies in the app's favorites folder, stored in the database. Every
 * call but close() touches the database, so it runs off the main thread.
 */
public class FavoriteStore {
    private final OtarImageDatabase database;
    private final FavoriteDetailsDao favoriteDao;
    private final File favoritesDir;
    // Favorite items unfavorited in the viewer, by image key, with whether their copy goes too.
    // They stay until close(), so a second tap can keep them.
    private final Map<Long, Boolean> pendingRemovals = new HashMap<>();

    public FavoriteStore(Context context) {
        database = ImageDatabaseHolder.getDatabase(context);
        favoriteDao = database.getFavoriteDao();
        favoritesDir = new File(context.getFilesDir(), "favorites");
    }

    /**
     * Copies the image into the favorites folder and stores its image row and the favorite. An
     * image favorited before keeps its stored favorite, which is returned, and the new copy goes.
     */
    @Nullable
    public FavoriteDetails addFavorite(File image, ImageInfo imageInfo) {
        File copy = null;
        try {
            // The copy is made before the database is touched. If copying fails, the partial file
            // is deleted, null is returned and no row is written.
            copy = ResultFiles.createUniqueFile(favoritesDir);
            FileCopier.copy(image, copy);
        } catch (IOException e) {
            e.printStackTrace();
            if (copy != null)
                copy.delete();
            return null;
        }
        FavoriteDetails favorite = favoriteDao.addFavorite(imageInfo, copy.getPath());
        // When the DAO returns no favorite, or returns one stored earlier with another path, the
        // new copy is deleted so that only the stored copy stays.
        if (favorite == null || !copy.getPath().equals(favorite.favoritePath))
            copy.delete();
        return favorite;
    }

    @Nullable
    public FavoriteDetails findFavorite(ImageInfo imageInfo) {
        return favoriteDao.getByImage(imageInfo);
    }

    /** Removes the image's favorite now, and its copy unless keepFile. */
    @Nullable
    public FavoriteDetails removeFavorite(ImageInfo imageInfo, boolean keepFile) {
        // This returns the favorite that was deleted, or null when the image had none.
        FavoriteDetails favorite = favoriteDao.getByImage(imageInfo);
        if (favorite != null) {
            favoriteDao.delete(favorite);
            if (!keepFile && favorite.favoritePath != null)
                new File(favorite.favoritePath).delete();
        }
        return favorite;
    }

    /** Marks the favorite of image key to be removed at close(), with its copy if deleteFile. */
    public void markForRemoval(long key, boolean deleteFile) {
        synchronized (pendingRemovals) {
            pendingRemovals.put(key, deleteFile);
        }
    }

    /** Keeps the favorite of image key after all: returns its file, or null if it was not marked. */
    @Nullable
    public File unmarkForRemoval(File file, long key) {
        synchronized (pendingRemovals) {
            // The given file is returned as it is when a mark was removed. It is not looked up in
            // the database.
            return pendingRemovals.remove(key) != null ? file : null;
        }
    }

    /** Removes the marked favorites on the database's background executor. */
    public void close() {
        final Map<Long, Boolean> removals;
        synchronized (pendingRemovals) {
            // The map is copied and cleared under the lock, and the loop then runs without it.
            // Marks made after this point wait for the next close().
            removals = new HashMap<>(pendingRemovals);
            pendingRemovals.clear();
        }
        if (removals.isEmpty())
            return;
        // This runs asynchronously, so close() returns before any favorite is deleted.
        database.getQueryExecutor().execute(() -> {
            for (Map.Entry<Long, Boolean> removal : removals.entrySet()) {
                FavoriteDetails favorite = favoriteDao.getByImageInfoId(removal.getKey());
                // A favorite already gone, for example one removed by removeFavorite, is skipped.
                if (favorite == null)
                    continue;
                favoriteDao.delete(favorite);
                if (removal.getValue() && favorite.favoritePath != null)
                    new File(favorite.favoritePath).delete();
            }
        });
    }
}
