/*
 * Drives SearchDataSource under Robolectric against the server that StubServerRule starts,
 * recording every listener call in calls and waiting for each one by idling the main looper. The
 * tests cover keyword paging up to an empty last page, reload, the safe filter, user filters and a
 * related-image search. Preferences are reset around each test so that one test's filters cannot
 * change another's results.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.settings.AppPrefs;

import com.evterel.imagesearch.AsyncNetwork.SearchService;
import com.evterel.imagesearch.AsyncNetwork.SearchService.SearchFilters;
import com.evterel.imagesearch.support.UtilData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import model.ImageSource;
import model.ResultItem;
import results.LocalResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class SearchDataSourceTest {
    @Rule public final StubServerRule server = new StubServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /** Each listener call: success, finished, items. */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Stores the arguments in the listener's order, so index 0 is success, 1 is finished and 2 is
     * the item list that names reads.
     */
    private final ResultsListener listener = (success, finished, items) -> calls.add(new Object[]{success, finished, items});

    @Before
    @After
    public void resetDefaults() {
        SearchService.saveDefaultFilters(context, null, false);
        AppPrefs.getInstance(context).setSafeFilterEnabled(true);
    }

    private SearchDataSource source(String query, SearchFilters.UserFilters userFilters) {
        SearchFilters filters = new SearchFilters();
        filters.query = query;
        filters.userFilters = userFilters;
        return new SearchDataSource(context, filters, SearchDataSource.SearchType.KEYWORD_SEARCH, listener);
    }

    /** Starts the next page and waits for the listener. */
    private Object[] load(DataSource source) throws InterruptedException {
        // Counting the calls before starting means awaitCall waits for the call this load causes,
        // not an earlier one.
        int n = calls.size();
        assertTrue(source.load());
        return awaitCall(n);
    }

    /** Waits for the listener's call number n. */
    private Object[] awaitCall(int n) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, and idles the main looper so that
        // answers posted there run; if no call arrives, calls.get throws and the test fails.
        for (int i = 0; i < 1000 && calls.size() == n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls.get(n);
    }

    @SuppressWarnings("unchecked")
    private List<String> names(Object[] call) {
        assertEquals(true, call[0]);
        // Sorting makes the comparisons independent of the order in which the server returns
        // items.
        return ((List<ResultItem>) call[2]).stream().map(ResultItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    public void keywordSearchPagesUntilAnEmptyPage() throws Exception {
        SearchDataSource source = source("Wallpaper OR animal OR quotes OR wishes", null);
        Object[] first = load(source);
        assertEquals(12, names(first).size());
        // This reads the raw list rather than the sorted names, so forest.png must be the first
        // item of the first page.
        LocalResult forest = (LocalResult) ((List<?>) first[2]).get(0);
        assertEquals("https://functions.example/images/forest.png", forest.getId());
        assertEquals("forest.png", forest.getName());
        assertEquals(new UtilData.Dimension(1080, 1920), forest.size);
        ImageSource thumb = (ImageSource) forest.getLinked();
        assertEquals("https://functions.example/thumbs/forest.png", thumb.getId());
        assertEquals(new UtilData.Dimension(112, 200), thumb.size);
        assertEquals("photos.example.com", forest.source.site);
        assertEquals("https://photos.example.com/forest", forest.source.pageUrl);
        assertEquals("i01", forest.source.imageId);
        assertEquals("r01", forest.source.relatedId);
        assertNull(forest.isFavorite());

        assertEquals(List.of("cat-icon.png"), names(load(source)));
        assertTrue(source.hasMore());
        // A page with success true and null items marks the end: hasMore turns false and load
        // refuses to start another page.
        Object[] end = load(source);
        assertEquals(true, end[0]);
        assertNull(end[2]);
        assertFalse(source.hasMore());
        assertFalse(source.load());
        // Thirteen is the twelve items of the first page plus the one item of the second.
        assertEquals(13, source.getItems().size());

        // a reload starts over from the first page
        int n = calls.size();
        source.reload();
        assertEquals(names(first), names(awaitCall(n)));
        // Back to twelve, so reload drops the later pages instead of adding to them.
        assertEquals(12, source.getItems().size());
        assertTrue(source.hasMore());
    }

    @Test
    public void safeSearchAndUserFiltersChangeTheResults() throws Exception {
        AppPrefs.getInstance(context).setSafeFilterEnabled(true);
        // With the safe filter on, sketch.png is left out of the art results; turning the filter
        // off in the next step lets it back in.
        assertEquals(List.of("abstract.png"), names(load(source("art", null))));
        AppPrefs.getInstance(context).setSafeFilterEnabled(false);
        assertEquals(List.of("abstract.png", "sketch.png"), names(load(source("art", null))));

        SearchFilters.UserFilters large = new SearchFilters.UserFilters();
        large.imageSize = "lt";
        large.imageSizeLargerThan = "vga";
        // Of the kitten and icon matches, only cat.jpg passes the size filter.
        assertEquals(List.of("cat.jpg"), names(load(source("kitten OR icon", large))));
    }

    @Test
    public void relatedSearchGivesTheItemsSharingKeywords() throws Exception {
        SearchFilters filters = new SearchFilters();
        filters.query = "cat";
        // The ids select the image whose related items are searched; one page of two items comes
        // back, then the empty end page.
        filters.setRelatedIds("i11", "r11");
        SearchDataSource source = new SearchDataSource(context, filters, SearchDataSource.SearchType.SIMILAR_IMAGE, listener);
        assertEquals(List.of("cat-icon.png", "dog.jpg"), names(load(source)));
        assertNull(load(source)[2]);
        assertFalse(source.hasMore());
    }
}
