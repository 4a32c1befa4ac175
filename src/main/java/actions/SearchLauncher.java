/*
 * Builds the intents that start ThumbnailActivity for a keyword search, the favorites or related
 * images. Each launch goes through startActivityForResult with the caller's request code, so
 * whatever that screen returns comes back to the calling activity's onActivityResult. The launches
 * differ only in their extras: a search puts the keyword, display word and filter flag; favorites
 * put only the picking flag; a related search copies the current screen's extras and adds a
 * related flag and the two ids.
 */
package actions;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.evterel.imagesearch.ThumbnailActivity;

import search.SearchDataSource;

/**
 * Opens the results screen (ThumbnailActivity) for a keyword, the favorites or related images.
 */
public class SearchLauncher
{
    /**
     * isPickingContent is passed on unchanged, so the results screen starts in the same picking
     * mode as its caller.
     */
    public static void launchSearch(Activity activity, String keyword, String displayWord,
                                    SearchDataSource.SearchType searchType, boolean isPickingContent, int requestCode)
    {
        Intent intent = new Intent(activity, ThumbnailActivity.class);
        intent.putExtra("searchKeyword", keyword);
        intent.putExtra("searchDisplayWord", displayWord);
        // Typed searches use the filters saved on the filters screen; category searches do not.
        intent.putExtra("useSearchUserFilters", searchType == SearchDataSource.SearchType.KEYWORD_SEARCH);
        intent.putExtra("isPickingContent", isPickingContent);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Only forwards to launchSearch, since a FragmentActivity is an Activity.
     */
    public static void startSearch(FragmentActivity activity, String keyword, String displayWord,
                                   SearchDataSource.SearchType searchType, boolean isPickingContent, int requestCode)
    {
        launchSearch(activity, keyword, displayWord, searchType, isPickingContent, requestCode);
    }

    /**
     * No keyword, display word or filter extras are put; that is all that sets this launch apart
     * from a search.
     */
    public static void launchFavorites(Activity activity, boolean isPickingContent, int requestCode)
    {
        Intent intent = new Intent(activity, ThumbnailActivity.class);
        intent.putExtra("isPickingContent", isPickingContent);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Related images: the current screen's search (keyword, filters, picking mode) searched again
     * with the two ids of the shown hit.
     */
    public static void launch(Activity activity, Intent currentIntent, int requestCode, String gid, String grid)
    {
        // Extras missing from currentIntent come through as null strings and false flags. A
        // current screen opened without them therefore yields a related search with no keyword and
        // no user filters.
        Intent intent = new Intent(activity, ThumbnailActivity.class);
        intent.putExtra("searchKeyword", currentIntent.getStringExtra("searchKeyword"));
        intent.putExtra("searchDisplayWord", currentIntent.getStringExtra("searchDisplayWord"));
        intent.putExtra("useSearchUserFilters", currentIntent.getBooleanExtra("useSearchUserFilters", false));
        intent.putExtra("isPickingContent", currentIntent.getBooleanExtra("isPickingContent", false));
        intent.putExtra("EXTRA_IS_RELATED_IMAGES", true);
        intent.putExtra("EXTRA_INTENT_GID", gid);
        intent.putExtra("EXTRA_INTENT_GRID", grid);
        activity.startActivityForResult(intent, requestCode);
    }
}
