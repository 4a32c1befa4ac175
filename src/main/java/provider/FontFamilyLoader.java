package provider;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

/** Fetches font families from a font provider through androidx's FontsContractCompat. */
public final class FontFamilyLoader {

    /** One font file a provider serves: its uri, weight and slant. */
    public static class FontInfo extends FontsContractCompat.FontInfo {
        /**
         * Passes every argument unchanged to the androidx FontInfo and adds nothing of its own.
         */
        public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            super(uri, ttcIndex, weight, italic, resultCode);
        }
    }

    /**
     * Receives the outcome of fetchFamily; onFailed gets androidx's failure reason unchanged.
     */
    public abstract static class ResultCallback {
        public abstract void onTypefaceRetrieved(Typeface typeface);

        public abstract void onFailed(int reason);
    }

    /**
     * Fetches the requested family; a blocking fetch waits up to timeout millis (-1: no limit) and
     * returns the typeface, otherwise null is returned and only the callback gets the result. The
     * callback runs on the handler.
     */
    public static Typeface fetchFamily(Context context, FontRequest request, int style,
            boolean isBlocking, int timeout, Handler handler, ResultCallback callback) {
        // Both androidx callbacks forward straight to callback, so a null callback throws once a
        // result arrives.
        return FontsContractCompat.requestFont(context, request, style, isBlocking, timeout, handler,
                new FontsContractCompat.FontRequestCallback() {
                    @Override
                    public void onTypefaceRetrieved(Typeface typeface) {
                        callback.onTypefaceRetrieved(typeface);
                    }

                    @Override
                    public void onTypefaceRequestFailed(int reason) {
                        callback.onFailed(reason);
                    }
                });
    }
}
