/*
 * Room table of downloaded images; FavoriteDetails rows point at its image_id column through their
 * image_info_id foreign key. Room builds each row through the full constructor, whose parameter
 * names match the field names.
 */
package favoritedata;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One downloaded image: where it came from and its size. The same URL is stored again only with
 * another modified date.
 */
@Entity(indices = {@Index(value = {"original_url", "image_modified_date"}, unique = true)})
public class ImageInfo {
    // Left at 0 on insert, Room lets SQLite assign the next id, and that id is what a favorite
    // stores as image_info_id.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "image_id")
    public int imageId;

    @Nullable
    @ColumnInfo(name = "original_url")
    public String originalUrl;

    @Nullable
    @ColumnInfo(name = "source_site_page")
    public String sourceSitePage;

    @Nullable
    @ColumnInfo(name = "original_name")
    public String originalName;

    @ColumnInfo(name = "width")
    public int width;

    @ColumnInfo(name = "height")
    public int height;

    // Together with original_url this forms the unique key, so a second insert of one URL with an
    // equal date conflicts, while a new date adds a row.
    @ColumnInfo(name = "image_modified_date")
    public long modifiedDate;

    @Nullable
    @ColumnInfo(name = "etag")
    public String etag;

    /** The search's id of the image and its related-search id. */
    @Nullable
    @ColumnInfo(name = "gid")
    public String gid;

    @Nullable
    @ColumnInfo(name = "grid")
    public String grid;

    public ImageInfo(int imageId, @Nullable String originalUrl, @Nullable String sourceSitePage,
                     @Nullable String originalName, int width, int height, long modifiedDate,
                     @Nullable String etag, @Nullable String gid, @Nullable String grid) {
        this.imageId = imageId;
        this.originalUrl = originalUrl;
        this.sourceSitePage = sourceSitePage;
        this.originalName = originalName;
        this.width = width;
        this.height = height;
        this.modifiedDate = modifiedDate;
        this.etag = etag;
        this.gid = gid;
        this.grid = grid;
    }
}
