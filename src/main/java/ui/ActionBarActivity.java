/*
 * Wraps each layout given to setContentView by resource id in a vertical LinearLayout whose first
 * child is the subclass's action bar view.
 */
package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * An activity whose own action bar, made by createActionBarView, sits above its content.
 */
public abstract class ActionBarActivity extends Activity
{
    protected abstract View createActionBarView(ViewGroup parent);

    @Override
    public void setContentView(int layoutResID)
    {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(createActionBarView(root));
        View content = getLayoutInflater().inflate(layoutResID, root, false);
        // Height 0 with weight 1 gives the content all the height the bar leaves, whatever the
        // content's own height.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);
    }
}
