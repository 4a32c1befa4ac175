package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class UiUtils
{
    /** Hides the status bar for this activity's window. */
    public static void enterFullscreen(Activity activity)
    {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Hides the status and navigation bars until the user swipes them back. */
    @SuppressWarnings("deprecation")
    public static void hideSystemBars(Activity activity)
    {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** A thin full-width line that separates rows of a list. */
    public static View createDivider(Context context)
    {
        View divider = new View(context);
        int height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        divider.setBackgroundColor(Color.LTGRAY);
        return divider;
    }
}
