/*
 * Base typeface creation: one file is picked by findBest, its bytes are copied to a temporary file
 * in the cache directory, and the typeface is loaded from that file and passed through applyStyle.
 * Subclasses override the create methods and applyStyle, but reuse findBest, findBestInfo and
 * createFromStream. createFromResources also records which resource family each typeface came
 * from, so findResourceEntry can map it back later.
 */
package font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import provider.FontFamilyLoader;
import res.FontFamilyEntry;

/**
 * Typefaces before API 21: a font is copied into a cache file and loaded from there, the style is
 * applied by the platform's synthetic bold and italic.
 */
class TypefaceCompatBaseImpl {

    /** The resource family each typeface of createFromResources came from. */
    private final Map<Typeface, FontFamilyEntry.ResourceEntry> families =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Opens the chosen font as a content stream, and an IOException from opening or copying it
     * yields null.
     */
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontFamilyLoader.FontInfo[] fonts, int style) {
        if (fonts.length < 1) {
            return null;
        }
        FontFamilyLoader.FontInfo font = findBestInfo(fonts, style);
        try (InputStream in = context.getContentResolver().openInputStream(font.getUri())) {
            return createFromStream(context, in, style);
        } catch (IOException e) {
            return null;
        }
    }

    /** Takes the family's file that best matches the style. */
    public Typeface createFromResources(Context context, FontFamilyEntry.ResourceEntry entry,
            Resources resources, int style) {
        // With no file in the entry, findBest returns null and no typeface is made.
        FontFamilyEntry.FontFile file = findBest(entry.getEntries(), style,
                FontFamilyEntry.FontFile::getWeight, FontFamilyEntry.FontFile::isItalic);
        if (file == null) {
            return null;
        }
        // The file's typeface is made through TypefaceCompat's createFromResourcesFontFile, not
        // directly through this instance's method.
        Typeface typeface = TypefaceCompat.createFromResourcesFontFile(context, resources,
                file.getResourceId(), file.getFileName(), style);
        if (typeface != null) {
            // Typefaces are weak keys, so an entry disappears once its typeface is no longer
            // referenced. The synchronized wrapper lets several threads record and look up
            // entries.
            families.put(typeface, entry);
        }
        return typeface;
    }

    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id,
            String path, int style) {
        try (InputStream in = resources.openRawResource(id)) {
            return createFromStream(context, in, style);
        } catch (IOException | Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Null for a null typeface, for one not made by createFromResources, and for one whose entry
     * is gone.
     */
    FontFamilyEntry.ResourceEntry findResourceEntry(Typeface typeface) {
        return typeface == null ? null : families.get(typeface);
    }

    protected Typeface createFromStream(Context context, InputStream in, int style)
            throws IOException {
        // createTempFile gives each call its own file name, so concurrent loads never write into
        // the same file.
        File file = File.createTempFile("font", ".ttf", context.getCacheDir());
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return applyStyle(Typeface.createFromFile(file), style);
        } catch (RuntimeException e) {
            // createFromFile throws when the file is no font
            return null;
        } finally {
            // The temporary copy is deleted on every path, including when copying throws
            // IOException, which still reaches the caller.
            file.delete();
        }
    }

    /**
     * A null typeface passes through as null. Here the style is applied by Typeface.create.
     */
    protected Typeface applyStyle(Typeface typeface, int style) {
        return typeface == null ? null : Typeface.create(typeface, style);
    }

    protected static FontFamilyLoader.FontInfo findBestInfo(FontFamilyLoader.FontInfo[] fonts,
            int style) {
        return findBest(fonts, style, FontFamilyLoader.FontInfo::getWeight,
                FontFamilyLoader.FontInfo::isItalic);
    }

    /** The font whose weight is nearest to the style's (400 or 700), then whose slant matches. */
    protected static <T> T findBest(T[] fonts, int style, ToIntFunction<T> weight,
            Predicate<T> italic) {
        // Worked example for style BOLD, so weight 700 and upright: 300 upright scores 800, 700
        // italic scores 1, and 400 italic scores 601, so 700 italic wins.
        int wantedWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        boolean wantedItalic = (style & Typeface.ITALIC) != 0;
        T best = null;
        int bestScore = Integer.MAX_VALUE;
        for (T font : fonts) {
            // Doubling the weight gap makes any gap of 1 or more outweigh the slant penalty of 1,
            // so slant only breaks ties between equal weights.
            int score = Math.abs(weight.applyAsInt(font) - wantedWeight) * 2
                    + (italic.test(font) == wantedItalic ? 0 : 1);
            // The strict comparison keeps the earliest of fonts with equal scores, and an empty
            // array leaves best as null.
            if (score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }
}
