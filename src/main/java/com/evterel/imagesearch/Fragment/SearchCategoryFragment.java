/*
 * Shows search categories as a grid and lets the user drill into subcategories, start a category
 * search or open favorites. The category tree and its version are static, shared by every instance
 * and guarded by dataLock. loadCategories fills them from files in the app's files directory, then
 * from a bundled raw resource when that is newer. A background thread in fetchCategoriesFromUrl
 * replaces them from the server when nothing is loaded or the stored next-update time has passed.
 * Navigation is a stack of category names: updateView resolves the stack to a list of
 * subcategories, tells the change listener, and rebuildList turns that list into adapter entries.
 */
package com.evterel.imagesearch.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evterel.imagesearch.R;
import com.evterel.imagesearch.support.UtilData;

import com.google.gson.reflect.TypeToken;

import usage.CategoryUsage;

import cache.CacheCleaner;

import app.core.DownloadUrls;
import app.core.FileUtils;
import app.core.TimeUtils;

import app.settings.SharedPrefs;

import search.SearchDataSource;

import actions.SearchLauncher;

import adapter.CategoryAdapter;
import adapter.CategoryItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class SearchCategoryFragment extends Fragment {
    /**
     * Host callbacks: onStackChanged receives the live stack object after each full view update,
     * and isCategoryHandled returning false makes this fragment push the selection itself.
     */
    public interface CategoryChangeListener {
        void onStackChanged(Stack<String> categoryStack);
        boolean isCategoryHandled(String parentName, String childName);
    }

    /**
     * Gson type tokens used to read and write the category tree and its version as JSON.
     */
    static Type categoryDataType = new TypeToken<UtilData.SearchCategory>() {
    }.getType();
    static Type categoryVersionType = new TypeToken<UtilData.SearchCategoryVersion>() {
    }.getType();
    /** Added to nowSeconds() to form the next update time. */
    private static final long refreshIntervalSeconds = TimeUtils.REFRESH_PERIOD / 2L;
    /**
     * Guards the static categoryData and categoryVersion, which all instances and the download
     * thread share.
     */
    private static final Object dataLock = new Object();
    /**
     * Icon resources keyed by lower-case category name; getCategoryIcon lowercases the name before
     * the lookup.
     */
    private static final HashMap<String, Integer> categoryIcons;
    /**
     * Category names from the top level down to the one shown; an empty stack means the top level.
     */
    final Stack<String> categoryStack = new Stack<>();
    private static UtilData.SearchCategory categoryData;
    private static UtilData.SearchCategoryVersion categoryVersion;
    /**
     * Children of the category at the top of the stack, set by resolveSubCategories and left
     * unchanged when the stack matches nothing in the data.
     */
    LinkedList<UtilData.SearchCategory.Category> currentSubCategories = null;
    /**
     * Stack size set by restoreStack; popCategory will not pop below it.
     */
    int rootStackDepth = 0;
    CategoryClickListener clickListener;
    CategoryUsage categoryUsage;
    ViewGroup topCategoryWrapper;
    ViewGroup topCategoryView;
    RecyclerView subCategoryGrid;
    View refreshView;
    /**
     * firstLoad makes the first updateView rebuild even when delayed; loadingPending marks a
     * deferred rebuild that onPause carries out.
     */
    boolean firstLoad = true;
    boolean loadingPending = false;
    /**
     * Serializes updateView calls.
     */
    final Object viewLock = new Object();
    private Activity activity;
    private CategoryChangeListener changeListener;
    private CategoryAdapter categoryAdapter;
    /**
     * Backing list handed to the adapter in onCreate; rebuildList clears and refills it in place.
     */
    private final ArrayList<CategoryItem.Entry> displayItems = new ArrayList<>();
    private boolean showFavorites = false;
    /**
     * Prepended at the top level; its icon resolves through the lower-case key favorites.
     */
    private final CategoryItem.Entry favoritesItem = new CategoryItem.Entry("Favorites", getCategoryIcon("Favorites"), null);

    static {
        categoryIcons = new HashMap<>();
        categoryIcons.put("favorites", R.drawable.ic_favorite_filled_large);
        categoryIcons.put("wallpaper", R.drawable.ic_wallpaper);
        categoryIcons.put("quotes", R.drawable.ic_quotes);
        categoryIcons.put("wishes", R.drawable.ic_wishes);
    }

    /**
     * No parent name is bound, so clicks pass null as the parent and onSubCategorySelected looks
     * the tapped name up in the current list alone.
     */
    public SearchCategoryFragment() {
        this.clickListener = new CategoryClickListener(null);
    }

    private void setLoadingPending(boolean loadingPending) {
        if (this.loadingPending == loadingPending) return;
        this.loadingPending = loadingPending;
    }

    /**
     * Top and deeper levels read different column counts from integer resources, which can differ
     * per configuration; a new GridLayoutManager is set on each call so onConfigurationChanged
     * picks up the new count. Needs categoryAdapter, so it must run after onCreate.
     */
    private void updateGridColumns() {
        boolean atTopLevel = categoryStack.empty();
        int columns = atTopLevel ? R.integer.top_category_columns : R.integer.category_grid_column;
        int count = this.getResources().getInteger(columns);
        subCategoryGrid.setLayoutManager(new GridLayoutManager(activity.getBaseContext(), count));
        categoryAdapter.setTopLevel(atTopLevel);
    }

    /**
     * Runs runOnLoad as soon as some data is in memory and starts a server fetch when one is due.
     * The preference holds the next update time in seconds, not the last load time: with 1000
     * stored and now at 900, data in memory is used as is; at 1000 or later a fetch starts.
     * runOnLoad can run twice, once with the current data and again on the download thread if a
     * newer version arrives.
     */
    public static void loadCategories(final Context context, final Runnable runOnLoad) {
        SharedPrefs prefs = new SharedPrefs(context.getApplicationContext(), "AppUsage");
        Long nextUpdateTime = prefs.get("LAST_SEARCH_CATEGORY_LOADED_TIME", 0L);
        boolean updateFromUrl = TimeUtils.nowSeconds() >= nextUpdateTime;
        File localFile = FileUtils.getFilesDirFile(context, "search_category_json");
        File localFileVersion = FileUtils.getFilesDirFile(context, "search_category_json_version");
        boolean load = false;
        synchronized (dataLock) {
            // Fast path: data is present and no refresh is due.
            if (categoryData != null && !updateFromUrl) {
                runOnLoad.run();
                return;
            }
        }
        synchronized (dataLock) {
            // Local files come first; a failure keeps whatever was read before it, and the raw
            // resource check below can still replace it.
            if (categoryData == null) {
                try {
                    categoryData = (UtilData.SearchCategory) FileUtils.readJson(new BufferedInputStream(new FileInputStream(localFile)), categoryDataType);
                    categoryVersion = (UtilData.SearchCategoryVersion) FileUtils.readJson(new BufferedInputStream(new FileInputStream(localFileVersion)), categoryVersionType);
                } catch (Exception e) {
                    Log.e("LoadSearchCategories", "from local file failed");
                }
                try {
                    UtilData.SearchCategoryVersion version = (UtilData.SearchCategoryVersion) FileUtils.readJson(context.getResources().openRawResource(R.raw.search_category_version), categoryVersionType);
                    if (version != null) {
                        // The bundled copy wins when nothing is loaded or it is newer, e.g.
                        // bundled version 5 over a local version 3.
                        if (categoryData == null || categoryVersion == null || version.version > categoryVersion.version) {
                            try {
                                categoryData = (UtilData.SearchCategory) FileUtils.readJson(context.getResources().openRawResource(R.raw.search_category), categoryDataType);
                                categoryVersion = version;
                            } catch (Exception e) {
                                Log.e("LoadSearchCategories", "from raw resource failed");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("LoadSearchCategories", "from raw resource version failed1:");
                    e.printStackTrace();
                }
            }
            // Fetch from the server when nothing is loaded or the refresh time has passed
            if (categoryData == null || categoryVersion == null) {
                load = true;
            } else {
                // Current data is shown right away even when a refresh also starts.
                runOnLoad.run();
                load = updateFromUrl;
            }
        }
        if (load) {
            loadCategoriesAsync(runOnLoad, context);
        }
    }

    /**
     * An empty keyword is treated as bad data: the local file is deleted and categoryVersion
     * cleared, so the next download accepts any server version, and the grid refreshes once that
     * data is stored.
     */
    private void launchCategorySearch(UtilData.SearchCategory.Category category) {
        if (TextUtils.isEmpty(category.searchCriteria.keyWord)) {
            File localFile = FileUtils.getFilesDirFile(activity.getBaseContext(), "search_category_json");
            CacheCleaner.delete(localFile);
            synchronized (dataLock) {
                categoryVersion = null;
            }
            Toast.makeText(activity.getApplicationContext(), "Something went wrong. Refreshing categories", Toast.LENGTH_SHORT).show();
            loadCategoriesAsync(() -> refreshCategoriesOnUiThread(), activity.getBaseContext());
        } else {
            SearchLauncher.launchSearch(activity, category.searchCriteria.keyWord, category.name, SearchDataSource.SearchType.FROM_CATEGORY, showFavorites, 6);
        }
    }

    /**
     * Names without an entry fall back to the app logo.
     */
    private int getCategoryIcon(String categoryName) {
        Integer imageId = categoryIcons.get(categoryName.toLowerCase());
        if (imageId != null) return imageId;
        return R.drawable.ic_app_logo;
    }

    private void refreshCategories() {
        updateView(false);
    }

    private void refreshCategoriesOnUiThread() {
        // The download can end after the fragment has left its activity.
        Activity current = activity;
        if (current != null)
            current.runOnUiThread(() -> refreshCategories());
    }

    private void onItemClick(View v, int pos) {
        clickListener.onClick(v);
    }

    private void onRefreshClick(View v) {
        updateView(false);
    }

    /**
     * Runs on a background thread. The full data is fetched only when the server version is newer
     * than the held one, and the version is checked again under the lock because another load may
     * have replaced it meanwhile; e.g. held 3 and server 4 stores data and both files, while held
     * 4 skips. The next update time is saved after any fetch that throws nothing, even with no new
     * data; after an exception nothing is saved, so the next loadCategories tries again. runOnLoad
     * runs on this thread with the lock held.
     */
    private static void fetchCategoriesFromUrl(File categoryFile, File localFileVersion, Runnable runOnLoad, SharedPrefs prefs) {
        try {
            UtilData.SearchCategoryVersion version = (UtilData.SearchCategoryVersion) FileUtils.readJson(new BufferedInputStream(new URL(DownloadUrls.categoryVersionUrl).openStream()), categoryVersionType);
            UtilData.SearchCategoryVersion held;
            synchronized (dataLock) {
                held = categoryVersion;
            }
            // The full data is downloaded without the lock, so the screen can redraw meanwhile.
            UtilData.SearchCategory data = held == null || version.version > held.version
                    ? (UtilData.SearchCategory) FileUtils.readJson(new BufferedInputStream(new URL(DownloadUrls.categoryUrl).openStream()), categoryDataType)
                    : null;
            synchronized (dataLock) {
                if (data != null && (categoryVersion == null || version.version > categoryVersion.version)) {
                    categoryData = data;
                    categoryVersion = version;
                    FileUtils.writeJson(new FileOutputStream(categoryFile), categoryData, categoryDataType);
                    FileUtils.writeJson(new FileOutputStream(localFileVersion), categoryVersion, categoryVersionType);
                    if (runOnLoad != null) {
                        runOnLoad.run();
                    }
                }
                prefs.put("LAST_SEARCH_CATEGORY_LOADED_TIME", TimeUtils.nowSeconds() + refreshIntervalSeconds);
            }
        } catch (Exception e) {
            Log.e("LoadSearchCategories", "from url failed");
        }
    }

    /**
     * Builds the preferences and file paths on the calling thread, then starts a new thread for
     * each call to do the fetch.
     */
    private static void loadCategoriesAsync(final Runnable runOnLoad, final Context context) {
        SharedPrefs prefs = new SharedPrefs(context.getApplicationContext(), "AppUsage");
        File localFile = FileUtils.getFilesDirFile(context, "search_category_json");
        File localFileVersion = FileUtils.getFilesDirFile(context, "search_category_json_version");
        new Thread(() -> fetchCategoriesFromUrl(localFile, localFileVersion, runOnLoad, prefs)).start();
    }

    void notifyStackChanged() {
        if (changeListener != null) {
            changeListener.onStackChanged(categoryStack);
        }
    }

    /**
     * With reload false the push is silent, so callers can push several names before one rebuild.
     */
    public void pushCategory(String categoryName, boolean reload) {
        categoryStack.push(categoryName);
        if (reload) {
            updateView(false);
        }
    }

    /**
     * Reads the tapped title from the cell's subCategoryTitle view; cells without that view are
     * ignored.
     */
    class CategoryClickListener implements View.OnClickListener {
        final String categoryName;

        CategoryClickListener(String name) {
            categoryName = name;
        }

        @Override
        public void onClick(View v) {
            TextView subCategoryName = v.findViewById(R.id.subCategoryTitle);
            if (subCategoryName != null) {
                String categoryText = subCategoryName.getText().toString();
                onSubCategorySelected(categoryName, categoryText);
            }
        }
    }

    /**
     * Runs under dataLock. At the top level the Favorites entry comes first and each entry gets an
     * icon from getCategoryIcon; deeper levels pass no icon and show only the thumbnail URL. The
     * grid becomes visible here after onCreateView hid it.
     */
    void rebuildList() {
        synchronized (dataLock) {
            updateGridColumns();
            onDataChanged();
            activity.getLayoutInflater();
            this.topCategoryWrapper.removeAllViews();
            displayItems.clear();
            boolean atRoot = categoryStack.isEmpty();
            topCategoryView.setVisibility(View.GONE);
            subCategoryGrid.setVisibility(View.VISIBLE);
            if (atRoot) {
                displayItems.add(favoritesItem);
            }
            if (currentSubCategories != null) {
                for (UtilData.SearchCategory.Category category : currentSubCategories) {
                    CategoryItem.Entry item;
                    if (atRoot) {
                        item = new CategoryItem.Entry(category.name, getCategoryIcon(category.name), category.thumbUrl);
                    } else {
                        item = new CategoryItem.Entry(category.name, null, category.thumbUrl);
                    }
                    displayItems.add(item);
                }
            }
            categoryAdapter.refresh();
        }
    }

    /**
     * Replaces the stack and makes its size the new floor, so the restored path cannot be popped
     * away.
     */
    public void restoreStack(List<String> categoryStackSaved) {
        categoryStack.clear();
        categoryStack.addAll(categoryStackSaved);
        rootStackDepth = categoryStack.size();
        updateView(false);
    }

    /**
     * Favorites is matched case-insensitively before any lookup. Otherwise the path of parent and
     * tapped name is resolved against the current list, with a null parent skipped, and a match
     * with search criteria starts a search. Anything else is pushed only when a change listener
     * exists and declines it: the parent first without a reload, then the tapped name with one.
     */
    void onSubCategorySelected(String categoryName, String subCategoryText) {
        if ("Favorites".equalsIgnoreCase(subCategoryText)) {
            SearchLauncher.launchFavorites(activity, showFavorites, 6);
            return;
        }
        ArrayList<String> selectedPath = new ArrayList<>();
        selectedPath.add(categoryName);
        selectedPath.add(subCategoryText);
        UtilData.SearchCategory.Category subCategory = findCategoryByPath(currentSubCategories, selectedPath);
        if (subCategory != null && subCategory.searchCriteria != null) {
            launchCategorySearch(subCategory);
            return;
        }
        if (changeListener != null && !changeListener.isCategoryHandled(categoryName, subCategoryText)) {
            if (categoryName != null) {
                pushCategory(categoryName, false);
            }
            pushCategory(subCategoryText, true);
        }
    }

    /**
     * Empty; called from rebuildList, onDetach and onStop.
     */
    void onDataChanged() {
    }

    /**
     * Case-insensitive; returns the first match, or null when none matches.
     */
    UtilData.SearchCategory.Category findCategoryByName(LinkedList<UtilData.SearchCategory.Category> categories, String name) {
        for (UtilData.SearchCategory.Category category : categories) {
            if (name.equalsIgnoreCase(category.name)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Starts from a temporary node wrapping root and descends one name at a time, skipping null
     * names; e.g. path Wallpaper, Nature finds Wallpaper in root, then Nature among its children.
     * Returns null at the first name not found, and the wrapper node itself for an empty path.
     */
    UtilData.SearchCategory.Category findCategoryByPath(LinkedList<UtilData.SearchCategory.Category> root, List<String> path) {
        UtilData.SearchCategory.Category current = new UtilData.SearchCategory.Category();
        current.subCategories = root;
        for (String name : path) {
            if (name == null) continue;
            current = findCategoryByName(current.subCategories, name);
            if (current == null) return null;
        }
        return current;
    }

    /**
     * Takes the shared data under the lock and walks the stack outside it; with no data it returns
     * without touching currentSubCategories.
     */
    void resolveSubCategories() {
        UtilData.SearchCategory searchCategory = null;
        synchronized (dataLock) {
            searchCategory = categoryData;
            if (searchCategory == null) return;
        }
        UtilData.SearchCategory.Category current = findCategoryByPath(searchCategory.category, categoryStack);
        if (current != null) {
            currentSubCategories = current.subCategories;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridColumns();
    }

    /**
     * Captures the activity and builds the adapter over displayItems; onCreateView depends on
     * both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this.getActivity();
        categoryAdapter = new CategoryAdapter(displayItems, activity.getBaseContext());
        categoryUsage = new CategoryUsage(this.activity.getBaseContext());
    }

    /**
     * Both containers start hidden until rebuildList shows the grid; topCategoryView is the same
     * view as topCategoryWrapper.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_category, container, false);
        this.topCategoryWrapper = v.findViewById(R.id.searchTopCategoryWrapper);
        this.topCategoryView = topCategoryWrapper;
        this.subCategoryGrid = v.findViewById(R.id.searchSubCategoryGrid);
        this.refreshView = v.findViewById(R.id.updateSearchCategory);
        topCategoryView.setVisibility(View.GONE);
        subCategoryGrid.setVisibility(View.GONE);
        updateGridColumns();
        subCategoryGrid.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener((view, pos) -> onItemClick(view, pos));
        this.refreshView.setOnClickListener((view) -> onRefreshClick(view));
        return v;
    }

    /**
     * Clearing activity turns later updateView and refreshCategoriesOnUiThread calls into no-ops.
     */
    @Override
    public void onDetach() {
        onDataChanged();
        this.changeListener = null;
        this.activity = null;
        super.onDetach();
    }

    /**
     * Carries out a rebuild that a delayed updateView deferred.
     */
    @Override
    public void onPause() {
        if (loadingPending) {
            updateView(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (this.isRemoving() || this.activity.isFinishing()) {
            onDataChanged();
        }
        super.onStop();
    }

    /**
     * A delayed request while the window has focus and after the first load only sets
     * loadingPending; every other call resolves the stack, notifies the listener and rebuilds at
     * once. Does nothing once detached.
     */
    public void updateView(boolean delayed) {
        synchronized (viewLock) {
            if (activity == null) {
                return;
            }
            if (delayed && activity.hasWindowFocus() && !firstLoad) {
                setLoadingPending(true);
            } else {
                firstLoad = false;
                setLoadingPending(false);
                resolveSubCategories();
                notifyStackChanged();
                rebuildList();
            }
        }
    }

    /**
     * Returns true only when a name above rootStackDepth was removed and the view rebuilt; any
     * exception yields false.
     */
    public boolean popCategory() {
        boolean stackPopped = false;
        try {
            if (categoryStack.size() > rootStackDepth) {
                categoryStack.pop();
                updateView(false);
                stackPopped = true;
            }
        } catch (Exception excp) {}
        return stackPopped;
    }

    /**
     * Passed on to both category search and favorites launches.
     */
    public void setShowFavorites(boolean showFavorites) {
        this.showFavorites = showFavorites;
    }

    public void setChangeListener(CategoryChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
