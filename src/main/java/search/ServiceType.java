/*
 * Two kinds of result screens, each pairing a title string resource with an empty-state tip string
 * resource.
 */
package search;

import com.evterel.imagesearch.R;

public enum ServiceType {
    FavoriteService(R.string.favorites, R.string.favorite_empty_tip),
    ImageSearchService(R.string.search_results, R.string.search_empty_tip);

    public final int titleRes;
    public final int emptyTipRes;

    ServiceType(int titleRes, int emptyTipRes) {
        this.titleRes = titleRes;
        this.emptyTipRes = emptyTipRes;
    }
}
