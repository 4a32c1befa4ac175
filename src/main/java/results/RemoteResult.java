package results;

import com.evterel.imagesearch.support.UtilData;

import model.ResultItem;

/** A saved favorite: its copy in the favorites folder and what is known of the original image. */
public class RemoteResult extends ResultItem {
    /** The copy in the favorites folder. */
    public final String path;
    /** The page the image was found on, which the viewer opens and whose host it shows. */
    public final String url;
    public final String name;
    public final UtilData.Dimension size;
    /** The search's image id and related-search id, as a related search takes them. */
    public final String imageId;
    public final String relatedId;
    /**
     * Kept next to url and pageUrl; nothing in this class reads it.
     */
    public final String referrerUrl;
    public final String pageUrl;
    /** The image row's id, which FavoriteStore.markForRemoval and unmarkForRemoval take. */
    public final long key;

    /**
     * Every field is set once here, with no checks.
     */
    public RemoteResult(String path, String url, String name, UtilData.Dimension size, String imageId,
                        String relatedId, String referrerUrl, String pageUrl, long key) {
        this.path = path;
        this.url = url;
        this.name = name;
        this.size = size;
        this.imageId = imageId;
        this.relatedId = relatedId;
        this.referrerUrl = referrerUrl;
        this.pageUrl = pageUrl;
        this.key = key;
    }

    @Override
    public String getId() {
        // The loader loads the local copy, not the page url.
        return path;
    }

    @Override
    public String getName() {
        return name;
    }
}
