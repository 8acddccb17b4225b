/*
 * Static lookups over the app's resources: the theme's primary colour, the application label, and
 * conversions in both directions between a screen's class name and its position in the
 * activity_000_classes string array.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Looks up the theme's default colour, the app's label and the screens listed in the
 * activity_000_classes array.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The theme's colorPrimary, or -1 when the theme does not set it. */
    public static int getDefaultColor(Context context) {
        // Only one attribute is requested, so the colour is at index 0 of the returned array.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                new int[] { android.support.v7.appcompat.R.attr.colorPrimary });
        try {
            // The fallback -1 is the same int as opaque white (0xFFFFFFFF), so a theme whose
            // colorPrimary is opaque white returns the same value as a theme that does not set it.
            return a.getColor(0, -1);
        } finally {
            // The TypedArray is recycled in finally, so it is returned even if getColor throws.
            a.recycle();
        }
    }

    /** The app's label; the colour is not used. */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The index of className in activity_000_classes, or -1. */
    public static int getIdForClassName(Context context, String className) {
        // The array is loaded again on every call. The first matching entry wins, and a null
        // className matches nothing and gives -1.
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The class name at index id of activity_000_classes, or "" for an unknown id. */
    public static String getNameForId(Context context, int id) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Out-of-range ids, including the -1 returned by getIdForClassName, give "" instead of an
        // exception.
        return id >= 0 && id < classes.length ? classes[id] : "";
    }
}
