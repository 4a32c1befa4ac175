package model;

import com.evterel.imagesearch.support.UtilData;

/** One image file on the web: a search hit's original image or its thumbnail. */
public class ImageSource extends ResultItem {
    public final String name;
    public final String url;
    public final UtilData.Dimension size;

    public ImageSource(String name, String url, UtilData.Dimension size) {
        this.name = name;
        this.url = url;
        this.size = size;
    }

    @Override
    public String getId() {
        // The URL is the id, so two sources with the same URL share one id.
        return url;
    }

    @Override
    public String getName() {
        return name;
    }
}
