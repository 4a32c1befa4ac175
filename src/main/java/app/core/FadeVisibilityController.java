/*
 * Toggles a view between visible and gone with a 200 ms alpha fade.
 */
package app.core;

import android.view.View;

/** Shows or hides a view with a short fade. */
public class FadeVisibilityController {
    private static final long FADE_MILLIS = 200;
    private final View view;

    public FadeVisibilityController(View view) {
        this.view = view;
    }

    public void toggle() {
        // Cancelling first stops a fade still running, so a quick second toggle is not undone by
        // an old fade's end action.
        view.animate().cancel();
        if (view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0f).setDuration(FADE_MILLIS)
                    .withEndAction(() -> view.setVisibility(View.GONE)).start();
        } else {
            // Starting from transparent makes the fade-in visible even when the view was left at
            // full alpha.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(FADE_MILLIS).start();
        }
    }
}
