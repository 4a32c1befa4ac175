package font;

import android.graphics.Typeface;

/** API 28: a style is applied as an exact weight (400 or 700) and slant. */
class TypefaceCompatApi28Impl extends TypefaceCompatApi26Impl {

    @Override
    protected Typeface applyStyle(Typeface typeface, int style) {
        // A null typeface stays null. BOLD becomes weight 700 and anything else 400; ITALIC sets
        // the slant.
        return typeface == null ? null : Typeface.create(typeface,
                (style & Typeface.BOLD) == 0 ? 400 : 700, (style & Typeface.ITALIC) != 0);
    }
}
