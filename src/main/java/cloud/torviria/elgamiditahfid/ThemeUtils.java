/*
 * Performs small lookups against the context's theme and styles, and parses the colour strings
 * they yield.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource a theme attribute refers to, or 0 when the theme does not set it
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Reference chains are followed, so an attribute that points to another attribute yields
        // the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the text colour a style sets, such as "#ffffffff", or null
     */
    public static String resolveThemeStyle(Context context, int styleRes) {
        // Requests only textColorPrimary from the style, so index 0 of the result holds that
        // single attribute.
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
        String color = values.getString(0);
        // The value is copied out before recycling, because the TypedArray must not be read after
        // recycle.
        values.recycle();
        return color;
    }

    /**
     * @return the colour, or black for a missing one
     */
    public static int resolveColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it does not recognise;
        // only null falls back to black.
        return color != null ? Color.parseColor(color) : Color.BLACK;
    }
}
