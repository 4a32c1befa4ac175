/*
 * Fetches autocomplete suggestions for a partial image query in the background and delivers them,
 * with a success flag, to a SuggestionCallback on the UI thread. doInBackground first checks a
 * static cache of up to 15 lower-cased queries that is valid for one previous query only. On a
 * miss it calls Google's completion endpoint, collects the first string of each suggestion entry
 * into an ordered set, caches it, and onPostExecute passes it on.
 */
package com.evterel.imagesearch.AsyncNetwork;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

public class SuggestionTask extends AsyncTask<String, Integer, Boolean> {
  static final MessageFormat suggestUrlFormat = new MessageFormat("https://www.google.com/complete/search?client=img&gs_rn=64&gs_ri=img&ds=i&pq={1}&gs_id=i&q={0}&xhr=t");
  /**
   * The access-order flag (third constructor argument true) makes get move an entry to the end, so
   * removeEldestEntry drops the least recently used query once a sixteenth is added.
   */
  private static final Map<String, Set<String>> suggestionCache = new LinkedHashMap<String, Set<String>>(15, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Set<String>> eldest) {
      return this.size() > 15;
    }
  };
  /**
   * The previous query that the cached entries belong to; it starts as null, so the first task
   * always clears the cache and requests.
   */
  private static String cachedPreviousQuery = null;
  private static Gson gson = new Gson();
  private Set<String> suggestions;
  private SuggestionCallback callback;
  private String query;
  private String previousQuery;

  /**
   * A null previousQuery becomes an empty string, so it can be compared with equals and
   * URL-encoded.
   */
  public SuggestionTask(String query, String previousQuery, SuggestionCallback callback) {
    this.query = query;
    if (previousQuery != null)
      this.previousQuery = previousQuery;
    else
      this.previousQuery = "";
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... strings) {
    // Cache entries are only valid for one previous query; another previous query empties the
    // shared cache before the new request is made.
    if (!previousQuery.equals(cachedPreviousQuery)) {
      //clear cache if another previous query
      suggestionCache.clear();
      cachedPreviousQuery = previousQuery;
    } else {
      //see if its already cached by someone
      Set<String> items = suggestionCache.get(query.toLowerCase());
      if (items != null) {
        suggestions = items;
        return true;
      }
    }
    HttpURLConnection urlConnection;
    try {
      String url_s = suggestUrlFormat.format(new Object[]{
          URLEncoder.encode(query, "utf-8"),
          URLEncoder.encode(previousQuery, "utf-8")
      });
      URL url = new URL(url_s);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return false;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    try {
      InputStream inputStream = urlConnection.getInputStream();
      //the second element of the response holds the suggestions; the first item of each is its text
      suggestions = new LinkedHashSet<>();
      for (JsonElement e : gson.fromJson(new InputStreamReader(inputStream), JsonArray.class).get(1).getAsJsonArray()) {
        try {
          // Entries that are not arrays or lack a string first item are skipped; the set drops
          // repeated texts but keeps the server's order.
          suggestions.add(e.getAsJsonArray().get(0).getAsString());
        } catch (Exception any) {
        }
      }
      //add to cache (and remove eldest if necessary)
      suggestionCache.put(query.toLowerCase(), suggestions);
    } catch (InterruptedIOException e) {
      //task was cancelled
      return false;
    } catch (Exception any) {
      Log.d("SearchSuggestions", "failed to parse response");
      any.printStackTrace();
      return false;
    } finally {
      // urlConnection is always assigned here, because every failure in the first try block
      // returns before this one.
      urlConnection.disconnect();
    }
    return true;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // Called on failure too: suggestions is then null or an empty set, and on a cache hit it is
    // the same Set instance the cache holds.
    callback.onSuggestionsLoaded(success, suggestions);
    super.onPostExecute(success);
  }

  public interface SuggestionCallback {
    void onSuggestionsLoaded(boolean success, Set<String> suggestions);
  }
}
