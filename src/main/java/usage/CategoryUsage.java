package usage;

import android.content.Context;

/**
 * Usage of the search categories. The category screen only creates it; nothing is recorded yet.
 */
public class CategoryUsage
{
    /**
     * The context is not kept; creating an instance has no effect.
     */
    public CategoryUsage(Context context)
    {
    }
}
