package favoritedata;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A favorite: the copy of an image kept in the favorites folder, linked to its image row. Each
 * image and each copy belongs to at most one favorite.
 */
@Entity(foreignKeys = {@ForeignKey(entity = ImageInfo.class, parentColumns = "image_id", childColumns = "image_info_id")},
        indices = {@Index(value = "favorite_image_path", unique = true), @Index(value = "image_info_id", unique = true)})
public class FavoriteDetails {
    // A favoriteId of 0 lets Room assign the id on insert.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "favorite_id")
    public long favoriteId;

    // Unique, so two favorites never share one copy. SQLite's unique index still allows several
    // null paths.
    @Nullable
    @ColumnInfo(name = "favorite_image_path")
    public String favoritePath;

    // Unique, so an image has at most one favorite. The foreign key requires an existing ImageInfo
    // row with this image_id.
    @ColumnInfo(name = "image_info_id")
    public long imageInfoId;

    /** When it was favorited, in seconds. */
    @ColumnInfo(name = "favorite_date")
    public long favoriteDate;

    public FavoriteDetails(long favoriteId, @Nullable String favoritePath, long imageInfoId, long favoriteDate) {
        this.favoriteId = favoriteId;
        this.favoritePath = favoritePath;
        this.imageInfoId = imageInfoId;
        this.favoriteDate = favoriteDate;
    }
}
