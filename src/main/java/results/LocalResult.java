package results;

import com.evterel.imagesearch.support.UtilData;

import favoritedata.FavoriteDetails;
import favoritedata.ImageInfo;

import model.ImageSource;
import model.ResultItem;
import model.WebReferences;

/**
 * A web search hit: its original image, which the viewer loads, its thumbnail, and its web
 * references. Its favorite state is unknown until the viewer has looked it up.
 */
public class LocalResult extends ResultItem implements LinkedResult {
    private final ImageSource original;
    private final ImageSource thumbnail;
    public final WebReferences source;
    /** The original image's size. */
    public final UtilData.Dimension size;
    /**
     * Null means "not a favorite", but only once favoriteKnown is true.
     */
    private FavoriteDetails favoriteDetails;
    /**
     * Once set, it stays true; nothing resets it to unknown.
     */
    private boolean favoriteKnown = false;

    public LocalResult(ImageSource original, ImageSource thumbnail, WebReferences source) {
        this.original = original;
        this.thumbnail = thumbnail;
        this.source = source;
        // Read from the original at construction, so original must not be null.
        this.size = original.size;
    }

    @Override
    public String getId() {
        return original.url;
    }

    @Override
    public String getName() {
        return original.name;
    }

    @Override
    public ResultItem getLinked() {
        return thumbnail;
    }

    /** Whether it is a favorite, or null while that is not known. */
    public synchronized Boolean isFavorite() {
        // Returns a boxed Boolean so that null can mean the state has not been looked up.
        return favoriteKnown ? favoriteDetails != null : null;
    }

    /** Its favorite, or null when it is none. */
    public synchronized void setFavoriteDetails(FavoriteDetails favoriteDetails) {
        // Synchronized with isFavorite, so readers on other threads see both fields change
        // together.
        this.favoriteDetails = favoriteDetails;
        favoriteKnown = true;
    }

    /** The image row for the original as downloaded from url, with the server's key (ETag) for it. */
    public ImageInfo getImageInfo(String url, String key) {
        // The page URL and ids come from source, so source must not be null; width and height come
        // from the original's size.
        return new ImageInfo(0, url, source.pageUrl, original.name, size.width, size.height, 0, key,
                source.imageId, source.relatedId);
    }
}
