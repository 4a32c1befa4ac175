/*
 * Tests how TypefaceCompat builds and caches typefaces from a resource font file, from font infos
 * that point at files, from resource families and from provider families. Results are cached by
 * resources, id and style. Family loads also report through the callback, which appends each
 * typeface or failure reason to results in order; tests idle the main looper before reading that
 * list.
 */
package font;

import static androidx.core.provider.FontsContractCompat.FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import provider.FontFamilyLoader;
import res.FontCallbacks;
import res.FontFamilyEntry;
import resource.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatTest {
    private static final int ID = ResourceIds.fontResource;
    private static final String PATH = "res/font/dejavu_sans_mono.ttf";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();
    private final List<Object> results = new ArrayList<>();
    private final FontCallbacks.Callback callback = new FontCallbacks.Callback() {
        @Override
        public void onTypefaceLoaded(Typeface typeface) {
            results.add(typeface);
        }

        @Override
        public void onFailure(int reason) {
            results.add(reason);
        }
    };

    @Test
    public void fontFileIsCachedUnderItsIdAndStyle() {
        Typeface typeface = TypefaceCompat.createFromResourcesFontFile(context, res, ID, PATH,
                Typeface.NORMAL);
        assertNotNull(typeface);
        // The cache key includes the style, so the same id asked for in BOLD finds nothing.
        assertSame(typeface, TypefaceCompat.getCachedTypeface(res, ID, Typeface.NORMAL));
        assertNull(TypefaceCompat.getCachedTypeface(res, ID, Typeface.BOLD));
    }

    @Test
    public void fontInfosGiveATypefaceAndAMissingFileNone() {
        Uri font = Uri.fromFile(new File("src/main/res/font/dejavu_sans_mono.ttf"));
        // A FontInfo whose URI points at a readable file gives a typeface, while one pointing at a
        // missing file gives null rather than throwing.
        assertNotNull(TypefaceCompat.createFromFontInfo(context, null,
                new FontFamilyLoader.FontInfo[] {new FontFamilyLoader.FontInfo(font, 0, 400, false, 0)}, Typeface.NORMAL));
        assertNull(TypefaceCompat.createFromFontInfo(context, null, new FontFamilyLoader.FontInfo[] {
                new FontFamilyLoader.FontInfo(Uri.fromFile(new File("absent.ttf")), 0, 400, false, 0)}, Typeface.NORMAL));
    }

    @Test
    public void resourceFamilyReportsToCallback() {
        FontFamilyEntry.ResourceEntry family = new FontFamilyEntry.ResourceEntry(
                new FontFamilyEntry.FontFile(PATH, 400, false, ID));
        Typeface typeface = TypefaceCompat.createFromResourcesFamily(context, family, res, ID,
                Typeface.ITALIC, callback, null, false);
        // A family with no font files returns null and reports the reason -3 to the callback.
        assertNull(TypefaceCompat.createFromResourcesFamily(context,
                new FontFamilyEntry.ResourceEntry(), res, ID, Typeface.BOLD, callback, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        // Callbacks arrive in call order: the loaded typeface first, then the failure.
        assertEquals(List.of(typeface, -3), results);
        assertSame(typeface, TypefaceCompat.getCachedTypeface(res, ID, Typeface.ITALIC));
    }

    @Test
    public void providerFamilyTakesSystemFamilyElseFetches() {
        FontRequest request = new FontRequest("absent", "absent", "x", List.of());
        Typeface serif = TypefaceCompat.createFromResourcesFamily(context,
                new FontFamilyEntry.ProviderEntry(request, 0, 500, "serif"), res, ID,
                Typeface.BOLD_ITALIC, callback, null, true);
        // A provider entry that names a system family returns that family in its normal style,
        // even though BOLD_ITALIC was asked for.
        assertEquals(Typeface.create("serif", Typeface.NORMAL), serif);
        // Without a system family the request is fetched. No provider answers the "absent"
        // authority, so null comes back and the callback reports FAIL_REASON_PROVIDER_NOT_FOUND
        // after the serif result.
        assertNull(TypefaceCompat.createFromResourcesFamily(context,
                new FontFamilyEntry.ProviderEntry(request, 0, 500, null), res, ID,
                Typeface.BOLD_ITALIC, callback, null, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(serif, FAIL_REASON_PROVIDER_NOT_FOUND), results);
    }
}
