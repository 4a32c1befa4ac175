/*
 * Pairs one favorite row with the ImageInfo rows whose image_id equals its image_info_id;
 * observeAll fills images after construction.
 */
package favoritedata;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

public class FavoriteWithImages {
    @NonNull
    @Embedded
    public final FavoriteDetails favorite;

    @NonNull
    @Relation(parentColumn = "image_info_id", entityColumn = "image_id")
    public List<ImageInfo> images;

    public FavoriteWithImages(@NonNull FavoriteDetails favorite) {
        this.favorite = favorite;
    }
}
