/*
 * Loads a single provider font straight from its file descriptor through Typeface.Builder, without
 * a temporary copy, and loads a resource font through Resources.getFont. Both paths pass their
 * result through applyStyle, and any read or lookup failure yields null.
 */
package font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import provider.FontFamilyLoader;

/**
 * API 26: font resources are loaded by Resources.getFont, a provider's font through
 * Typeface.Builder with its own weight and slant.
 */
class TypefaceCompatApi26Impl extends TypefaceCompatApi24Impl {

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontFamilyLoader.FontInfo[] fonts, int style) {
        // An empty array is rejected here because findBestInfo would return null for it.
        if (fonts.length < 1) {
            return null;
        }
        // Only the best match is loaded, unlike the API 24 parent, which joins every font into one
        // family.
        FontFamilyLoader.FontInfo font = findBestInfo(fonts, style);
        try (ParcelFileDescriptor pfd = context.getContentResolver()
                .openFileDescriptor(font.getUri(), "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            return applyStyle(new Typeface.Builder(pfd.getFileDescriptor())
                    .setTtcIndex(font.getTtcIndex())
                    .setWeight(font.getWeight())
                    .setItalic(font.isItalic())
                    .build(), style);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id,
            String path, int style) {
        try {
            // The path argument is unused here. An id with no font behind it throws
            // NotFoundException, which becomes null.
            return applyStyle(resources.getFont(id), style);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
