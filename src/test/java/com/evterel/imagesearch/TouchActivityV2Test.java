/*
 * Drives the image viewer end to end through the results screen. Each test builds
 * ThumbnailActivity for a search intent and waits for its grid. It then clicks a thumbnail,
 * captures the intent that click started and builds TouchActivityV2 from it. StubServerRule
 * answers the searches and image downloads, while the helpers pump the main looper until
 * background work finishes. The fields results, viewerIntent and viewerController carry the
 * screens between helpers, so a test can feed a result back or drive the viewer's lifecycle.
 */
package com.evterel.imagesearch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import adapter.ThumbnailAdapter;
import app.core.AdFreeSettings;
import app.core.ImageDatabaseHolder;
import app.imageloader.UrlImageRequest;
import diskcache.DiskImageCache;
import favoritedata.ImageInfo;
import favorites.FavoriteStore;
import model.ImageData;
import network.ProgressListener;
import testsupport.AppStart;
import testsupport.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The viewer as a user reaches it: a search's results screen, then a tap on a thumbnail. */
@RunWith(RobolectricTestRunner.class)
public class TouchActivityV2Test {
    /**
     * This is the base of the image URLs the server serves; the favourite test and the retry test
     * build URLs from it.
     */
    private static final String IMAGES = "https://functions.example/images/";
    @Rule
    public final StubServerRule server = new StubServerRule();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by showResults and read by tapThumbnail, so a test must show results before it taps.
     */
    private ThumbnailActivity results;
    /**
     * Saved by tapThumbnail so the picking test can hand the viewer's result back to the results
     * screen.
     */
    private Intent viewerIntent;
    /**
     * Also saved by tapThumbnail so tests can pause, resume or finish the viewer.
     */
    private ActivityController<TouchActivityV2> viewerController;

