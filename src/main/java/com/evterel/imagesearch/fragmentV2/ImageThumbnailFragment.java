/*
 * Shows a staggered grid of image thumbnails fed by a data source chosen from the launching
 * intent: favorites, or a keyword search. For a search it builds filters from the query, the
 * screen size and optional related-image ids. setupFromIntent must run after onCreateView, because
 * it writes to the inflated views and uses the activity and application captured in onCreate.
 * Pages arrive through loadListener, which fills the images list that the adapter was given. The
 * adapter's load-more callback requests further pages at most once per interval, and a tap starts
 * TouchActivityV2 with the registered list id and the position.
 */
package com.evterel.imagesearch.fragmentV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import adapter.ThumbnailAdapter;
import com.evterel.imagesearch.AsyncNetwork.SearchService;
import com.evterel.imagesearch.OtarApplication;
import com.evterel.imagesearch.R;
import com.evterel.imagesearch.TouchActivityV2;
import com.evterel.imagesearch.support.UtilData;
import com.google.firebase.analytics.FirebaseAnalytics;
import actions.SearchLauncher;
import model.ResultItem;
import search.DataSource;
import search.FavoriteDataSource;
import search.ResultsListener;
import search.SearchDataSource;
import search.ServiceType;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ImageThumbnailFragment extends Fragment {

    ThumbnailAdapter adapter;
    RecyclerView thumbnailsGrid;
    TextView emptyTipView;
    ViewGroup actionBar;
    TextView titleView;
    TextView tagSimilarView;
    ImageView singleColumnToggle;
    ProgressBar loadingBar;
    private Activity activity;
    FragmentActivity hostActivity;
    private FirebaseAnalytics analytics;

    private String gid;
    private String grid;

    /**
     * Filled only by loadListener; its size also sets the load-more threshold.
     */
    private final ArrayList<ResultItem> images = new ArrayList<>();
    private boolean isPickingContent;
    /**
     * Id the application returns when the data source is registered. It stays null until
     * setupFromIntent completes and is passed to the viewer and to unregisterDataSource.
     */
    private Integer imageListId = null;
    private boolean isRelatedImages;
    boolean singleColumn = false;
    int columnCount = 2;
    private String displayWord;
    private SearchService.SearchFilters searchFilters;
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private OtarApplication app;
    private DataSource searchLoader;

    /**
     * On success a start page replaces the list with a full refresh, while later pages are
     * appended and announced as a range. For example, 20 items plus a page of 10 inserts positions
     * 20 to 29. Resetting lastLoadTime lets the next load-more request through at once. A null
     * list changes nothing, but the empty state is still updated.
     */
    private final ResultsListener loadListener = (success, isStart, itemList) -> {
        loadingBar.setVisibility(View.GONE);
        if (success) {
            lastLoadTime = 0;
            if (itemList != null) {
                int previousSize = images.size();
                if (isStart) {
                    images.clear();
                }
                images.addAll(itemList);
                if (isStart) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemRangeInserted(previousSize, itemList.size());
                }
            }
        } else {
            Toast.makeText(activity.getApplicationContext(),
                    "Failed to load results", Toast.LENGTH_SHORT).show();
        }
        updateEmptyState();
    };
    /**
     * Time of the last load-more request; 0 means the next one may start at once, and
     * loadIntervalMillis is the minimum gap in milliseconds.
     */
    long lastLoadTime = 0;
    long loadIntervalMillis = 3000;

    private void updateToggleIcon() {
        singleColumnToggle.setImageResource(singleColumn ? R.drawable.ic_grid_mode : R.drawable.ic_single_column_mode);
    }

    /**
     * User filters come from the stored defaults only when useFilter is set, and the dimension is
     * the real screen size in pixels.
     */
    private SearchService.SearchFilters buildFilters(String query, boolean useFilter, boolean searchRelated) {
        SearchService.SearchFilters filters = new SearchService.SearchFilters();
        filters.query = query;
        filters.userFilters = useFilter ? SearchService.copyDefaultFilters() : new SearchService.SearchFilters.UserFilters();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        filters.dimension = new UtilData.Dimension(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // Applies only with no user filters and a query that mentions wallpaper but not site. For
        // example, cat wallpaper sets byDimension and becomes cat wallpaper HD OR 4k. A query like
        // wallpaper 1920 x 1080 keeps its own size because the pattern finds 920 x 108. The HD
        // check is case-sensitive on the unlowered query.
        if (filters.userFilters.isEmpty()) {
            try {
                String lowerCaseQuery = query.toLowerCase();
                if (lowerCaseQuery.contains("wallpaper") && !lowerCaseQuery.contains("site")) {
                    // only restrict to the screen size when the query names no size itself
                    Pattern regex = Pattern.compile("(\\d\\d\\d)\\s?x\\s?(\\d\\d\\d)");
                    if (!regex.matcher(lowerCaseQuery).find()) {
                        filters.byDimension = true;
                    }
                    if (!filters.query.contains(" HD")) {
                        filters.query += " HD OR 4k";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (searchRelated) {
            filters.setRelatedIds(gid, grid);
        }
        return filters;
    }

    private void updateEmptyState() {
        boolean isEmpty = images.isEmpty();
        thumbnailsGrid.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyTipView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Extras from the hosting activity's intent are copied after the list id and position, so keys
     * with the same names would replace them. Request code 7 tags the returned result.
     */
    private void openThumbnail(View view, int index) {
        Intent intent = new Intent(getContext(), TouchActivityV2.class);
        intent.putExtra("Image_List_id", imageListId);
        intent.putExtra("Image_Position", index);
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null)
            intent.putExtras(extras);
        startActivityForResult(intent, 7);
    }

    /**
     * Asks for the next page when the adapter's count passes ten before the end of the list, more
     * results exist, and the interval has passed. With 30 images the threshold is 20, so a count
     * of 21 qualifies; with 10 or fewer images nothing is requested. The timestamp is set even
     * when load returns false, which only decides whether the spinner shows.
     */
    private void maybeShowLoading(int itemCount) {
        int loadMoreThreshold = images.size() - 10;
        if (loadMoreThreshold > 0 && itemCount > loadMoreThreshold && searchLoader.hasMore()) {
            long now = System.currentTimeMillis();
            if (lastLoadTime < now - this.loadIntervalMillis) {
                if (this.searchLoader.load())
                    loadingBar.setVisibility(View.VISIBLE);
                lastLoadTime = now;
            }
        }
    }

    /**
     * Uses 1 column or the thumbnail_grid_column resource, and logs an analytics event on every
     * call, including the first layout and configuration changes.
     */
    private void setColumnMode(boolean singleColumn) {
        this.singleColumn = singleColumn;
        this.columnCount = singleColumn ? 1 : getResources().getInteger(R.integer.thumbnail_grid_column);
        updateToggleIcon();
        StaggeredGridLayoutManager gridLayoutManager =
                new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        thumbnailsGrid.setLayoutManager(gridLayoutManager);

        Bundle param = new Bundle();
        param.putString("feature_name", "SWITCH_THUMBNAIL_VIEW");
        param.putString("thumb_view_type", singleColumn ? "Single" : "Staggered");
        analytics.logEvent("use_feature", param);
    }

    public String getDisplayWord() {
        return this.displayWord;
    }

    /**
     * Both supported branches set searchLoader, which is then reloaded and registered. An empty
     * query, or a related search missing gid or grid, shows a toast, finishes the activity and
     * returns before either step. Any other service type throws.
     */
    public void setupFromIntent(ServiceType serviceType, Intent intent) {
        this.titleView.setText(serviceType.titleRes);
        this.emptyTipView.setText(serviceType.emptyTipRes);
        this.isPickingContent = intent.getBooleanExtra("isPickingContent", false);
        switch (serviceType) {
            case FavoriteService:
                this.searchLoader = new FavoriteDataSource(this, activity.getApplicationContext(), loadListener);
                break;
            case ImageSearchService:
                String searchQuery = intent.getStringExtra("searchKeyword");
                String displayWord = intent.getStringExtra("searchDisplayWord");
                // The title falls back to the raw query when no display word is given.
                if (displayWord == null)
                    displayWord = searchQuery;
                this.isRelatedImages = intent.getBooleanExtra("EXTRA_IS_RELATED_IMAGES", false);
                boolean searchWithFilter = intent.getBooleanExtra("useSearchUserFilters", false);
                this.gid = intent.getStringExtra("EXTRA_INTENT_GID");
                this.grid = intent.getStringExtra("EXTRA_INTENT_GRID");
                if (searchQuery == null || searchQuery.isEmpty()) {
                    Toast.makeText(getContext(), "No relevant results", Toast.LENGTH_SHORT).show();
                    activity.finish();
                    return;
                }
                if (this.isRelatedImages && (gid == null || grid == null)) {
                    Toast.makeText(getContext(), "No relevant results", Toast.LENGTH_SHORT).show();
                    activity.finish();
                    return;
                }
                this.searchFilters = buildFilters(searchQuery, searchWithFilter, this.isRelatedImages);
                this.searchLoader = new SearchDataSource(activity.getApplicationContext(),
                        this.searchFilters, SearchDataSource.SearchType.KEYWORD_SEARCH, loadListener);
                this.titleView.setText(displayWord);
                this.displayWord = displayWord;
                this.tagSimilarView.setVisibility(this.isRelatedImages ? View.VISIBLE : View.GONE);
                break;
            default:
                throw new IllegalArgumentException(serviceType + " not supported");
        }

        searchLoader.reload();
        this.imageListId = app.registerDataSource(this.searchLoader);
    }

    /**
     * Rebuilds filters as a fresh keyword search would, with user filters on and no related ids.
     * If they equal the current ones nothing happens; otherwise a new search starts with request
     * code 6.
     */
    public void startKeywordSearch(String keyword) {
        SearchService.SearchFilters filters = buildFilters(keyword, true, false);
        if (filters.equals(this.searchFilters)) {
            return; // from the same query.
        }
        SearchLauncher.startSearch(this.hostActivity, keyword, null, SearchDataSource.SearchType.KEYWORD_SEARCH,
                this.isPickingContent, 6);
    }

    public void toggleLayout() {
        setColumnMode(!singleColumn);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        hostActivity = getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        app = (OtarApplication) activity.getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_thumbnail, container, false);
        this.thumbnailsGrid = view.findViewById(R.id.thumbnailsGrid);
        this.emptyTipView = view.findViewById(R.id.emptyResultTip);
        this.actionBar = view.findViewById(R.id.thumbnailsActionBar);
        this.titleView = view.findViewById(R.id.action_bar_title);
        this.tagSimilarView = view.findViewById(R.id.tag_similar_images);
        this.singleColumnToggle = view.findViewById(R.id.singleColumnModeToggleButton);
        this.loadingBar = view.findViewById(R.id.listLoading);

        // Minimum cell height of one inch in pixels, taken from the display's horizontal density;
        // about 320 at 320 dpi.
        int minCellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, activity.getResources().getDisplayMetrics());
        adapter = new ThumbnailAdapter(images, minCellHeight, activity.getBaseContext());
        // Applies the current column mode and toggle icon before the adapter and its tap and
        // load-more listeners are attached.
        this.setColumnMode(singleColumn);
        adapter.setOnItemClickListener(this::openThumbnail);
        adapter.setOnLoadMoreListener(this::maybeShowLoading);
        this.thumbnailsGrid.setAdapter(adapter);
        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the column count, since thumbnail_grid_column may differ between configurations
        // such as orientations.
        this.setColumnMode(singleColumn);
    }

    @Override
    public void onDestroyView() {
        // Releases the application's registration of this fragment's data source when the views go
        // away.
        if (app != null) {
            app.unregisterDataSource(this.imageListId);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        app.schedulePeriodicTask();
        super.onDestroy();
    }
}
