/*
 * Shows image results one at a time in a full-screen viewer and offers share, set-as, save, pick
 * and favorite actions on the image on screen. onCreate looks up the shared result source by the
 * id in the intent, copies its items, binds the views and calls loadImageAt, and swipes or taps
 * page through the results with showAt. The loader's callback sends each state change to
 * setLoadState, and runWhenLoaded holds a requested action until that state reaches SUCCESS.
 * Favorite lookups, favorite toggles and saves run on the application's worker thread and capture
 * the index first, so the result reaches the screen only while that index is still shown.
 */
package com.evterel.imagesearch;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;

import app.core.AdFreeSettings;
import app.core.AdFreeSettingsLoader;
import app.core.FadeVisibilityController;
import app.core.FileSizeUtils;
import app.core.FileUtils;
import app.core.PermissionUtils;
import app.core.UiUtils;
import app.imageloader.ImageRequestBuilder;

import ads.LoadAdError;

import com.evterel.imageloader.view.GifView;
import com.evterel.imagesearch.support.GestureListener;
import com.evterel.imagesearch.support.ResultAction;
import com.evterel.imagesearch.support.ZoomController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import loader.ImageLoader;

import fileio.FileCopier;

import favoritedata.FavoriteDetails;
import favoritedata.ImageInfo;

import model.CacheType;
import model.EmptyImageSource;
import model.ImageCallback;
import model.ImageData;
import model.LoadResult;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import actions.BackgroundWorker;
import actions.SearchLauncher;

import search.DataSource;
import search.FavoriteDataSource;
import search.ResultsListener;
import search.SearchDataSource;

import results.LinkedResult;
import results.LocalResult;
import results.RemoteResult;
import model.ResultItem;
import model.WebReferences;

import favorites.FavoriteStore;

public class TouchActivityV2 extends AppCompatActivity
{
    private ImageView touchImageView;
    private ImageView shareButton;
    private ImageView setAsButton;
    private ImageView saveButton;
    private ImageView pickButton;
    private ImageView favoriteIcon;
    private ZoomController touchHandler;
    private View touchViewWrapper;
    private View relatedImagesTrigger;
    private GifView touchGifView;
    private FadeVisibilityController actionBarFader;
    private ViewGroup  imageTaskWrapper;
    private ProgressBar searchLoadProgress;
    private TextView failureText;
    private TextView imageTitle;
    /**
     * Loader progress indicator handed to each image request; onCreate hides it before the first
     * load.
     */
    ContentLoadingProgressBar loadingProgress;
    private View retryView;
    private AdView adBannerView;
    private FirebaseAnalytics firebaseAnalytics;
    private ImageLoader imageLoader;
    private FavoriteStore favoriteStore;
    private String fileProviderAuthority;
    private OtarApplication app;
    /**
     * currentIndex is the position in results being shown. resultCount is refreshed from
     * results.size() on each loadImageAt, so captions can lag behind items appended in between.
     */
    int currentIndex = 0, resultCount = 0;
    /**
     * Request for the image on screen; the share, set-as, pick, save and favorite paths read its
     * source path or cached data.
     */
    private ImageRequestBuilder currentTask = null;
    /**
     * Starts null, so the first loadImageAt never takes the early return for an already loaded
     * index.
     */
    private LoadResult loadState = null;
    /**
     * Action deferred by runWhenLoaded; setLoadState runs it on the next SUCCESS, and setCurrent,
     * setLoadState and onPause clear it.
     */
    private Runnable pendingAction = null;
    /**
     * Local copy of the source's items; onResultsLoaded appends to it when the source reports more
     * results.
     */
    private final ArrayList<ResultItem> results = new ArrayList<>();
    // Indices of favorite items that were removed while browsing
    // Changed on the worker thread and read on the UI thread.
    Set<Integer> unfavoritedIndices = Collections.synchronizedSet(new HashSet<>());
    /**
     * canSave and canFavorite are set by updateActionVisibility from the source type;
     * isPickingContent comes from the intent; adScheduled lets scheduleAd post only one delayed
     * load.
     */
    private boolean canFavorite = false, canSave = false, isPickingContent = false, adScheduled = false;
    private BackgroundWorker mediaSaver;
    /**
     * Main-thread handler used for the delayed ad request.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DataSource resultSet;
    /**
     * Added in onConfigurationChanged and removed after its first call, so the transform is reset
     * once per configuration change, after the new layout has been measured.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            touchHandler.resetTransform(null);
            touchViewWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    };

    /**
     * Swipes and taps are handled the same way: RIGHT shows the next result, LEFT the previous
     * one, and NONE toggles the action bar.
     */
    GestureListener gestureListener = new GestureListener() {
        @Override
        public void onSwipe(GestureListener.Direction direction) {
            onTap(direction);
        }
        @Override
        public void onTap(GestureListener.Direction direction) {
            switch (direction) {
                case RIGHT:
                    showAt(1);
                    break;
                case LEFT:
                    showAt(-1);
                    break;
                case NONE: actionBarFader.toggle(); break;
                default: break;
            }
        }
    };