    /** The database holder and FileProvider's roots are kept in statics, across tests' data folders. */
    @Before
    public void reset() {
        // Clearing the holder's static makes the next getDatabase call open a database in this
        // test's data folder.
        ReflectionHelpers.setStaticField(ImageDatabaseHolder.class, "database", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The ad-free product's purchased flag is static as well; resetting it makes every test
        // start with ads allowed.
        AdFreeSettings.adFreeProduct.purchased = false;
    }

    /**
     * Polls up to 500 times, draining the main looper and sleeping 10 ms each round, so background
     * work gets about 5 s; the final assert fails the test if the condition never held.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent search(String keyword) {
        return new Intent(context, ThumbnailActivity.class).putExtra("searchKeyword", keyword);
    }

    private RecyclerView showResults(Intent search) throws InterruptedException {
        // Only create() has run at this point, so the adapter exists but the screen has not
        // started yet when its load-more listener is cleared.
        ActivityController<ThumbnailActivity> screen = Robolectric.buildActivity(ThumbnailActivity.class, search).create();
        results = screen.get();
        RecyclerView grid = results.findViewById(R.id.thumbnailsGrid);
        // the results screen's own paging is off: only the viewer asks for more
        ((ThumbnailAdapter) grid.getAdapter()).setOnLoadMoreListener(null);
        screen.start().postCreate(null).resume().visible();
        // More than three children are needed because tests tap positions up to 3.
        idleUntil(() -> grid.getChildCount() > 3);
        return grid;
    }

    private TouchActivityV2 tapThumbnail(RecyclerView grid, int index) {
        // Robolectric records the started activity instead of launching it, so the viewer is built
        // by hand from the recorded intent.
        grid.getChildAt(index).performClick();
        viewerIntent = shadowOf(results).getNextStartedActivity();
        viewerController = Robolectric.buildActivity(TouchActivityV2.class, viewerIntent).setup();
        return viewerController.get();
    }

    /** The viewer once its image has loaded and its favourite state is known. */
    private TouchActivityV2 view(Intent search, int index) throws InterruptedException {
        TouchActivityV2 viewer = tapThumbnail(showResults(search), index);
        // The favourite icon becomes visible once the image and its favourite state are in, which
        // makes it the ready signal.
        idleUntil(() -> viewer.findViewById(R.id.favoriteIcon).getVisibility() == View.VISIBLE);
        return viewer;
    }

    private static String caption(Activity viewer) {
        // The caption shows the host on its first line, then dimensions and size once they are
        // known, for example "photos.example.com\n1080x1920 - 2.7 KB".
        return ((TextView) viewer.findViewById(R.id.imageShortTitle)).getText().toString();
    }

    /** One finger: down at the first x, moved through the others, up at the last (pixels). */
    private static void touch(Activity viewer, long after, float... xs) {
        // Every event is placed one third of the way down the screen, so only x varies.
        float y = viewer.getWindow().getDecorView().getHeight() / 3f;
        // after pushes every event time later, so a second gesture can fall past the double-tap
        // timeout of the first without the test sleeping.
        long t = SystemClock.uptimeMillis() + after;
        for (int i = 0; i < xs.length; i++) {
            // Two xs give DOWN then UP, which is a tap; four give DOWN, two MOVEs and UP. A single
            // x sends only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], y, 0));
        }
    }

    private void assertServes(Uri uri, String file) throws Exception {
        // The URI must carry the app's FileProvider authority, and its bytes must match the file
        // under stubs/server/images, so what is handed out is the downloaded image itself.
        assertEquals(context.getString(R.string.fileprovider_auth), uri.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/images", file).toPath()), in.readAllBytes());
        }
    }

    private static int iconOf(ImageView view) {
        // Robolectric's drawable shadow records the resource the drawable came from, which is how
        // the heart's filled or outline state is compared.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Cursor favourites() {
        // Reads the stored favourite paths straight from the Room helper's database rather than
        // through a DAO.
        return ImageDatabaseHolder.getDatabase(context).getOpenHelper().getReadableDatabase()
                .query("select favorite_image_path from FavoriteDetails");
    }

    @Test
    public void theImageLoadsWithItsCaptionAndAnEdgeTapOrSwipeShowsTheNext() throws Exception {
        RecyclerView grid = showResults(search("nature"));
        // a fresh disk cache whose downloads wait for the test: the first image is not yet loaded
        CountDownLatch held = new CountDownLatch(1);
        // Replaces the static cache that UrlImageRequest downloads through with a fresh one that
        // blocks each fetch on the latch. An interrupt while waiting is rethrown as an
        // InterruptedIOException, so the fetch fails as I/O.
        ReflectionHelpers.setStaticField(UrlImageRequest.class, "cache", new DiskImageCache(context) {
            @Override
            public ImageData fetch(String url, ProgressListener progress, Runnable onLoading) throws IOException {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                return super.fetch(url, progress, onLoading);
            }
        });
        TouchActivityV2 viewer = tapThumbnail(grid, 0);
        View bar = viewer.findViewById(R.id.loadingOrigImageProgress);
        // While the latch holds, the viewer must already be showing its progress bar.
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Releasing the latch lets the download finish, after which the bar is GONE and the
        // caption carries the size.
        held.countDown();
        idleUntil(() -> viewer.findViewById(R.id.favoriteIcon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("photos.example.com\n1080x1920 - 2.7 KB", caption(viewer));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.touchView).getVisibility());

        View wrapper = viewer.findViewById(R.id.touchViewWrapper);
        float w = wrapper.getWidth(), h = wrapper.getHeight();
        // A tap at 90% of the width, near the right edge, moves to the next image. Its dimensions
        // show at once, and its size follows once the image has loaded.
        touch(viewer, 0, w * 0.9f, w * 0.9f);
        assertTrue(caption(viewer).startsWith("photos.example.com\n1440x2560"));
        idleUntil(() -> caption(viewer).endsWith(" - 4.1 KB"));
        // the swipe comes after the double-tap timeout, or it would end a double tap
        touch(viewer, 400, w * 0.7f, w * 0.3f);
        assertTrue(caption(viewer).startsWith("www.example.org\n1920x1080"));

        // a double tap zooms the 16:9 picture, fitted to the width, until it fills the height
        idleUntil(() -> caption(viewer).endsWith(" - 2.9 KB"));
        // Two taps 100 ms apart form a double tap, and 300 ms of looper time lets the zoom settle.
        touch(viewer, 0, w / 2, w / 2);
        touch(viewer, 100, w / 2, w / 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // Fitted to width w, a 1920x1080 picture is w*1080/1920 tall, so filling height h takes a
        // scale of h*1920/1080/w. For w=480 and h=800 that comes to about 2.96.
        float scale = h * 1920 / 1080 / w;
        assertEquals(scale, wrapper.getScaleX(), 0.01f);
        // a drag stops at the picture's edge, and turning back moves the picture at once
        touch(viewer, 1000, w / 2, w / 2 + 2 * w, w / 2 + 2 * w - 100, w / 2 + 2 * w - 100);
        shadowOf(getMainLooper()).idle();
        // At scale s the picture overhangs each side by (s-1)*w/2, which is as far as a drag can
        // shift it. The 2w drag right reaches that cap, and the 100-pixel turn back comes off it
        // at once: 1.96*240-100 ≈ 370 for the sizes above.
        assertEquals((scale - 1) * w / 2 - 100, wrapper.getTranslationX(), 1f);
    }

    @Test
    public void shareAndSetAsStartAChooserWithAContentUri() throws Exception {
        // Position 0 is forest.png. Share opens a chooser around an ACTION_SEND whose EXTRA_STREAM
        // is served by the FileProvider.
        TouchActivityV2 viewer = view(search("nature"), 0);
        viewer.findViewById(R.id.imageActionShare).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertServes(send.getParcelableExtra(Intent.EXTRA_STREAM), "forest.png");

        // Set As also goes through a chooser, this time wrapping ACTION_ATTACH_DATA with the image
        // as its data URI.
        viewer.findViewById(R.id.imageActionSetAs).performClick();
        Intent setAs = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertServes(setAs.getData(), "forest.png");
    }

    @Test
    public void saveAsksForTheStoragePermissionThenWritesTheCopy() throws Exception {
        TouchActivityV2 viewer = view(search("nature"), 1);
        // Position 1 is ocean.png, expected in the public Pictures folder under its own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ocean.png");
        viewer.findViewById(R.id.imageActionSave).performClick();
        // Without the permission, the first click only shows a toast and asks for it; nothing is
        // written yet.
        assertEquals("Allow storage permission to save the file", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        assertEquals(8494, request.requestCode);
        assertFalse(copy.exists());

        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the result callback directly, with the same request
        // code 8494 the viewer asked with.
        viewer.onRequestPermissionsResult(8494, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        byte[] expected = Files.readAllBytes(new File("stubs/server/images/ocean.png").toPath());
        // The copy is written in the background, so the test waits until its length matches the
        // source.
        idleUntil(() -> copy.length() == expected.length);
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void inPickingModePickReturnsTheUriToTheCaller() throws Exception {
        // The picking flag is added to the search intent, yet the viewer hides Share and offers
        // Pick; position 2 is sunset.png.
        TouchActivityV2 viewer = view(search("nature").putExtra("isPickingContent", true), 2);
        assertEquals(View.GONE, viewer.findViewById(R.id.imageActionShare).getVisibility());
        viewer.findViewById(R.id.imageActionPick).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent picked = shadowOf(viewer).getResultIntent();
        assertServes(picked.getData(), "sunset.png");

        // Handing the viewer's result back to the results screen makes that screen finish too,
        // passing the same URI on to its own caller.
        shadowOf(results).receiveResult(viewerIntent, Activity.RESULT_OK, picked);
        assertTrue(results.isFinishing());
        assertEquals(picked.getData(), shadowOf(results).getResultIntent().getData());
    }

    @Test
    public void theHeartAddsAndRemovesTheFavourite() throws Exception {
        TouchActivityV2 viewer = view(search("nature"), 0);
        ImageView heart = viewer.findViewById(R.id.favoriteIcon);
        // A freshly viewed image is not a favourite, so the heart starts as the outline.
        assertEquals(R.drawable.ic_favorite_outline, iconOf(heart));
        heart.performClick();
        idleUntil(() -> iconOf(heart) == R.drawable.ic_favorite_filled);
        String copy;
        // Adding a favourite stores exactly one row, whose path points at a file copy of the
        // image.
        try (Cursor row = favourites()) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            copy = row.getString(0);
        }
        assertTrue(new File(copy).isFile());

        // A second tap removes both the row and that file.
        heart.performClick();
        idleUntil(() -> iconOf(heart) == R.drawable.ic_favorite_outline);
        try (Cursor rows = favourites()) {
            assertEquals(0, rows.getCount());
        }
        assertFalse(new File(copy).exists());
    }

    @Test
    public void aFavouriteUnheartedInTheViewerIsRemovedWhenTheViewerCloses() throws Exception {
        ImageInfo info = new ImageInfo(0, IMAGES + "cat.jpg", "https://pets.example.org/cats/brown", "cat.jpg", 640, 480, 1, null, null, null);
        // The favourite is stored on another thread before any screen exists; the returned
        // favoritePath names the copied file.
        File copy = new File(Executors.newSingleThreadExecutor().submit(() ->
                new FavoriteStore(context).addFavorite(new File("stubs/server/images/cat.jpg"), info)).get().favoritePath);
        // Built without a search keyword, the results screen lists the stored favourites, here
        // just the one.
        results = Robolectric.buildActivity(ThumbnailActivity.class, new Intent(context, ThumbnailActivity.class)).setup().get();
        RecyclerView grid = results.findViewById(R.id.thumbnailsGrid);
        idleUntil(() -> grid.getChildCount() == 1);
        TouchActivityV2 viewer = tapThumbnail(grid, 0);
        ImageView heart = viewer.findViewById(R.id.favoriteIcon);
        idleUntil(() -> heart.getVisibility() == View.VISIBLE);
        // the caption names the page the favourite was found on
        assertEquals("pets.example.org\n1 of 1", caption(viewer));
        assertEquals(R.drawable.ic_favorite_filled, iconOf(heart));
        heart.performClick();
        idleUntil(() -> iconOf(heart) == R.drawable.ic_favorite_outline);
        // Removal is checked only after the viewer finishes: the list empties, the row is gone and
        // the copy is deleted.
        viewerController.get().finish();
        idleUntil(() -> grid.getAdapter().getItemCount() == 0);
        try (Cursor rows = favourites()) {
            assertEquals(0, rows.getCount());
        }
        assertFalse(copy.exists());
    }

    @Test
    public void theSourcePageAndRelatedImagesOpenAndTheViewerLoadsMoreNearTheEnd() throws Exception {
        TouchActivityV2 viewer = view(search("nature OR art OR space OR animal OR quotes OR wishes"), 3);
        // After viewing position 3 of this broad query, the viewer fetches further results on its
        // own until its results list holds 13.
        idleUntil(() -> ReflectionHelpers.<List<?>>getField(viewer, "results").size() == 13);
        // Tapping the caption opens the image's source page through an ACTION_VIEW intent.
        viewer.findViewById(R.id.imageShortTitle).performClick();
        Intent page = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.example.org/gallery/mountain", page.getDataString());
        // The related-images trigger starts an activity for result with request code 8, passing
        // the image's gid and grid values and the related flag.
        viewer.findViewById(R.id.relatedImagesTrigger).performClick();
        ShadowActivity.IntentForResult related = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(8, related.requestCode);
        assertEquals("i04", related.intent.getStringExtra("EXTRA_INTENT_GID"));
        assertEquals("r04", related.intent.getStringExtra("EXTRA_INTENT_GRID"));
        assertTrue(related.intent.getBooleanExtra("EXTRA_IS_RELATED_IMAGES", false));
        // the related hits share keywords with the mountain: forest, sunset, ocean, night sky, abstract
        TouchActivityV2 relatedViewer = tapThumbnail(showResults(related.intent), 3);
        // The related intent is used as the results screen's own intent, and position 3 of its
        // hits is a 1080x2340 image.
        assertTrue(caption(relatedViewer).startsWith("photos.example.com\n1080x2340"));
    }

    @Test
    public void anImageThatFailsShowsItsToastAndRetryLoadsItAgain() throws Exception {
        RecyclerView grid = showResults(search("nature"));
        DiskImageCache cache = ReflectionHelpers.getStaticField(UrlImageRequest.class, "cache");
        // The results screen may already have cached mountain.png; deleting that file forces the
        // viewer to download it, so the 404 is what it meets.
        if (cache.findEntry(IMAGES + "mountain.png") != null)
            new File(cache.findEntry(IMAGES + "mountain.png").getPath()).delete();
        server.failWith(404);
        TouchActivityV2 viewer = tapThumbnail(grid, 3);
        idleUntil(() -> ShadowToast.showedToast("This image is not available"));
        // After the failed load the heart is INVISIBLE rather than GONE, so it keeps its place in
        // the layout.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.favoriteIcon).getVisibility());

        server.failWith(0);
        // With failWith(0) set, Retry loads the same image again; this time the heart appears and
        // the caption reports 3.0 KB.
        viewer.findViewById(R.id.retryImageLoad).performClick();
        idleUntil(() -> viewer.findViewById(R.id.favoriteIcon).getVisibility() == View.VISIBLE);
        assertTrue(caption(viewer).endsWith(" - 3.0 KB"));
    }

    @Test
    public void theBannerStaysHiddenWhileTheNoAdsWindowRunsAndLoadsOutsideIt() throws Exception {
        // A no-ads window that starts now and lasts 3600 s covers the whole test, so the banner
        // stays GONE even after 3 s of looper time.
        AdFreeSettings.noAdsMinDateSec = System.currentTimeMillis() / 1000;
        AdFreeSettings.noAdsIntervalSec = 3600;
        AdFreeSettings.updateNoAdsWindow(context);
        AdView.supply();
        TouchActivityV2 viewer = tapThumbnail(showResults(search("nature")), 0);
        View banner = viewer.findViewById(R.id.adBannerView);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, banner.getVisibility());

        // An interval of 0 closes the window, but the banner only loads after the viewer is paused
        // and resumed.
        AdFreeSettings.noAdsIntervalSec = 0;
        AdFreeSettings.updateNoAdsWindow(context);
        viewerController.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A purchase that the store holds when the app starts hides it, the remove-ads screen unvisited.
        BillingClient.setPurchases(new Purchase(AdFreeSettings.adFreeProduct.productId, 1, "t1", true));
        try {
            // AppStart.rerun replays app start so the held purchase is picked up; the finally
            // block empties the store's purchases again for later tests.
            AppStart.rerun();
            viewerController.pause().resume();
            assertEquals(View.GONE, banner.getVisibility());
        } finally {
            BillingClient.setPurchases();
        }
    }
}
