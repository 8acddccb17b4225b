/*
 * Static helpers that read theme attributes for the playback controls: an attribute's resource id,
 * the primary text colour under a theme overlay, and a colour with fixed transparency.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for tinting the playback controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to (e.g. a style), or 0 if it is not set. */
    public static int resolveThemeAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to their final value. Only then is
        // resourceId read, so an unset attribute gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The textColorPrimary of the given theme (overlay) applied on the context's theme. */
    public static int getThemeColor(Context context, int themeRes) {
        // The wrapper lays themeRes over the context's theme without changing the context's own
        // theme.
        final Context themed = new ContextThemeWrapper(context, themeRes);
        final TypedArray a = themed.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.textColorPrimary });
        try {
            // Falls back to white when the themed context has no textColorPrimary.
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** The colour with its alpha set to 0xDF. */
    public static int adjustColor(int color) {
        // The alpha byte is replaced and RGB is kept. For example, 0xFF3F51B5 becomes 0xDF3F51B5,
        // and 0x003F51B5 becomes 0xDF3F51B5 as well.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }
}