    /**
     * The permission check uses request code 8494, and onRequestPermissionsResult calls
     * SaveCurrentResultLocally again once the permission is granted. The name and path are read on
     * the UI thread before posting, so navigating during the save does not change which file is
     * written.
     */
    private void saveResultLocally() {
        if (!PermissionUtils.checkOrRequestPermission(this, 8494, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(getApplicationContext(), "Allow storage permission to save the file", Toast.LENGTH_SHORT).show();
            return;
        }
        logAction(ResultAction.SAVE_RESULT);
        final String name = currentItem().getName();
        final String sourcePath = currentTask.getSourcePath();
        app.postToWorker(()->{saveInBackground(name,sourcePath);});
    }

    /**
     * Returns the image to the app that asked to pick content. The file is first copied into the
     * share cache so a FileProvider URI with a read grant can be created for it.
     */
    private void setResultAndFinish() {
        String sourcePath = currentTask.getSourcePath();
        if (sourcePath == null) {
            Toast.makeText(getApplicationContext(), "Failed to load the file", Toast.LENGTH_SHORT).show();
            return;
        }
        logAction(ResultAction.SET_RESULT);
        File shareableFile = copyToCache(new File(sourcePath));
        Intent intent = new Intent();
        Uri data = FileProvider.getUriForFile(this, fileProviderAuthority, shareableFile);
        intent.setDataAndType(data,"image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(android.app.Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * ACTION_ATTACH_DATA is sent through a chooser, so the user picks the app that receives the
     * image, for example a wallpaper setter.
     */
    private void setAsWallpaper() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        String sourcePath = currentTask.getSourcePath();
        if (sourcePath == null) {
            Toast.makeText(getApplicationContext(), "Failed to load the file", Toast.LENGTH_SHORT).show();
            return;
        }
        logAction(ResultAction.SET_AS);
        File shareableFile = copyToCache(new File(sourcePath));
        Uri data = FileProvider.getUriForFile(this, fileProviderAuthority, shareableFile);

        intent.setDataAndType(data, "image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Set as"));
    }

    /**
     * Shares a cached copy through a FileProvider URI with a read grant and a short promotional
     * text, through a chooser.
     */
    private void shareImage() {
        String sourcePath = currentTask.getSourcePath();
        if (sourcePath == null) {
            Toast.makeText(getApplicationContext(), "Failed to share the file", Toast.LENGTH_SHORT).show();
            return;
        }
        logAction(ResultAction.SHARE_RESULT);
        File shareableFile = copyToCache(new File(sourcePath));
        Uri data = FileProvider.getUriForFile(this, fileProviderAuthority, shareableFile);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT,"\nShared via Otar https://share.example/app");
        sharingIntent.putExtra(Intent.EXTRA_STREAM,data);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("image/*");
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Runs on the worker thread. An index in unfavoritedIndices means the remote favorite was
     * marked for removal. Toggling back removes the index only when unmarkForRemoval returns
     * non-null, so the icon keeps showing the outline state if restoring fails.
     */
    private void toggleRemoteFavorite(int snapshotIndex, RemoteResult remote) {
        if (unfavoritedIndices.contains(snapshotIndex)) {
            if (favoriteStore.unmarkForRemoval(new File(remote.path), remote.key) != null) {
                unfavoritedIndices.remove(snapshotIndex);
            }
        } else {
            favoriteStore.markForRemoval(remote.key, true);
            unfavoritedIndices.add(snapshotIndex);
        }
        // The icon is refreshed only if the viewer still shows the item that was toggled.
        if (snapshotIndex == currentIndex) {
            runOnUiThread(()->{updateFavoriteIcon();});
        }
    }

    /**
     * Runs on the worker thread. It removes or adds the favorite in the store, then stores the new
     * details (null after removal) on the item before the icon is refreshed on the UI thread.
     */
    private void toggleLocalFavorite(LocalResult local, ImageInfo imageInfo, String imagePath, int index) {
        FavoriteDetails favoriteDetails;
        if (local.isFavorite()) {
            favoriteStore.removeFavorite(imageInfo, false);
            favoriteDetails = null;
        } else {
            favoriteDetails = favoriteStore.addFavorite(new File(imagePath), imageInfo);
        }
        local.setFavoriteDetails(favoriteDetails);
        if (index == currentIndex) {
            runOnUiThread(() -> {
                updateFavoriteIcon();
            });
        }
    }

    /**
     * Click handler for the retry view; showAt(0) reloads the current index, and loadImageAt lets
     * this through only when the state is neither SUCCESS nor LOADING.
     */
    private void retryLoad(View view) {
        showAt(0);
    }

    /**
     * preloadMore runs before the bounds check, so an attempt to move past the last result still
     * asks the source for more. For example, with 20 results and currentIndex 19, a right swipe
     * calls loadImageAt(20), which may trigger a load and then returns without changing the
     * screen.
     */
    private void loadImageAt(int position) {
        resultCount = results.size();
        preloadMore(position);
        // Same index and already loaded or loading: nothing to do, which keeps repeated taps from
        // restarting a download.
        if (currentIndex == position && (loadState == LoadResult.SUCCESS || loadState == LoadResult.LOADING))
            return;
        if (position < 0 || position >= resultCount)
            return;
        // LOADING is set before setCurrent, and both clear pendingAction, which is why
        // runWhenLoaded stores its action only after calling showAt.
        setLoadState(LoadResult.LOADING);

        ResultItem resultItem = results.get(position);
        updateRelatedVisibility(resultItem);
        // Hidden until updateFavoriteIcon knows the state; for local items this can wait for
        // loadFavoriteState on the worker thread.
        favoriteIcon.setVisibility(View.INVISIBLE);
        ImageRequestBuilder imageTask = imageLoader.request(resultItem.getId(), CacheType.ORIG_TEMP)
                .setProgressBar(loadingProgress)
                .setCallback(new ImageCallback() {
                    @Override
                    public void onSuccess() { onImageLoaded(); }

                    @Override
                    public void onLoadStateChanged(LoadResult loadResult) {
                        setLoadState(loadResult);
                    }
                });
        // For a linked result, the linked item's id is loaded as the thumbnail shown while the
        // full image loads.
        if (resultItem instanceof LinkedResult) {
            ResultItem linkedItem = ((LinkedResult) resultItem).getLinked();
            if (linkedItem != null)
                imageTask.thumbnail(linkedItem.getId());
        }
        updateCaption(resultItem, position, resultCount, imageTask);
        setCurrent(position, imageTask);
        // The request is registered with setCurrent before into() starts, so callbacks that arrive
        // during loading already see this task as current.
        imageTask.into(touchImageView, touchGifView);
        searchLoadProgress.setVisibility(View.GONE);
        failureText.setVisibility(View.GONE);
        updateFavoriteIcon();
    }

    /**
     * Ad-free settings are loaded first so shouldShowGeneralAds reflects them.
     */
    private void initAds() {
        AdFreeSettingsLoader.loadAdFreeSettings(getApplicationContext());
        if (AdFreeSettings.shouldShowGeneralAds()) {
            scheduleAd();
        }
    }

    /**
     * Runs the action now if the image is loaded. Otherwise it shows a message while loading, or
     * restarts the load after a failure or cancellation, and keeps only the latest action to run
     * on SUCCESS.
     */
    private void runWhenLoaded(Runnable action) {
        if (loadState == LoadResult.SUCCESS) {
            action.run();
            return;
        }
        if (loadState == LoadResult.LOADING) {
            Toast.makeText(getApplicationContext(), "Image is being downloaded", Toast.LENGTH_SHORT).show();
        } else {
            showAt(0);
        }
        pendingAction = action;
    }

    /**
     * The banner becomes visible only after an ad loads and is hidden again when loading fails.
     */
    private static void listenToAdVisibility(final AdView adView) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Ignores repeated states. On SUCCESS, the deferred action runs before loadState changes and
     * before onImageLoaded, which is also called from the loader's onSuccess callback.
     */
    private void setLoadState(LoadResult nextState) {
        if (loadState == nextState)
            return;
        if (nextState == LoadResult.SUCCESS) {
            Runnable action = pendingAction;
            if (action != null) {
                action.run();
            }
            onImageLoaded();
        }
        pendingAction = null;
        loadState = nextState;
        switch (nextState){
            // resetTransform gets FALSE while loading and TRUE once the image is shown.
            case LOADING : touchHandler.resetTransform(Boolean.FALSE); break;
            case SUCCESS : touchHandler.resetTransform(Boolean.TRUE); break;
            case DNS_FAILED : Toast.makeText(getApplicationContext(), "Unable to make connection. Check internet", Toast.LENGTH_SHORT).show(); break;
            case NOT_SECURE : Toast.makeText(getApplicationContext(), "Site is not allowing secure connection", Toast.LENGTH_SHORT).show(); break;
            case FILE_NOT_FOUND : Toast.makeText(getApplicationContext(), "This image is not available", Toast.LENGTH_SHORT).show(); break;
            // A cancelled load shows no message.
            case CANCELLED:
                break;
            default:
                Toast.makeText(getApplicationContext(), "Failed to load image", Toast.LENGTH_SHORT).show();
                break;
        }
        // States ordered after CANCELLED are failures
        if (nextState.ordinal() > LoadResult.CANCELLED.ordinal()) {
            // Reports the failure to Firebase Analytics with the item's class, the error name and,
            // for LocalResult items, the id and site.
            Bundle bundle = new Bundle();
            ResultItem item = currentItem();
            final String className = item.getClass().getSimpleName();
            if (item instanceof LocalResult) {
                bundle.putString("item_id", item.getId());
                bundle.putString("image_site", ((LocalResult) item).source.site);
            } else {
                bundle.putString("item_id", "Local");
            }
            bundle.putString("image_class", className);
            bundle.putString("error_type", nextState.name());
            firebaseAnalytics.logEvent("image_failure", bundle);
        }
    }

    /**
     * Remote items take their state from unfavoritedIndices, local items from their favorite
     * details, and any other item type leaves the icon unchanged.
     */
    private void updateFavoriteIcon() {
        ResultItem item = currentItem();
        boolean isFavorite;
        if (item instanceof RemoteResult) {
            // For a remote item, membership in unfavoritedIndices shows the outline icon and
            // absence shows the filled icon. toggleRemoteFavorite adds the index after
            // markForRemoval and removes it after a successful unmarkForRemoval.
            isFavorite = !unfavoritedIndices.contains(currentIndex);
        } else if (item instanceof LocalResult) {
            Boolean favoriteState = ((LocalResult) item).isFavorite();
            // With an unknown favorite state, the icon stays hidden as loadImageAt left it, until
            // loadFavoriteState fills the state in.
            if (favoriteState == null) {
                return;
            }
            isFavorite = favoriteState;
        } else {
            return;
        }
        favoriteIcon.setImageResource(isFavorite
                ? R.drawable.ic_favorite_filled
                : R.drawable.ic_favorite_outline);
        favoriteIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Remote items show the URL host, when it parses, above an "i of n" counter built from
     * position + 1. For example, position 4 of 30 passes 5 and 30 to the i_of_n string. Local
     * items show the site, the pixel size and, once the image is cached with a positive size, the
     * formatted file size.
     */
    private void updateCaption(ResultItem item, int position, int totalCount, ImageRequestBuilder task) {
        String title;
        if (item instanceof RemoteResult) {
            RemoteResult remote = (RemoteResult) item;
            String host = null;
            try {
                host = new URI(remote.url).getHost();
            } catch (URISyntaxException ignored) {
            }
            title = (!TextUtils.isEmpty(host) ? host + "<br>" : "")
                    + "<a>" + getString(R.string.i_of_n, position + 1, totalCount) + "</a>";
        } else if (item instanceof LocalResult) {
            String fileSize = "";
            if (task != null) {
                ImageData loadedImage = task.getCachedData();
                if (loadedImage != null) {
                    long size = loadedImage.getSize();
                    if (size > 0L) {
                        fileSize = " - " + FileSizeUtils.formatFileSize(size);
                    }
                }
            }
            LocalResult local = (LocalResult) item;
            title = local.source.site
                    + "<br>" + local.size.width + "x" + local.size.height + fileSize;
        } else {
            title = "<a>" + getString(R.string.i_of_n, position + 1, totalCount) + "</a>";
        }
        // Html.fromHtml turns the <br> tags into line breaks.
        imageTitle.setText(Html.fromHtml(title));
    }

    /**
     * Runs at most once per activity instance, even though both initAds and onResume call it. The
     * ad request is delayed by two seconds on the main thread.
     */
    private void scheduleAd() {
        if (adScheduled) {
            return;
        }
        adScheduled = true;
        mainHandler.postDelayed(() -> loadAd(), 2000);
    }

    /**
     * Logs the action to Firebase Analytics under action_on_result with the action name and an
     * item id value.
     */
    private void logAction(ResultAction action) {
        Bundle bundle = new Bundle();
        bundle.putString("action_on_result_type",action.name());
        ResultItem item = currentItem();
        bundle.putString("item_id", item instanceof LocalResult ? item.getId() : "Local");
        firebaseAnalytics.logEvent("action_on_result",bundle);
    }

    /**
     * Changing the current result drops any action deferred for the previous one.
     */
    private void setCurrent(int position, ImageRequestBuilder task) {
        currentIndex = position;
        currentTask = task;
        pendingAction = null;
    }
    /**
     * For local items, the favorite lookup needs the cached image's source URL and key, so nothing
     * is queried until the loader has cached data. The index is captured so a late result for a
     * previous image is discarded.
     */
    private void onImageLoaded() {
        final int snapshotIndex = currentIndex;
        ResultItem item = currentItem();
        updateCaption(item, currentIndex, resultCount, currentTask);
        if (item instanceof LocalResult) {
            LocalResult local = (LocalResult) item;
            ImageData loadedImage = currentTask.getCachedData();
            if (loadedImage == null)
                return;
            EmptyImageSource source = loadedImage.source;
            ImageInfo imageInfo = local.getImageInfo(source.url, source.key);
            app.postToWorker(()->{loadFavoriteState(imageInfo, snapshotIndex, local);});
        }
    }
    private ResultItem currentItem() { return results.get(currentIndex); }
    /**
     * Copies the file into the share cache under a name with an image extension, so other apps
     * receive a recognisable image. If the copy throws, the original file is returned and used
     * instead. The copy is also marked for deletion when the VM exits.
     */
    private File copyToCache(File file) {
        File cacheDir = FileUtils.getShareCacheDir(getApplicationContext());
        String cacheName = FileUtils.withImageExtension(file.getName(), "", file.getAbsolutePath());
        File cachedFile = new File(cacheDir, cacheName);
        cachedFile.deleteOnExit();
        try {
            FileCopier.copy(file,cachedFile);
            return cachedFile;
        } catch (Exception e) {
            e.printStackTrace();
            return file;
        }
    }
    /**
     * Asks for more results once the position is within the last ten. For example, with 30
     * results, position 21 passes because 21 > 20, while position 20 does not. The message appears
     * only when the position is past the end.
     */
    private void preloadMore(int position) {
        int size = results.size();
        boolean isEnd = position >= size;
        if (position > size - 10 && resultSet.hasMore()) {
            resultSet.load();
            if (isEnd) {
                Toast.makeText(this, "Loading more images", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void updateRelatedVisibility(ResultItem item) {
        // The related-images button is shown only when both the image id and the related-search
        // id are present, which openRelatedImages relies on to avoid a null pair.
        boolean relatedAvailable = getRelatedSearchIds(item) != null;
        relatedImagesTrigger.setVisibility(relatedAvailable ? View.VISIBLE : View.GONE);
    }
    /**
     * Only favorite and search sources enable saving and favoriting. Picking mode then turns
     * saving off and swaps share and set-as for the pick button. The save button is only ever made
     * visible here.
     */
    private void updateActionVisibility() {
        if (resultSet instanceof FavoriteDataSource || resultSet instanceof SearchDataSource) {
            canSave = true;
            canFavorite = true;
        }
        if (isPickingContent) {
            canSave = false;
            pickButton.setVisibility(View.VISIBLE);
            setAsButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
        if (canSave)
            saveButton.setVisibility(View.VISIBLE);
    }
    /**
     * Sends a new ad request to the banner; listenToAdVisibility decides whether it is shown.
     */
    private void loadAd() {
        adBannerView.loadAd(new ads.AdRequest.Builder().c());
    }
    /**
     * Runs on the UI thread with details found by loadFavoriteState.
     */
    private void applyFavorite(LocalResult local, FavoriteDetails favoriteDetails) {
        local.setFavoriteDetails(favoriteDetails);
        updateFavoriteIcon();
    }
    /**
     * Runs on the worker thread. The store lookup happens there, and the result is applied only if
     * the user has not moved to another index meanwhile.
     */
    private void loadFavoriteState(ImageInfo imageInfo, int snapshotIndex, LocalResult local) {
        FavoriteDetails details = favoriteStore.findFavorite(imageInfo);
        if (snapshotIndex == currentIndex) {
            runOnUiThread(() -> applyFavorite(local, details));
        }
    }

    /**
     * The index is captured before the work is posted, so the toggle and its icon update stay tied
     * to the item the user tapped even after paging away.
     */
    private void toggleFavorite() {
        final int snapshotIndex = currentIndex;
        ResultItem item = currentItem();
        if (!canFavorite)
            return;
        if (item instanceof RemoteResult) {
            RemoteResult remote = (RemoteResult) item;
            app.postToWorker(()->{toggleRemoteFavorite(snapshotIndex, remote);});
        } else if (item instanceof LocalResult) {
            LocalResult local = (LocalResult) item;
            // A local favorite needs the cached file path and source, so nothing happens before
            // the image is cached.
            ImageData loadedImage = currentTask.getCachedData();
            if (loadedImage == null)
                return;
            String imagePath = loadedImage.getPath();
            EmptyImageSource source = loadedImage.source;
            ImageInfo imageInfo = local.getImageInfo(source.url, source.key);
            app.postToWorker(()->{toggleLocalFavorite(local, imageInfo, imagePath, snapshotIndex);});
        }
        logAction(ResultAction.FAVORITE_IMAGE);
    }
    /**
     * Uses the page URL for local items and the image URL for remote items. Exceptions from
     * starting the viewer, such as no app to open the link, are printed and ignored.
     */
    private void openSourceUrl() {
        try {
            ResultItem item = currentItem();
            String sourceUrl = null;
            if (item instanceof LocalResult) {
                sourceUrl = ((LocalResult) item).source.pageUrl;
            } else if (item instanceof RemoteResult) {
                sourceUrl = ((RemoteResult) item).url;
            }
            if (TextUtils.isEmpty(sourceUrl)) {
                return;
            }
            logAction(ResultAction.OPEN_SOURCE_PAGE);
            // Request code 2 is not one of the codes onActivityResult acts on, so returning from
            // the page leaves the viewer open.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Kept in a field so finish can remove the same listener instance that onCreate added.
     */
    private final ResultsListener resultListener = (success, isClearOperation, addedItems) -> onResultsLoaded(success, isClearOperation, addedItems);

    /**
     * Clear operations are ignored, so results only ever grows here. New items become reachable on
     * the next loadImageAt, which re-reads the size.
     */
    private void onResultsLoaded(boolean success, final boolean isClearOperation, List<? extends ResultItem> addedResults){
        if(isClearOperation)
            return;
        if(!success)
            Toast.makeText(getApplicationContext(),"Failed to load",Toast.LENGTH_SHORT).show();
        else {
            if(addedResults==null)
                return;
            results.addAll(addedResults);
        }
    }
    /**
     * resultSet is null when onCreate finished early for a missing source; in that case the store
     * is not closed and no listener is removed.
     */
    @Override
    public void finish() {
        if (resultSet != null) {
            favoriteStore.close();
            resultSet.removeListener(resultListener);
        }
        super.finish();
    }

    private void showSaveFailed() {
        Toast.makeText(getApplicationContext(), "Failed to save", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the worker thread; a null result from save means failure, and the message is shown
     * back on the UI thread.
     */
    private void saveInBackground(String name, String sourcePath) {
        if (mediaSaver.save(name, sourcePath) == null) {
            runOnUiThread(this::showSaveFailed);
        }
    }

    /**
     * Takes an offset from the current index: 1 is next, -1 is previous, and 0 reloads the current
     * result.
     */
    public void showAt(int index) {
        loadImageAt(currentIndex + index);
    }

    /**
     * The public (View) handlers below route their action through runWhenLoaded, so it runs once
     * the image is available.
     */
    public void PickCurrentResult(View view) {
        if (!isPickingContent)
            return;
        runWhenLoaded(pickRunnable);
    }
    /**
     * Also re-entered from onRequestPermissionsResult with a null view after storage permission is
     * granted.
     */
    public void SaveCurrentResultLocally(View view) {
        if (!canSave)
            return;
        runWhenLoaded(saveRunnable);
    }
    public void SetAsOption(View view) {
        runWhenLoaded(setAsRunnable);
    }
    public void onBackPressed(View view) {
        super.onBackPressed();
    }
    public void shareContent(View view) {
        runWhenLoaded(shareRunnable);
    }
    public void favoriteImage(View view){
        runWhenLoaded(favoriteRunnable);
    }
    /**
     * Opening the source needs only the item's URL, so it does not wait for the image to load.
     */
    public void openSource(View view) {
        sourceRunnable.run();
    }
    
    /**
     * This returns null unless both the image id and the related-search id are non-empty.
     */
    public Pair<String, String> getRelatedSearchIds(ResultItem item) {
        // A LocalResult reads both ids from its WebReferences; a RemoteResult holds them directly.
        if (item instanceof LocalResult) {
            WebReferences source = ((LocalResult) item).source;
            String imageId = source.imageId, relatedId = source.relatedId;
            if (!TextUtils.isEmpty(imageId) && !TextUtils.isEmpty(relatedId)) {
                return new Pair<>(imageId, relatedId);
            }
        } else if (item instanceof RemoteResult) {
            RemoteResult remote = (RemoteResult) item;
            if (!TextUtils.isEmpty(remote.imageId) && !TextUtils.isEmpty(remote.relatedId)) {
                return new Pair<>(remote.imageId, remote.relatedId);
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 8, used by openRelatedImages, and 6 are handled here.
        if ((requestCode != 8) && (requestCode != 6)) {
            return;
        }
        // In picking mode, an image picked from the related search is passed straight back to this
        // activity's caller.
        if ((isPickingContent) && (resultCode == android.app.Activity.RESULT_OK) && (data != null)) {
            setResult(android.app.Activity.RESULT_OK, data);
            finish();
            return;
        }
        // In every other case, including a cancelled related search, this viewer closes as well.
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        // The listener is added here and removes itself after the next layout pass.
        touchViewWrapper.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_v2);
        favoriteStore = new FavoriteStore(getApplicationContext());
        final Intent intent = getIntent();
        app = (OtarApplication) getApplication();
        mediaSaver = new BackgroundWorker(getApplicationContext());
        // A missing list id gives -1, and getDataSource decides whether that resolves to any
        // source.
        int dataSourceId = intent.getIntExtra("Image_List_id", -1);
        currentIndex = intent.getIntExtra("Image_Position",0);
        // After recreation, the saved position overrides the one from the intent, so the viewer
        // reopens on the image last shown.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("Image_Position", currentIndex);
        }
        resultSet = app.getDataSource(dataSourceId);
        // Without a source there is nothing to show, so the activity finishes before any views are
        // bound.
        if(resultSet == null) {
            finish();
            return;
        }
        results.addAll(resultSet.getItems());
        // Registered after the initial copy of the items, so later results are appended by
        // onResultsLoaded.
        resultSet.addListener(resultListener);
        isPickingContent = intent.getBooleanExtra("isPickingContent", false);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        searchLoadProgress = findViewById(R.id.searchLoadProgress);
        touchImageView = findViewById(R.id.touchView);
        touchGifView = findViewById(R.id.touchGifView);
        failureText = findViewById(R.id.FailureOutput);
        imageTitle = findViewById(R.id.imageShortTitle);
        favoriteIcon = findViewById(R.id.favoriteIcon);
        imageTaskWrapper = findViewById(R.id.imageTaskWrapper);
        saveButton = findViewById(R.id.imageActionSave);
        pickButton = findViewById(R.id.imageActionPick);
        shareButton = findViewById(R.id.imageActionShare);
        setAsButton = findViewById(R.id.imageActionSetAs);
        retryView = findViewById(R.id.retryImageLoad);
        relatedImagesTrigger = findViewById(R.id.relatedImagesTrigger);
        loadingProgress = findViewById(R.id.loadingOrigImageProgress);
        touchViewWrapper = findViewById(R.id.touchViewWrapper);
        adBannerView = findViewById(R.id.adBannerView);
        // Needs isPickingContent and the action buttons, both set above.
        updateActionVisibility();
        fileProviderAuthority = getText(R.string.fileprovider_auth).toString();
        imageLoader = new ImageLoader(getBaseContext());
        touchHandler = new ZoomController(getApplicationContext(), getWindow().getDecorView(), touchViewWrapper, gestureListener);
        actionBarFader = new FadeVisibilityController(imageTaskWrapper);
        loadingProgress.hide();
        UiUtils.enterFullscreen(this);
        UiUtils.hideSystemBars(this);
        // The first load comes after the loader, zoom controller and views exist, because
        // loadImageAt uses all of them.
        loadImageAt(currentIndex);
        retryView.setOnClickListener((this::retryLoad));
        initAds();
    }


    /**
     * The button is shown only when getRelatedSearchIds returns a pair, so the pair read here is
     * non-null when triggered from it. The related search is started with request code 8, which
     * onActivityResult handles.
     */
    public void openRelatedImages(View view) {
        Pair<String,String> relatedIds = getRelatedSearchIds(currentItem());
        SearchLauncher.launch(this, getIntent(), 8, relatedIds.first, relatedIds.second);
    }

    @Override
    protected void onPause() {
        // Drops any deferred action, so a download that finishes while paused does not start an
        // intent or a save.
        pendingAction = null;
        app.schedulePeriodicTask();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For code 8494, a grant retries the save, while a denial opens the settings for that
        // permission.
        if (grantResults.length != 0 && permissions.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 8494) {
                    SaveCurrentResultLocally(null);
                    return;
                }
            } else if (requestCode == 8494) {
                PermissionUtils.openPermissionSettings(this, permissions[0]);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad-free window is refreshed on each resume, so ads can start or stop while the
        // activity exists.
        AdFreeSettings.refreshNoAdsWindow(getApplicationContext());
        if (AdFreeSettings.shouldShowGeneralAds()) {
            scheduleAd();
            listenToAdVisibility(adBannerView);
            adBannerView.resume();
        } else {
            adBannerView.pause();
            adBannerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Uses the same key onCreate reads, so the position survives recreation.
        outState.putInt("Image_Position",currentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // The zoom controller gets the event first, and the default handling runs only if it does
        // not consume it.
        if (touchHandler.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Method references stored as fields, passed to runWhenLoaded and kept as pendingAction until
     * the image loads.
     */
    Runnable saveRunnable = this::saveResultLocally;
    Runnable pickRunnable = this::setResultAndFinish;
    Runnable setAsRunnable = this::setAsWallpaper;
    Runnable shareRunnable = this::shareImage;
    Runnable favoriteRunnable = this::toggleFavorite;
    Runnable sourceRunnable = this::openSourceUrl;
}
