/*
 * Records favorites of images in the database, each keyed by the id of a stored ImageInfo row.
 * Adding a favorite first looks up the image by URL and modified date through the ImageInfoDao
 * taken from the database, inserts the image when it is absent, and then inserts or reuses the
 * favorite row for that image id. The query methods read one favorite by image, or observe all
 * favorites together with their image rows.
 */
package favoritedata;

import android.database.sqlite.SQLiteConstraintException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import app.core.TimeUtils;

import com.evterel.imagesearch.database.OtarImageDatabase;

import java.util.List;

@Dao
public abstract class FavoriteDetailsDao {

    /**
     * Taken once from the database at construction and used to find or insert the ImageInfo row
     * that a favorite points to.
     */
    private final ImageInfoDao imageInfoDao;

    public FavoriteDetailsDao(OtarImageDatabase database)
    {
        imageInfoDao = database.getImageInfoDao();
    }

    @Transaction
    @Query("select * from FavoriteDetails")
    public abstract LiveData<List<FavoriteWithImages>> observeAll();

    @Nullable
    @Query("select * from FavoriteDetails where image_info_id=:imageId")
    public abstract FavoriteDetails getByImageInfoId(long imageId);

    /**
     * Yields null when no ImageInfo row has the same URL and modified date, so callers can tell a
     * missing image from a stored one.
     */
    @Nullable
    private Integer findImageId(@NonNull ImageInfo imageInfo)
    {
        ImageInfo existing = imageInfoDao.findByUrlAndDate(imageInfo.originalUrl, imageInfo.modifiedDate);
        return existing != null ? existing.imageId : null;
    }

    @Transaction
    @Nullable
    public FavoriteDetails getByImage(@NonNull ImageInfo imageInfo)
    {
        Integer imageId = findImageId(imageInfo);
        return imageId != null ? getByImageInfoId(imageId) : null;
    }

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract long insertRow(@NonNull FavoriteDetails newFavorite);

    @Transaction
    @Nullable
    public FavoriteDetails insertOrFind(long imageId, @Nullable String favoritePath)
    {
        // An id of 0 lets the database assign a new id, and insertRow's return value then replaces
        // it.
        FavoriteDetails newFavorite = new FavoriteDetails(0, favoritePath, imageId, TimeUtils.nowSeconds());
        try {
            newFavorite.favoriteId = insertRow(newFavorite);
        }
        catch (SQLiteConstraintException ignored)
        {
            // A favorite for this image already exists: return the stored one
            newFavorite = getByImageInfoId(imageId);
        }
        return newFavorite;
    }

    @Transaction
    @Nullable
    public FavoriteDetails addFavorite(@NonNull ImageInfo imageInfo, @Nullable String favoritePath)
    {
        Integer imageId = findImageId(imageInfo);
        return insertOrFind(imageId != null ? imageId : imageInfoDao.insert(imageInfo), favoritePath);
    }

    @Delete
    public abstract void delete(@NonNull FavoriteDetails favorite);
}
