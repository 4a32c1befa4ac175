package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import provider.FontFamilyLoader;

/**
 * API 21: a provider's font is opened as a file descriptor (the fetch can be cancelled) and read in
 * place through its path when this process may read it, else copied.
 */
class TypefaceCompatApi21Impl extends TypefaceCompatBaseImpl {

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontFamilyLoader.FontInfo[] fonts, int style) {
        // An empty array gives null here rather than a null font from findBestInfo.
        if (fonts.length < 1) {
            return null;
        }
        FontFamilyLoader.FontInfo font = findBestInfo(fonts, style);
        try (ParcelFileDescriptor pfd = context.getContentResolver()
                .openFileDescriptor(font.getUri(), "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            // Reading the descriptor's link gives the path it was opened on. A readable path is
            // loaded in place, with no copy.
            File file = new File(Os.readlink("/proc/self/fd/" + pfd.getFd()));
            if (file.canRead()) {
                return applyStyle(Typeface.createFromFile(file), style);
            }
            // When the path is not readable, the bytes are copied through createFromStream into a
            // cache file.
            try (InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                return createFromStream(context, in, style);
            }
        } catch (IOException | ErrnoException | RuntimeException e) {
            return null;
        }
    }
}
