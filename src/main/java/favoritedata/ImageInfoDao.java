/*
 * Inserts image metadata rows and finds one stored row by original URL and modified date,
 * returning null when no row matches.
 */
package favoritedata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface ImageInfoDao
{
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insert(@NonNull ImageInfo imageInfo);

    @Nullable
    @Query("select * from ImageInfo where original_url=:originalUrl and image_modified_date=:modifiedDate")
    ImageInfo findByUrlAndDate(@Nullable String originalUrl, long modifiedDate);
}
