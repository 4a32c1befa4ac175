package model;

/** Where a search hit was found, and the search's ids of it that a related search takes. */
public class WebReferences {
    public final String site;
    public final String referrerUrl;
    public final String pageUrl;
    /** The search's image id and related-search id. */
    public final String imageId;
    /**
     * LocalResult.getImageInfo copies these ids and pageUrl unchanged into a favorite's image row.
     */
    public final String relatedId;

    public WebReferences(String site, String referrerUrl, String pageUrl, String imageId, String relatedId) {
        this.site = site;
        this.referrerUrl = referrerUrl;
        this.pageUrl = pageUrl;
        this.imageId = imageId;
        this.relatedId = relatedId;
    }
}
