package res;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

/** Callbacks for fonts loaded from resources. */
public final class FontCallbacks {

    /** Receives a loaded typeface or the reason the load failed. */
    public abstract static class Callback {
        public abstract void onTypefaceLoaded(Typeface typeface);

        public abstract void onFailure(int reason);

        /** Reports the typeface on the handler's thread, the main thread when it is null. */
        public final void notifyTypefaceRetrieved(Typeface typeface, Handler handler) {
            // Posted, never called directly, so onTypefaceLoaded runs later on that thread and
            // never inside the caller.
            prepareHandler(handler).post(() -> onTypefaceLoaded(typeface));
        }

        public final void notifyFailure(int reason, Handler handler) {
            // Reports the reason on the handler's thread, or on the main thread when the handler
            // is null.
            prepareHandler(handler).post(() -> onFailure(reason));
        }

        /**
         * A null handler gets a new main-looper Handler on every call.
         */
        public static Handler prepareHandler(Handler handler) {
            return handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }
    }
}
