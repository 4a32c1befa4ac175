/*
 * Pages through image search results from a SearchService, one request at a time, on a four-thread
 * pool shared by every instance. load logs an analytics event and starts a request for the current
 * page. onSearchResult advances the page, records the end when a page comes back empty, and
 * appends the converted results. reload resets this state and bumps the generation so that answers
 * to older requests are dropped.
 */
package search;

import android.content.Context;
import android.os.Bundle;

import com.evterel.imagesearch.AsyncNetwork.SearchService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.ImageSource;
import model.ResultItem;
import model.WebReferences;
import results.LocalResult;

public class SearchDataSource extends DataSource {
  /**
   * Static, so all instances share these four threads and the unbounded queue.
   */
  private static final ExecutorService executor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  private final SearchService.SearchFilters filters;
  private final List<ResultItem> results = new LinkedList<>();
  private final SearchType searchType;
  private final Context context;
  private final SearchService.SearchCallback callback;
  private int page = 0;
  /** Counts reloads, so a page asked for before the last reload is dropped when it arrives. */
  private int generation = 0;
  private boolean endReached = false;
  private SearchService currentTask;
  private FirebaseAnalytics analytics;

  public SearchDataSource(Context c, SearchService.SearchFilters filters, SearchType type, ResultsListener listener) {
    super(listener);
    callback = (results, error) -> onSearchResult(results, error);

    context = c;

    this.filters = filters;
    this.searchType = type;
    analytics = FirebaseAnalytics.getInstance(c.getApplicationContext());
  }

  /**
   * Maps each remote result to a LocalResult. Its original and thumbnail sources share the file
   * name but keep their own URL and size.
   */
  private static List<LocalResult> convertResults(List<SearchService.ImageResult> remoteResults) {
    List<LocalResult> items = new ArrayList<LocalResult>(remoteResults.size());
    for (SearchService.ImageResult item : remoteResults) {

      ImageSource original = new ImageSource(item.fileName, item.originalUrl, item.originalSize);
      ImageSource thumbnail = new ImageSource(item.fileName, item.thumbUrl, item.thumbSize);

      WebReferences webRefs = new WebReferences(item.imageUrl, item.referrerUrl, item.pageUrl, item.imageId, item.relatedId);

      LocalResult result = new LocalResult(original, thumbnail, webRefs);
      items.add(result);
    }

    return items;
  }

  /**
   * Null results mean failure and are reported with finished set. An empty page sets endReached
   * and reports success with no items and finished false.
   */
  private void onSearchResult(List<SearchService.ImageResult> results, SearchService.SearchError error) {
    currentTask = null;
    if (results == null) {
      notifyListeners(false, true, null);
    } else {
      page++;

      endReached = results.isEmpty();
      if (endReached)
        notifyListeners(true, false, null);
      else {
        List<LocalResult> converted = convertResults(results);
        // shuffle each block of five results, leaving the first five in place
        for (int i = 5; i + 5 <= converted.size(); i += 5)
          Collections.shuffle(converted.subList(i, i + 5));

        this.results.addAll(converted);
        // Listeners get only this page, while results keeps every page since the last reload.
        notifyListeners(true, false, converted);
      }
    }
  }

  @Override
  public boolean hasMore() {
    return !endReached;
  }

  @Override
  public boolean load() {
    // At most one request runs at a time. While a request is pending, or after the end is reached,
    // load returns false and starts nothing.
    if (currentTask != null)
      return false;
    if (endReached)
      return false;

    Bundle b = new Bundle();
    b.putString("search_page", "" + page);
    b.putString("search_term", filters.query.toLowerCase());
    if (searchType != null)
      b.putString("search_type", searchType.name());

    analytics.logEvent("search", b);

    // Captured so the callback can compare it with the current generation when the request
    // finishes.
    final int loadGeneration = generation;
    currentTask = new SearchService(filters, (results, error) -> {
      if (loadGeneration == generation)
        callback.onResults(results, error);
    }, page, context);
    currentTask.executeOnExecutor(executor);
    return true;
  }

  @Override
  public List<ResultItem> getItems() {
    return results;
  }

  @Override
  public void reload() {
    // Starts over from the first page: earlier results, the end flag and a running page go.
    page = 0;
    endReached = false;
    results.clear();
    generation++;
    if (currentTask != null)
      currentTask.cancel(true);
    currentTask = null;
    load();
  }

  public enum SearchType {
    KEYWORD_SEARCH,
    SIMILAR_IMAGE,
    FROM_CATEGORY,
  }
}
