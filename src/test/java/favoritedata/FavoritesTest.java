/*
 * Exercises the favourites store. It covers the Room database behind it; the DAO's de-duplicating
 * add, lookup and delete; its observable list of favourites with their image rows; and
 * FavoriteDataSource reporting favourites to a listener. DAO calls run on a single worker thread,
 * with the test blocking on each future, while LiveData results arrive on the main looper, which
 * idleUntil drains. The holder's static database is closed and cleared before and after every
 * test.
 */
package favoritedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.room.Room;

import app.core.ImageDatabaseHolder;

import com.evterel.imagesearch.database.OtarImageDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import favorites.FavoriteStore;
import results.RemoteResult;
import model.ResultItem;
import search.FavoriteDataSource;
import search.ResultsListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** The holder's database outlives Robolectric's application: open it anew for each test. */
    @Before
    @After
    public void resetHolder() throws Exception {
        // Reflection reaches the holder's private static, so any open database is closed before
        // the reference is dropped.
        Field field = ImageDatabaseHolder.class.getDeclaredField("database");
        field.setAccessible(true);
        OtarImageDatabase old = (OtarImageDatabase) field.get(null);
        if (old != null)
            old.close();
        field.set(null, null);
    }

    /** Room refuses the main thread, which Robolectric's test thread is. */
    private <T> T onWorker(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Allows up to 1000 rounds of 10 ms, about 10 s, before the assert fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static ImageInfo image(String url) {
        // Every field except the URL is fixed, so two calls with the same URL describe the same
        // image row, which the duplicate and lookup checks rely on.
        return new ImageInfo(0, url, "https://site.example/page", "cat.png", 640, 480, 1700000000L, "e1", "gid1", "grid1");
    }

    private OtarImageDatabase open() {
        // Because the file name is fixed, a second open reaches the rows written through the
        // first.
        return Room.databaseBuilder(context, OtarImageDatabase.class, "test.db").build();
    }

    private static long count(OtarImageDatabase db, String table) {
        // The table name is concatenated into the SQL, so only the test's own table names are
        // passed here.
        try (android.database.Cursor c = db.query("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void databaseOpenedTwicePassesSchemaCheckAndKeepsRows() throws Exception {
        OtarImageDatabase db = open();
        // Room checks the schema when the database opens; reopening the same file after a write
        // must pass that check and still find the row.
        onWorker(() -> db.getFavoriteDao().addFavorite(image("https://img.example/a.png"), "/f/a"));
        db.close();
        OtarImageDatabase again = open();
        FavoriteDetails found = onWorker(() -> again.getFavoriteDao().getByImage(image("https://img.example/a.png")));
        assertEquals("/f/a", found.favoritePath);
        again.close();
    }

    @Test
    public void addFindAndDeleteFavorites() throws Exception {
        OtarImageDatabase db = open();
        FavoriteDetailsDao dao = db.getFavoriteDao();
        FavoriteDetails first = onWorker(() -> dao.addFavorite(image("https://img.example/b.png"), "/f/b1"));
        // The same image again: the unique image_info_id makes the insert fail and the stored
        // favorite comes back, in a transaction that must not be lost.
        FavoriteDetails second = onWorker(() -> dao.addFavorite(image("https://img.example/b.png"), "/f/b2"));
        // The repeated add returns the first favourite's id and path rather than "/f/b2", and
        // neither table grows.
        assertEquals(first.favoriteId, second.favoriteId);
        assertEquals("/f/b1", second.favoritePath);
        assertEquals(1, (long) onWorker(() -> count(db, "ImageInfo")));
        assertEquals(1, (long) onWorker(() -> count(db, "FavoriteDetails")));
        // Another modified date is another image row.
        ImageInfo newer = image("https://img.example/b.png");
        // Only the modified date differs, yet the lookup misses, so the lookup matches on that
        // date as well as the URL.
        newer.modifiedDate++;
        assertNull(onWorker(() -> dao.getByImage(newer)));

        FavoriteDetails found = onWorker(() -> dao.getByImage(image("https://img.example/b.png")));
        assertEquals(first.imageInfoId, found.imageInfoId);
        // Once the favourite is deleted, the same lookup returns null.
        onWorker(() -> { dao.delete(found); return null; });
        assertNull(onWorker(() -> dao.getByImage(image("https://img.example/b.png"))));
        db.close();
    }

    @Test
    public void observeAllLoadsImagesOfMoreThan999Favorites() throws Exception {
        OtarImageDatabase db = open();
        onWorker(() -> { db.runInTransaction(() -> {
            // The 1001 favourites are written in one transaction; 1001 is past 999, SQLite's
            // long-standing default limit on bound parameters per statement.
            for (int i = 0; i < 1001; i++)
                db.getFavoriteDao().addFavorite(image("https://img.example/" + i), "/f/" + i);
        }); return null; });
        List<List<FavoriteWithImages>> seen = new ArrayList<>();
        db.getFavoriteDao().observeAll().observeForever(seen::add);
        // observeAll's LiveData delivers on the main looper, so the list is only collected after
        // idling.
        idleUntil(() -> !seen.isEmpty());
        List<FavoriteWithImages> all = seen.get(0);
        assertEquals(1001, all.size());
        for (FavoriteWithImages f : all) {
            assertEquals(1, f.images.size());
            assertEquals(f.favorite.imageInfoId, f.images.get(0).imageId);
            assertEquals("/f/" + f.images.get(0).originalUrl.substring(20), f.favorite.favoritePath);
        }
        db.close();
    }

    @Test
    public void favoriteDataSourceFollowsAddedFavorites() throws Exception {
        // An owner that is already RESUMED makes LiveData observers registered with it active at
        // once.
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry registry = new LifecycleRegistry(this);
            { registry.setCurrentState(Lifecycle.State.RESUMED); }
            @Override public Lifecycle getLifecycle() { return registry; }
        };
        List<ResultItem> items = new ArrayList<>();
        // Each report replaces the list, and a failed report leaves it empty.
        ResultsListener listener = (success, finished, list) -> {
            items.clear();
            if (success) items.addAll(list);
        };
        FavoriteDataSource source = new FavoriteDataSource(owner, context, listener);
        // The first load returns true, and a repeated load returns false.
        assertTrue(source.load());
        assertFalse(source.load());

        File picture = new File(context.getCacheDir(), "picture");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // The favourite is added through FavoriteStore rather than through the source, so the
        // source must pick up the change from the database by itself.
        FavoriteDetails added = onWorker(() -> new FavoriteStore(context).addFavorite(picture, image("https://img.example/c.png")));
        idleUntil(() -> items.size() == 1);
        // The item maps the stored fields. url is the page URL; name, width and height carry over;
        // id is favoritePath; key is imageInfoId; imageId and relatedId are the gid and grid
        // values.
        RemoteResult item = (RemoteResult) items.get(0);
        assertEquals("https://site.example/page", item.url);
        assertEquals("cat.png", item.getName());
        assertEquals(640, item.size.width);
        assertEquals(480, item.size.height);
        assertEquals(added.favoritePath, item.getId());
        assertEquals(added.imageInfoId, item.key);
        assertEquals("gid1", item.imageId);
        assertEquals("grid1", item.relatedId);
    }
}
