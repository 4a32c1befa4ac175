package font;

import static androidx.core.provider.FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.collection.LruCache;

import provider.FontFamilyLoader;
import res.FontCallbacks;
import res.FontFamilyEntry;

/**
 * Helper for accessing features in {@link Typeface}.
 */
@SuppressLint("NewApi")
public class TypefaceCompat {

    private static final TypefaceCompatBaseImpl IMPL;
    static {
        // Checked newest first, so each device gets the most specific implementation its API level
        // supports; the API 24 path also needs isSupported() to pass, else it falls through to the
        // API 21 one.
        if (Build.VERSION.SDK_INT >= 29) {
            IMPL = new TypefaceCompatApi29Impl();
        } else if (Build.VERSION.SDK_INT >= 28) {
            IMPL = new TypefaceCompatApi28Impl();
        } else if (Build.VERSION.SDK_INT >= 26) {
            IMPL = new TypefaceCompatApi26Impl();
        } else if (Build.VERSION.SDK_INT >= 24
                   && TypefaceCompatApi24Impl.isSupported()) {
            IMPL = new TypefaceCompatApi24Impl();
        } else if (Build.VERSION.SDK_INT >= 21) {
            IMPL = new TypefaceCompatApi21Impl();
        } else {
            IMPL = new TypefaceCompatBaseImpl();
        }
    }
    /**
     * Shared by every resource load, keyed by createResourceKey, with 16 passed to its
     * constructor.
     */
    private static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);

    /**
     * Create a typeface object of the given style from the given family.
     * <p>
     * Below API 21 the compat implementation is tried first.
     *
     * @param context The context, must not be null
     * @param family The typeface to derive from
     * @param style The style passed on to {@link Typeface#create(Typeface, int)}
     * @return The new typeface.
     */
    public static Typeface create(Context context, Typeface family, int style) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // Below API 21 the compat implementation gets first try, falling back to the platform when
        // it finds no resource entry.
        if (Build.VERSION.SDK_INT < 21) {
            Typeface typeface = findFromCompatImpl(context, family, style);
            if (typeface != null) {
                return typeface;
            }
        }
        return Typeface.create(family, style);
    }

    /**
     * Create a typeface object given an array of font infos, using the platform specific implementation.
     *
     * @param context The application context
     * @param cancellationSignal used for cancelling in-progress fetches
     * @param fonts The array of fonts
     * @param style The typeface style
     * @return A Typeface object
     */
    public static Typeface createFromFontInfo(Context context,
            CancellationSignal cancellationSignal, FontFamilyLoader.FontInfo[] fonts,
            int style) {
        return IMPL.createFromFontInfo(context, cancellationSignal, fonts, style);
    }

    public static Typeface createFromResourcesFamily(Context context, FontFamilyEntry.FontEntry entry, Resources resources,
            int resourceId, int style, FontCallbacks.Callback fontCallback, Handler handler, boolean isRequestFromLayoutInflator) {
        Typeface typeface;
        if (entry instanceof FontFamilyEntry.ProviderEntry) {
            FontFamilyEntry.ProviderEntry providerEntry = (FontFamilyEntry.ProviderEntry) entry;
            // A named system family that resolves to a real font is returned at once and never
            // cached, skipping the provider fetch.
            Typeface systemTypeface =
                    createFromSystemFamilyName(providerEntry.getSystemFamilyName());
            if (systemTypeface != null) {
                if (fontCallback != null) {
                    fontCallback.notifyTypefaceRetrieved(systemTypeface, handler);
                }
                return systemTypeface;
            }
            // A request from layout inflation uses the entry's fetch strategy, where 0 means block;
            // otherwise the fetch blocks only when there is no callback to receive an async result.
            boolean isBlockingFetch = isRequestFromLayoutInflator
                    ? providerEntry.getFetchStrategy() == 0
                    : fontCallback == null;
            // A request from layout inflation gets the entry's own time limit; other requests pass
            // -1, no limit.
            int timeout = isRequestFromLayoutInflator ? providerEntry.getTimeoutMillis()
                    : -1;
            Handler newHandler = FontCallbacks.Callback.prepareHandler(handler);
            CallbackWrapper wrapper = new CallbackWrapper(fontCallback);
            typeface = FontFamilyLoader.fetchFamily(context, providerEntry.getRequest(), style,
                    isBlockingFetch, timeout, newHandler, wrapper);
        } else {
            typeface = IMPL.createFromResources(
                    context, (FontFamilyEntry.ResourceEntry) entry, resources, style);
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.notifyTypefaceRetrieved(typeface, handler);
                } else {
                    // A resource family that yields no typeface is reported as a font load error.
                    fontCallback.notifyFailure(FAIL_REASON_FONT_LOAD_ERROR, handler);
                }
            }
        }
        // Only non-null results are cached, so a failed load is retried on the next call instead
        // of being remembered.
        if (typeface != null) {
            typefaceCache.put(createResourceKey(resources, resourceId, style), typeface);
        }
        return typeface;
    }

    public static Typeface createFromResourcesFontFile(Context context, Resources resources, int id,
            String path, int style) {
        Typeface typeface = IMPL.createFromResourcesFontFile(context, resources, id, path, style);
        if (typeface != null) {
            String key = createResourceKey(resources, id, style);
            typefaceCache.put(key, typeface);
        }
        return typeface;
    }

    private static String createResourceKey(Resources resources, int id, int style) {
        // Key combines package name, id and style, e.g. "pkg-2131034117-0", so the same id under a
        // different style or package gets its own entry.
        return resources.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    public static Typeface getCachedTypeface(Resources resources, int id, int style) {
        String key = createResourceKey(resources, id, style);
        return typefaceCache.get(key);
    }

    private static Typeface findFromCompatImpl(
            Context context, Typeface family, int style) {
        FontFamilyEntry.ResourceEntry resourceEntry = IMPL.findResourceEntry(family);
        if (resourceEntry == null) {
            return null;
        }
        return IMPL.createFromResources(context, resourceEntry, context.getResources(), style);
    }

    /**
     * Returns null for a null or empty name, and also when the platform maps the name to the
     * default typeface, since that means the family is not installed.
     */
    private static Typeface createFromSystemFamilyName(String systemFontFamilyName) {
        Typeface typeface = null;
        if (systemFontFamilyName != null && !systemFontFamilyName.isEmpty()) {
            typeface = Typeface.create(systemFontFamilyName, Typeface.NORMAL);
            Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            if (typeface != null && !typeface.equals(defaultTypeface)) {
                return typeface;
            }
            typeface = null;
        }
        return typeface;
    }

    /**
     * Adapts loader results to the resource callback; a null callback turns both notifications
     * into no-ops.
     */
    public static class CallbackWrapper extends FontFamilyLoader.ResultCallback {
        private FontCallbacks.Callback callback;
        public CallbackWrapper(FontCallbacks.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailed(int reason) {
            if (callback != null) {
                callback.onFailure(reason);
            }
        }

        @Override
        public void onTypefaceRetrieved(Typeface typeface) {
            if (callback != null) {
                callback.onTypefaceLoaded(typeface);
            }
        }
    }
}
