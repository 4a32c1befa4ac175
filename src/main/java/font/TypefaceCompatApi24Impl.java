/*
 * Builds a typeface from every font a provider returns by mapping each file read-only into memory
 * and adding it to one platform FontFamily. The reflective handles are resolved once, in the
 * static block, and isSupported() tells callers whether they exist. Any failure, from opening a
 * file to a rejected font, yields null instead of a partial family.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import provider.FontFamilyLoader;

/**
 * API 24: all fonts a provider serves are mapped into memory and joined into one family through
 * the platform's FontFamily (not public API, reached by reflection), so each style gets its real
 * font instead of a synthetic one.
 */
class TypefaceCompatApi24Impl extends TypefaceCompatApi21Impl {
    /**
     * All four handles are either set together or null together, because the catch below clears
     * every one of them.
     */
    private static final Class<?> FONT_FAMILY;
    private static final Constructor<?> NEW_FONT_FAMILY;
    private static final Method ADD_FONT_WEIGHT_STYLE;
    private static final Method CREATE_FROM_FAMILIES_WITH_DEFAULT;

    static {
        Class<?> family;
        Constructor<?> constructor;
        Method addFont;
        Method createFromFamilies;
        try {
            family = Class.forName("android.graphics.FontFamily");
            constructor = family.getConstructor();
            addFont = family.getMethod("addFontWeightStyle",
                    ByteBuffer.class, int.class, List.class, int.class, boolean.class);
            // The parameter type is an array of a class unknown at compile time, so a one-element
            // array is created only to get its class. setAccessible is needed because the method
            // is looked up among declared, not public, members.
            createFromFamilies = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault",
                    Array.newInstance(family, 1).getClass());
            createFromFamilies.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            family = null;
            constructor = null;
            addFont = null;
            createFromFamilies = null;
        }
        FONT_FAMILY = family;
        NEW_FONT_FAMILY = constructor;
        ADD_FONT_WEIGHT_STYLE = addFont;
        CREATE_FROM_FAMILIES_WITH_DEFAULT = createFromFamilies;
    }

    /** Whether this platform has the FontFamily methods this level needs. */
    public static boolean isSupported() {
        // Checking one handle is enough, since the static block leaves either all four set or all
        // null.
        return ADD_FONT_WEIGHT_STYLE != null;
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontFamilyLoader.FontInfo[] fonts, int style) {
        try {
            // A single family collects every font, so bold and italic files stay distinct members
            // instead of one file being restyled.
            Object family = NEW_FONT_FAMILY.newInstance();
            for (FontFamilyLoader.FontInfo font : fonts) {
                // A null descriptor fails on getFileDescriptor with a RuntimeException, which the
                // outer catch turns into null.
                try (ParcelFileDescriptor pfd = context.getContentResolver()
                        .openFileDescriptor(font.getUri(), "r", cancellationSignal);
                     FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                    FileChannel channel = in.getChannel();
                    // The whole file is mapped, and the mapping stays valid after the stream and
                    // descriptor close at the end of this block.
                    ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                    // Passing null leaves out the axes list. A false return rejects the whole
                    // typeface rather than skipping the one font.
                    if (!(Boolean) ADD_FONT_WEIGHT_STYLE.invoke(family, buffer,
                            font.getTtcIndex(), null, font.getWeight(), font.isItalic())) {
                        return null;
                    }
                }
            }
            // createFromFamiliesWithDefault takes an array of families, so the single family is
            // wrapped in a one-element array.
            Object families = Array.newInstance(FONT_FAMILY, 1);
            Array.set(families, 0, family);
            return applyStyle(
                    (Typeface) CREATE_FROM_FAMILIES_WITH_DEFAULT.invoke(null, families), style);
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
