/*
 * Runs the image loader under Robolectric against a stub server and checks what views, progress
 * bars, callbacks and caches hold after each load. Each test adds its views to a frame set as the
 * activity's content and starts a request with request(...).into(imageView, gifView). It then
 * pumps the main looper until every callback has recorded a state. ImageDispatcher.runningByTarget
 * maps a view to its download task, and tests read it to prove that loads join or cancel. A shadow
 * decodes Movie streams by reading the GIF header's size.
 */
package app.imageloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.evterel.imageloader.view.GifView;

import imageloader.ImageViews;
import loader.ImageLoader;
import model.CacheType;
import model.ImageCallback;
import model.LoadResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import testsupport.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageLoaderTest.GifMovieShadow.class)
public class ImageLoaderTest {
    /**
     * Base URL of the full-size images; tests append a file name whose length they compare with
     * the file under stubs/server/images.
     */
    private static final String IMAGES = "https://functions.example/images/";
    @Rule public final StubServerRule server = new StubServerRule();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private FrameLayout root;
    private ImageLoader loader;

    /** Robolectric has no GIF decoder for Movie: this one reads the GIF header's size. */
    @Implements(Movie.class)
    public static class GifMovieShadow {
        /**
         * Filled from the header by decodeStream and returned by width() and height().
         */
        private int width, height;

        @Implementation
        protected static Movie decodeStream(InputStream in) throws Exception {
            // A GIF starts with the GIF8 signature, and bytes 6–9 hold the width and height as
            // little-endian 16-bit values; for example, bytes 0x40 and 0x01 give 64 | 1 << 8 =
            // 320. A stream shorter than ten bytes or with another signature gives null.
            byte[] h = in.readNBytes(10);
            if (h.length < 10 || !new String(h, 0, 4, "US-ASCII").equals("GIF8")) return null;
            // Built by reflection through the constructor that takes a long; Shadow.extract then
            // returns this class's instance attached to it, which holds the size.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            GifMovieShadow shadow = Shadow.extract(movie);
            shadow.width = (h[6] & 0xff) | (h[7] & 0xff) << 8;
            shadow.height = (h[8] & 0xff) | (h[9] & 0xff) << 8;
            return movie;
        }

        @Implementation
        protected int width() { return width; }

        @Implementation
        protected int height() { return height; }
    }

    static class Callback implements ImageCallback {
        /**
         * Synchronized because load states may be added from a loader thread while await reads the
         * list on the test thread.
         */
        final List<LoadResult> states = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onLoadStateChanged(LoadResult result) { states.add(result); }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        loader = new ImageLoader(activity);
        // downloads that other test classes left in the shared disk cache would answer without the server
        ReflectionHelpers.setStaticField(UrlImageRequest.class, "cache", null);
    }

    private <V extends View> V add(V view) {
        root.addView(view);
        return view;
    }

    /**
     * null as the second target means no GIF view.
     */
    private Callback load(String id, CacheType type, ImageView view) {
        Callback cb = new Callback();
        loader.request(id, type).setCallback(cb).into(view, null);
        return cb;
    }

