// Stand-in for the mobile ads SDK (not available here): a banner view made from a layout. Loads
// answer "no fill" unless a test's own call supplies an ad; results wait while the view is paused.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import ads.AdRequest;
import ads.LoadAdError;

public class AdView extends View {
    private static int supplied;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean paused;
    private Boolean pendingFill;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A test's own call: the next banner load gets an ad. */
    public static synchronized void supply() {
        supplied++;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad; the listener is told on the main thread once the view is not paused. */
    public void loadAd(AdRequest request) {
        boolean filled;
        synchronized (AdView.class) {
            filled = supplied > 0;
            if (filled)
                supplied--;
        }
        handler.post(() -> {
            pendingFill = filled;
            deliver();
        });
    }

    /** Pauses the banner. */
    public void pause() {
        paused = true;
    }

    /** Resumes the banner, telling a load that ended while paused. */
    public void resume() {
        paused = false;
        deliver();
    }

    private void deliver() {
        if (paused || pendingFill == null || listener == null)
            return;
        boolean filled = pendingFill;
        pendingFill = null;
        if (filled)
            listener.onAdLoaded();
        else
            listener.onAdFailedToLoad(new LoadAdError(3 /* no fill */));
    }
}
