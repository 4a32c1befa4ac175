/*
 * Runs one image search off the main thread and hands the parsed results, or an error, to a
 * SearchCallback on the UI thread. doInBackground picks fetchRelatedImages or fetchSearchPage from
 * the SearchFilters flags. Both build a request URL, check the HTTP status through
 * checkResponseCode, and turn each element of the JSON "result" array into an ImageResult through
 * parseResult. First pages of ordinary searches are kept in a small static cache keyed by the
 * lower-cased URL, and default UserFilters live in static state that loadDefaultFilters fills from
 * a file once per process. Both onPostExecute and onCancelled end in deliverResult, so the
 * callback runs whether or not the task was cancelled.
 */
package com.evterel.imagesearch.AsyncNetwork;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.core.FileUtils;
import app.settings.AppPrefs;

import com.evterel.imagesearch.AsyncNetwork.SearchService.SearchFilters.UserFilters;
import com.evterel.imagesearch.support.UtilData.Dimension;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public class SearchService extends AsyncTask<String[], Void, Boolean> {
	private final static Gson gson = new Gson();
	/**
	 * Shared by every task: the constructor puts this same instance, not a copy, into any
	 * SearchFilters whose userFilters is null, and saveDefaultFilters replaces it as a whole.
	 */
	private static UserFilters defaultFilters = new UserFilters();
	private static String filtersKey = ".searchFilters";
	/**
	 * Set after the first loadDefaultFilters call, so later calls keep the defaults already in
	 * memory instead of reading the file again.
	 */
	static boolean filtersLoaded = false;
	final static Type filtersType = new TypeToken<SearchFilters.UserFilters>() {
	}.getType();

	/**
	 * Insertion-ordered map used as a cache of first pages; fetchSearchPage re-inserts a hit so it
	 * becomes the newest entry and evicts the first key when the map grows past three.
	 */
	private final static Map<String, List<ImageResult>> searchCache = new LinkedHashMap<>();

	static {
		new MessageFormat("https://www.google.com/search?q={0}&ijn={1}&filter=1&safe={2}&tbm=isch&async=_id:rg_s,_pms:s,_fmt:pc&asearch=ichunk");
	}

	private final static MessageFormat searchUrlFormat =
			new MessageFormat("https://functions.example/search?q={0}&page={1}&safesearch={2}");
	private final static MessageFormat relatedUrlFormat =
			new MessageFormat("https://functions.example/related?q={0}&id={1}&rid={2}&safesearch={3}");
	private FirebaseAnalytics analytics;
	private List<ImageResult> results;
	private final SearchFilters filters;
	private int page = 0;
	private SearchError error = null;
	private final SearchCallback callback;
	AppPrefs appPrefs;

	/**
	 * A null userFilters is replaced by the shared defaults and a negative page is treated as 0;
	 * the application context is passed to the analytics and preferences singletons.
	 */
	public SearchService(SearchFilters filters, SearchCallback callback, int page, Context context) {
		this.filters = filters;
		this.callback = callback;
		this.page = page;
		if (filters.userFilters == null)
			filters.userFilters = defaultFilters;
		// if invalid page
		if (page < 0)
			this.page = 0;
		analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
		appPrefs = AppPrefs.getInstance(context.getApplicationContext());
	}

	/**
	 * Hands out a separate copy, so a caller can edit filters without touching the shared defaults
	 * until it passes them to saveDefaultFilters.
	 */
	public static UserFilters copyDefaultFilters() {
		return defaultFilters.clone();
	}

	/**
	 * True when the defaults set a file format or an image size; imageSizeLargerThan on its own
	 * does not count.
	 */
	public static boolean hasDefaultFilters() {
		return !defaultFilters.isEmpty();
	}

	/**
	 * Installs the saved filters without writing them back; if the read yields null,
	 * saveDefaultFilters installs an empty UserFilters instead.
	 */
	public static void loadDefaultFilters(Context c) {
		if (!filtersLoaded) {
			UserFilters filters = (UserFilters) FileUtils.readObjectFromFile(c, filtersType, filtersKey);
			saveDefaultFilters(c, filters, false);
			filtersLoaded = true;
		}
	}

	/**
	 * Maps the short JSON keys onto an ImageResult. A missing key makes json.get return null and
	 * the following getAs call throw, and an empty original or thumbnail URL is rejected with
	 * JSONException, so callers must treat any exception as an unusable entry.
	 */
	private static ImageResult parseResult(JsonObject json)
			throws JSONException {
		ImageResult imageResult = new ImageResult();
		imageResult.imageUrl = json.get("isu").getAsString();
		imageResult.originalSize = new Dimension(
				json.get("ow").getAsInt(),
				json.get("oh").getAsInt()
		);
		imageResult.originalUrl = json.get("ou").getAsString();
		imageResult.pageUrl = json.get("pt").getAsString();
		imageResult.referrerUrl = json.get("ru").getAsString();
		imageResult.thumbSize = new Dimension(
				json.get("tw").getAsInt(),
				json.get("th").getAsInt()
		);
		imageResult.thumbUrl = json.get("tu").getAsString();
		imageResult.fileName = Uri.parse(imageResult.originalUrl).getLastPathSegment();
		imageResult.imageId = json.get("id").getAsString();
		imageResult.relatedId = json.get("rid").getAsString();
		if (imageResult.originalUrl.isEmpty() || imageResult.thumbUrl.isEmpty()) {
			throw new JSONException("Url not found while parsing");
		}
		return imageResult;
	}

	/**
	 * Sorts the status into error: 2xx clears error and returns true, below 200 and 3xx give
	 * UNEXPECTED_RESPONSE, 4xx gives SERVER_NOT_REACHABLE, and 500 and above give
	 * INTERNAL_SERVER_ERROR. For example 404 passes code < 500, fails code < 400, and ends on
	 * SERVER_NOT_REACHABLE.
	 */
	private boolean checkResponseCode(int code) {

		if (code < 500) {
			if (code < 400)
				if (code < 300) {
					if (code >= 200) {
						error = null;
						return true;
					}
					error = SearchError.UNEXPECTED_RESPONSE;
				} else
					error = SearchError.UNEXPECTED_RESPONSE;
			else
				error = SearchError.SERVER_NOT_REACHABLE;
		} else
			error = SearchError.INTERNAL_SERVER_ERROR;
		return false;
	}

	/**
	 * Builds the URL from query, page and safe-search setting, appends the filter parameters, then
	 * serves page 0 from searchCache or downloads and parses the page. Returns true with results
	 * set, or false with results left untouched.
	 */
	private boolean fetchSearchPage() {
		List<ImageResult> resultList = new LinkedList<>();
		String urlS;
		HttpURLConnection urlConnection = null;
		try {
			//create url; numbers go in as text, which MessageFormat would group or give in the locale's digits
			urlS = searchUrlFormat.format(new Object[]{
					URLEncoder.encode(filters.query, "utf-8"),
					String.valueOf(page),
					(appPrefs.isSafeFilterEnabled() ? "1" : "0")
			});

			//if filter used while searching. 
			if (!filters.userFilters.isEmpty()) {
				// The event carries the filters' toString form and the raw query text.
				Bundle bundle = new Bundle();
				bundle.putString("feature_extra_value", filters.userFilters.toString());
				bundle.putString("feature_name", "FEATURE_NAME_SEARCH_FILTERS");
				bundle.putString("search_term", filters.query);
				analytics.logEvent("use_feature", bundle);
			}
			//first parse dimension query, and check if dimension not null. If it is null then either
			//searching is by search key or by default dimension.
			//Also check if default dimension is set, if not then search everything
			String query = "";
			// Set whenever an imf_ parameter is appended, so the closing imf_enable=1 flag is only
			// sent together with filters.
			boolean hasFilters = false;
			// Dimension search applies when requested explicitly or when the user's size filter
			// holds "OtarP_screenSize"; the given dimension then takes the place of the size
			// filter, and a null dimension or one with a zero side adds no size parameters.
			if (filters.byDimension || "OtarP_screenSize".equals(filters.userFilters.imageSize)) {
				if (filters.dimension == null) {
					hasFilters = false;
				} else if (filters.dimension.height == 0) {
					hasFilters = false;
				} else if (filters.dimension.width == 0) {
					hasFilters = false;
				} else {
					// The shorter side picks the minimum-size bucket and the sides' order picks
					// the orientation: 1080x1920 gives sz 1080 and "t", so the URL gets
					// imf_or=t&imf_size=lt&imf_sizelt=2mp; equal sides also give "t".
					int sz = Math.min(filters.dimension.width, filters.dimension.height);
					hasFilters = true;
					String or;
					if (filters.dimension.width > filters.dimension.height) {
						or = "w";
					} else {
						or = "t";
					}
					String sz_s;
					if (sz >= 1080) {
						sz_s = "2mp";
					} else if (sz >= 800) {
						sz_s = "xga";
					} else {
						sz_s = "svga";
					}
					query = query + "iar:" + or + ",isz:" + "lt,islt:" + sz_s;
					urlS = urlS + "&imf_or=" + or + "&imf_size=lt&imf_sizelt=" + sz_s;
				}
			} else if (filters.userFilters.imageSize != null && !filters.userFilters.imageSize.isEmpty()) {
				hasFilters = true;
				query = "isz:" + filters.userFilters.imageSize;
				urlS = urlS + "&imf_size=" + filters.userFilters.imageSize;
				//if image size is larger than then use value on larger than keys
				if (filters.userFilters.imageSize.equals("lt")) {
					query = query + ",islt:" + filters.userFilters.imageSizeLargerThan;
					urlS = urlS + "&imf_sizelt=" + filters.userFilters.imageSizeLargerThan;
				}
			}
			//enable if file format is set
			if (filters.userFilters.fileFormat != null && !filters.userFilters.fileFormat.isEmpty()) {
				hasFilters = true;
				if (!query.isEmpty())
					query = query + ",";
				query = query + "ift:" + filters.userFilters.fileFormat;
				urlS = urlS + "&imf_ff=" + filters.userFilters.fileFormat;
			}
			//enable user filters
			if (hasFilters) {
				urlS = urlS + "&imf_enable=1";
			}


			// see if already cached (first page only)
			if (page == 0) {
				// The key is the whole lower-cased URL, so every filter parameter is part of it
				// and queries differing only in case share an entry; removing a hit and putting it
				// back moves it to the newest position.
				String cacheKey = urlS.toLowerCase();
				List<ImageResult> imageResultList = searchCache.remove(cacheKey);

				if (imageResultList != null) {
					results = imageResultList;
					searchCache.put(cacheKey, imageResultList);
					return true;
				}
			}
			URL url = new URL(urlS);
			urlConnection = (HttpURLConnection) url.openConnection();

			// A non-2xx status returns false with error already set by checkResponseCode.
			if (!checkResponseCode(urlConnection.getResponseCode()))
				return false;
			InputStream inputStream = urlConnection.getInputStream();
			InputStreamReader items_reader = new InputStreamReader(inputStream);
			// Expects a top-level object holding a "result" array; without that member the array
			// is null, the loop throws, and the general catch returns false.
			JsonArray result_array = gson.fromJson(items_reader, JsonObject.class).getAsJsonArray("result");
			Exception last_error = null;

			// Bad entries are skipped one at a time; the last failure is kept only to decide
			// whether the whole page failed.
			for (JsonElement e : result_array) {
				try {
					ImageResult image = parseResult(e.getAsJsonObject());
					resultList.add(image);
				} catch (Exception ex) {
					last_error = ex;
				}
			}
			// something went wrong if no images were found, and an error was encountered
			if (resultList.isEmpty() && last_error != null) {
				// Only reached when every entry failed, so a partly parsed page still succeeds,
				// and an empty array succeeds with an empty list.
				throw last_error;
			}

			Log.d("response count", "Number of images:" + resultList.size());
			results = resultList;

			//store in cache if not empty
			if (page == 0 && !resultList.isEmpty()) {
				String cacheKey = urlS.toLowerCase();
				searchCache.put(cacheKey, results);
				// Keeps at most three first pages; the first key in insertion order is the one
				// stored or hit longest ago.
				if (searchCache.size() > 3) {
					//remove the eldest
					searchCache.remove(searchCache.keySet().iterator().next());
				}
			}


		} catch (MalformedURLException e) {
			e.printStackTrace();
			//wrong url?
			return false;
		} catch (UnknownHostException e) {
			// This catch has to come before the IOException one, because UnknownHostException is a
			// subclass and would otherwise not get DNS_FAILED.
			error = SearchError.DNS_FAILED;
			return false;
		} catch (IOException e) {
			// Other failures leave error as it stands, null unless a status check failed, and
			// deliverResult then reports LOCAL_ERROR because results is still null.
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return true;
	}

	/**
	 * Related images come as a single page: any page other than 0 succeeds at once with an empty
	 * list and no request. Unlike fetchSearchPage, one malformed entry fails the whole request,
	 * and nothing is cached.
	 */
	private boolean fetchRelatedImages() {
		if (page != 0) {
			results = new LinkedList<>();
			return true;
		}

		HttpURLConnection urlConnection = null;
		try {
			String urlS = relatedUrlFormat.format(new Object[]{
					URLEncoder.encode(filters.query, "utf-8"),
					filters.imageId,
					filters.relatedId,
					(appPrefs.isSafeFilterEnabled() ? "1" : "0")
			});

			List<ImageResult> resultList = new LinkedList<>();
			URL url = new URL(urlS);
			urlConnection = (HttpURLConnection) url.openConnection();

			if (!checkResponseCode(urlConnection.getResponseCode()))
				return false;
			InputStream inputStream = urlConnection.getInputStream();
			InputStreamReader items_reader = new InputStreamReader(inputStream);
			JsonArray result_array = gson.fromJson(items_reader, JsonObject.class).getAsJsonArray("result");
			for (JsonElement e : result_array) {
				ImageResult image = parseResult(e.getAsJsonObject());
				resultList.add(image);
			}
			Log.d("deorrelated", "Number of images:" + resultList.size());
			results = resultList;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return true;
	}

	public static void saveDefaultFilters(Context c, UserFilters filters, boolean writeToFile) {
		if (filters == null)
			filters = new UserFilters();
		defaultFilters = filters;
		if (writeToFile) {
			FileUtils.writeJsonFile(c, defaultFilters, filtersType, filtersKey);
		}
	}

	/**
	 * When the task produced neither results nor an error, the cause becomes CANCELLED if the task
	 * was cancelled and LOCAL_ERROR otherwise, so the callback always gets one of the two.
	 */
	private void deliverResult(Boolean aBoolean) {
		if (results == null && error == null)
			error = isCancelled() ? SearchError.CANCELLED : SearchError.LOCAL_ERROR;
		callback.onResults(results, error);
	}

	@Override
	protected Boolean doInBackground(String[]... strings) {
		error = null;
		if (filters.relatedSearch) {
			return fetchRelatedImages();
		} else {
			return fetchSearchPage();
		}
	}

	@Override
	protected void onCancelled(Boolean aBoolean) {
		// Cancelling still notifies the callback; if the fetch had already finished, the results
		// are delivered with a null error.
		deliverResult(null);
		super.onCancelled(aBoolean);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
		super.onPostExecute(result);
	}


	public enum SearchError {
		DNS_FAILED,
		INTERNAL_SERVER_ERROR,
		SERVER_NOT_REACHABLE, UNEXPECTED_RESPONSE, LOCAL_ERROR, CANCELLED;
	}

	public interface SearchCallback {
		void onResults(List<ImageResult> results, SearchError error);
	}


	/**
	 * Holder filled only by parseResult, which overwrites the "Unknown" fileName with the last
	 * path segment of originalUrl.
	 */
	public static class ImageResult {
		//response elements
		public String fileName = "Unknown";
		public Dimension originalSize;
		public Dimension thumbSize;
		public String thumbUrl;
		public String originalUrl;
		public String referrerUrl;
		public String imageUrl;
		public String pageUrl;
		public String imageId;
		public String relatedId;

	}

	/**
	 * Describes one request: a text or dimension search, or a related-images lookup once
	 * setRelatedIds is called. equals treats queries that differ only in case as equal and also
	 * compares both ids.
	 */
	public static class SearchFilters {
		public String imageId;
		public String relatedId;
		public String query;
		public Dimension dimension;
		public UserFilters userFilters;
		public boolean byDimension = false; // whether to search by its dimension
		public boolean relatedSearch = false; // whether to fetch the images related to imageId

		/**
		 * Switches the filters into related mode; fetchRelatedImages still sends query alongside
		 * the two ids.
		 */
		public void setRelatedIds(String imageId, String relatedId) {
			relatedSearch = true;
			this.imageId = imageId;
			this.relatedId = relatedId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SearchFilters that = (SearchFilters) o;
			if (byDimension != that.byDimension) return false;
			if (relatedSearch != that.relatedSearch) return false;
			if (query != that.query && (query == null || !query.equalsIgnoreCase(that.query)))
				return false;
			if (!Objects.equals(dimension, that.dimension)) return false;
			if (!Objects.equals(userFilters, that.userFilters)) return false;
			if (!Objects.equals(imageId, that.imageId)) return false;
			return Objects.equals(relatedId, that.relatedId);
		}

		@Override
		public int hashCode() {
			int result = query != null ? query.hashCode() : 0;
			result = 31 * result + (byDimension ? 1 : 0);
			result = 31 * result + (dimension != null ? dimension.hashCode() : 0);
			result = 31 * result + (userFilters != null ? userFilters.hashCode() : 0);
			result = 31 * result + (relatedSearch ? 1 : 0);
			result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
			result = 31 * result + (relatedId != null ? relatedId.hashCode() : 0);
			return result;
		}

		/**
		 * Persisted as JSON through filtersType; imageSizeLargerThan only matters when imageSize
		 * is "lt", which is why isEmpty leaves it out.
		 */
		public static class UserFilters implements Serializable {
			private static final long serialVersionUID = -5470047346801456272L;
			public String fileFormat;
			public String imageSize;
			public String imageSizeLargerThan;

			/**
			 * Resets the two fields that isEmpty checks, so isEmpty returns true afterwards.
			 */
			public void clear() {
				fileFormat = null;
				imageSize = null;
			}

			@Override
			public UserFilters clone() {
				// Builds an anonymous subclass; equals still matches a plain UserFilters with the
				// same fields.
				return new UserFilters() {{
					fileFormat = UserFilters.this.fileFormat;
					imageSize = UserFilters.this.imageSize;
					imageSizeLargerThan = UserFilters.this.imageSizeLargerThan;
				}};
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (!(o instanceof UserFilters)) return false;
				UserFilters that = (UserFilters) o;
				if (!Objects.equals(fileFormat, that.fileFormat)) return false;
				if (!Objects.equals(imageSize, that.imageSize)) return false;
				return Objects.equals(imageSizeLargerThan, that.imageSizeLargerThan);
			}

			@Override
			public int hashCode() {
				int result = fileFormat != null ? fileFormat.hashCode() : 0;
				result = 31 * result + (imageSize != null ? imageSize.hashCode() : 0);
				result = 31 * result + (imageSizeLargerThan != null ? imageSizeLargerThan.hashCode() : 0);
				return result;
			}

			public boolean isEmpty() {
				return fileFormat == null && imageSize == null;
			}

			@Override
			public String toString() {
				return fileFormat + "::" + imageSize + "::" + imageSizeLargerThan;
			}
		}
	}

}