    private static void await(Callback... callbacks) throws InterruptedException {
        // Polls up to 500 times with a 20 ms sleep, about ten seconds, and idles the main looper
        // each time because callbacks and view updates are posted there. It stops once every
        // callback has a state and idles once more so work posted last still runs. It does not
        // fail on timeout; the assertions after it do.
        for (int i = 0; i < 500 && Arrays.stream(callbacks).anyMatch(c -> c.states.isEmpty()); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static Bitmap shown(ImageView view) {
        // Fails with an exception when the view holds no bitmap drawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void urlLoadShowsBitmapAndHidesProgress() throws Exception {
        ImageView view = add(new ImageView(activity));
        ContentLoadingProgressBar bar = add(new ContentLoadingProgressBar(activity));
        Callback cb = new Callback();
        ImageRequestBuilder builder = loader.request(IMAGES + "forest.png", CacheType.ORIG_TEMP)
                .thumbnail("https://functions.example/thumbs/forest.png").setProgressBar(bar).setCallback(cb);
        builder.into(view, null);
        // Read straight after into, while the download is still registered for this view.
        DownloadTask task = ImageDispatcher.runningByTarget.get(view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        await(cb);
        // the pool that ran the thumbnail ends with the download
        assertTrue(task.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of(LoadResult.SUCCESS), cb.states);
        assertNotNull(shown(view));
        assertEquals(View.GONE, bar.getVisibility());
        // The bar's max is the download's total byte count, so it equals the stub file's length,
        // and the final progress reaches that max.
        assertEquals(new File("stubs/server/images/forest.png").length(), bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("image/png", builder.getCachedData().mimeType);
        assertEquals(new File("stubs/server/images/forest.png").length(), builder.getCachedData().getSize());
    }

    @Test
    public void secondViewJoinsRunningDownload() throws Exception {
        ImageView first = add(new ImageView(activity)), second = add(new ImageView(activity));
        Callback a = load(IMAGES + "ocean.png", CacheType.ORIG_TEMP, first);
        Callback b = load(IMAGES + "ocean.png", CacheType.ORIG_TEMP, second);
        // Same source and cache type for a second view joins the running task instead of starting
        // another.
        assertSame(ImageDispatcher.runningByTarget.get(first), ImageDispatcher.runningByTarget.get(second));
        await(a, b);
        assertEquals(List.of(LoadResult.SUCCESS), a.states);
        assertEquals(List.of(LoadResult.SUCCESS), b.states);
        // Both views end up with the same Bitmap object, not two decodes.
        assertSame(shown(first), shown(second));
    }

    @Test
    public void errorsMapToLoadResults() throws Exception {
        Callback missing = load(IMAGES + "missing.png", CacheType.ORIG_TEMP, add(new ImageView(activity)));
        Callback noHost = load("https://no-such-host.invalid/a.png", CacheType.ORIG_TEMP, add(new ImageView(activity)));
        await(missing, noHost);
        // Each failure reports exactly one state: a missing file gives FILE_NOT_FOUND and an
        // unresolvable host gives DNS_FAILED.
        assertEquals(List.of(LoadResult.FILE_NOT_FOUND), missing.states);
        assertEquals(List.of(LoadResult.DNS_FAILED), noHost.states);
        // Set only after the first two loads have finished so it cannot change their results; a
        // 500 maps to GENERIC_HTTP_FAILURE.
        server.failWith(500);
        Callback serverError = load(IMAGES + "sunset.png", CacheType.ORIG_TEMP, add(new ImageView(activity)));
        await(serverError);
        assertEquals(List.of(LoadResult.GENERIC_HTTP_FAILURE), serverError.states);
    }

    @Test
    public void memoryCacheHitAndThumbnailPlaceholderShowAtOnce() throws Exception {
        String thumb = "https://functions.example/thumbs/mountain.png";
        ImageView first = add(new ImageView(activity));
        // Loading the thumbnail once puts its bitmap in the memory cache.
        await(load(thumb, CacheType.THUMB_TEMP, first));
        ImageView again = add(new ImageView(activity));
        Callback hit = load(thumb, CacheType.THUMB_TEMP, again);
        // No await here: a memory-cache hit reports SUCCESS and sets the bitmap during into
        // itself.
        assertEquals(List.of(LoadResult.SUCCESS), hit.states);
        assertSame(shown(first), shown(again));
        Callback noView = new Callback();
        // With only a GIF view and no image view, a cached hit still reports SUCCESS at once.
        loader.request(thumb, CacheType.THUMB_TEMP).setCallback(noView).into(null, add(new GifView(activity)));
        assertEquals(List.of(LoadResult.SUCCESS), noView.states);

        ImageView full = add(new ImageView(activity));
        Callback cb = new Callback();
        loader.request(IMAGES + "mountain.png", CacheType.ORIG_TEMP).thumbnail(thumb).setCallback(cb).into(full, null);
        // Before any download, the full-size view already shows the cached thumbnail bitmap as a
        // placeholder. After the download it shows a different bitmap.
        assertSame(shown(first), shown(full));
        await(cb);
        assertEquals(List.of(LoadResult.SUCCESS), cb.states);
        assertNotSame(shown(first), shown(full));
    }

    @Test
    public void localFileDecodes() throws Exception {
        File file = tmp.newFile("local.png");
        // A real 30x20 PNG is written; a local path as id is decoded from the file, and the width
        // of 30 shows it was not scaled down.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        ImageView view = add(new ImageView(activity));
        Callback cb = load(file.getPath(), CacheType.ORIG_TEMP, view);
        await(cb);
        assertEquals(List.of(LoadResult.SUCCESS), cb.states);
        assertEquals(30, shown(view).getWidth());
    }

    @Test
    public void gifPlaysInGifView() throws Exception {
        ImageView view = add(new ImageView(activity));
        GifView gifView = add(new GifView(activity));
        Callback cb = new Callback();
        // Given both views, a GIF shows in the GIF view, which becomes visible while the image
        // view is hidden. The width of 320 comes from the shadow's header read.
        loader.request(IMAGES + "birthday.gif", CacheType.ORIG_TEMP).setCallback(cb).into(view, gifView);
        await(cb);
        assertEquals(List.of(LoadResult.SUCCESS), cb.states);
        assertEquals(View.VISIBLE, gifView.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(320, gifView.getMovieWidth());
    }

    @Test
    public void viewAskingAnotherSourceCancelsOldRequest() throws Exception {
        ImageView view = add(new ImageView(activity));
        Callback old = load(IMAGES + "night-sky.png", CacheType.ORIG_TEMP, view);
        DownloadTask oldTask = ImageDispatcher.runningByTarget.get(view);
        Callback next = load(IMAGES + "abstract.png", CacheType.ORIG_TEMP, view);
        // Asking the same view for another source cancels the task it was running.
        assertTrue(oldTask.isCancelled());
        // straight back to the first: its cancelled download is not joined, a fresh one shows it
        Callback back = load(IMAGES + "night-sky.png", CacheType.ORIG_TEMP, view);
        // The cancelled task is not reused for the same source.
        assertNotSame(oldTask, ImageDispatcher.runningByTarget.get(view));
        await(back);
        // Cancelled and superseded requests record no state at all, not even CANCELLED.
        assertEquals(List.of(), old.states);
        assertEquals(List.of(), next.states);
        assertEquals(List.of(LoadResult.SUCCESS), back.states);
        // The shown bitmap is the one a fresh request for the same source and cache type finds in
        // the cache, so the fresh download was cached under that key.
        assertSame(RequestFactory.create(activity, IMAGES + "night-sky.png", CacheType.ORIG_TEMP).getCachedBitmap().bitmap, shown(view));
    }

    @Test
    public void sampleSizeIsPowerOfTwoForLongSides() {
        // The expected values fix the rule by example. A 4000x3000 or 3000x4000 source for a
        // 1080x1920 target samples by 2 in either orientation. A 2000x2000 source for 100x100
        // samples by 4. An 800x600 source smaller than the target is not subsampled.
        assertEquals(2, ImageViews.calculateSampleSize(4000, 3000, 1080, 1920));
        assertEquals(2, ImageViews.calculateSampleSize(3000, 4000, 1080, 1920));
        assertEquals(4, ImageViews.calculateSampleSize(2000, 2000, 100, 100));
        assertEquals(1, ImageViews.calculateSampleSize(800, 600, 1080, 1920));
    }
}
