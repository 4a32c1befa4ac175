/*
 * Exposes the font resource id as a constant for use elsewhere.
 */
package resource;

import com.evterel.imagesearch.R;

public final class ResourceIds {
    public static final int fontResource = R.font.dejavu_sans_mono;
}
