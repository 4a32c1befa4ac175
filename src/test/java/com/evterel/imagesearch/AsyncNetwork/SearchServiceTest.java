/*
 * Runs SearchService and SuggestionTask against the stub server and checks filter persistence, the
 * first-page cache, error mapping and suggestion caching. Each task is started with execute and
 * waited on with get. The main looper is then idled so the result callback runs and writes the
 * shared outcome field, which await returns. The After method clears the default filters so static
 * filter state does not carry into later tests.
 */
package com.evterel.imagesearch.AsyncNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.evterel.imagesearch.AsyncNetwork.SearchService.SearchFilters;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {
    @Rule public final StubServerRule server = new StubServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private Object[] outcome;

    @After
    public void resetDefaults() {
        SearchService.saveDefaultFilters(context, null, false);
    }

    /** Waits for the started task and delivers its outcome. */
    private Object[] await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        // Cleared after get and before idling, so a returned value can only come from this task's
        // callback delivered on the main looper.
        outcome = null;
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    private Object[] search(String query, int page) throws Exception {
        SearchFilters filters = new SearchFilters();
        filters.query = query;
        SearchService task = new SearchService(filters, (results, error) -> outcome = new Object[]{results, error}, page, context);
        task.execute();
        return await(task);
    }

    private Set<?> suggest(String query, String previousQuery) throws Exception {
        SuggestionTask task = new SuggestionTask(query, previousQuery, (success, items) -> outcome = new Object[]{success, items});
        task.execute();
        Object[] answer = await(task);
        // A suggestion call that reports failure ends the test here.
        assertEquals(true, answer[0]);
        return (Set<?>) answer[1];
    }

    @Test
    public void savedFiltersAreReadBackFromTheFile() {
        SearchFilters.UserFilters saved = new SearchFilters.UserFilters();
        saved.fileFormat = "gif";
        saved.imageSize = "lt";
        saved.imageSizeLargerThan = "vga";
        SearchService.saveDefaultFilters(context, saved, true);
        // Saving null without writing clears the in-memory defaults, and resetting filtersLoaded
        // lets the next load read the file again; the file from the call before is what that load
        // finds.
        SearchService.saveDefaultFilters(context, null, false);
        SearchService.filtersLoaded = false;
        assertFalse(SearchService.hasDefaultFilters());

        SearchService.loadDefaultFilters(context);
        SearchFilters.UserFilters read = SearchService.copyDefaultFilters();
        // The expected string joins file format, size mode and larger-than size with "::".
        assertEquals("gif::lt::vga", read.toString());

        // With the file gone, a load leaves no defaults.
        context.getFileStreamPath(".searchFilters").delete();
        SearchService.filtersLoaded = false;
        SearchService.loadDefaultFilters(context);
        assertFalse(SearchService.hasDefaultFilters());
    }

    @Test
    public void firstPageComesFromTheCacheAndErrorsMapByStatus() throws Exception {
        Object[] first = search("sky", 0);
        assertEquals(3, ((List<?>) first[0]).size());
        // A page past the end gives an empty list rather than an error.
        assertEquals(List.of(), search("sky", 1000)[0]);
        server.failWith(500);
        // With the server failing, an upper-case query for page 0 still returns the very same list
        // object and no error, so the first-page cache ignores case.
        Object[] cached = search("SKY", 0);
        assertSame(first[0], cached[0]);
        assertNull(cached[1]);

        // Later pages are not cached: a 500 gives null results with INTERNAL_SERVER_ERROR, and a
        // 404 gives SERVER_NOT_REACHABLE.
        Object[] failed = search("sky", 1);
        assertNull(failed[0]);
        assertEquals(SearchService.SearchError.INTERNAL_SERVER_ERROR, failed[1]);
        server.failWith(404);
        assertEquals(SearchService.SearchError.SERVER_NOT_REACHABLE, search("sky", 1)[1]);
    }

    @Test
    public void suggestionsByPrefixAreCachedPerPreviousQuery() throws Exception {
        // Case in the prefix is ignored. The same previous query returns the same set object,
        // while another previous query gets an equal but separate set, so the cache is keyed by
        // the previous query too.
        Set<?> afterDog = suggest("Ca", "dog");
        assertEquals(Set.of("cat", "cat icon"), afterDog);
        assertSame(afterDog, suggest("ca", "dog"));
        Set<?> afterOcean = suggest("ca", "ocean");
        assertEquals(afterDog, afterOcean);
        assertNotSame(afterDog, afterOcean);
        assertTrue(suggest("sun", "ocean").contains("sunset"));
    }
}
