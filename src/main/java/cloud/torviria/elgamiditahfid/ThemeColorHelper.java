/*
 * Maps a podcast screen's class name to its position in the string array
 * R.array.activity_000_classes, and maps that position to the screen's title. The array is read
 * from resources again on every call, so reordering it changes every id.
 */
package cloud.torviria.elgamiditahfid;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Each podcast screen has a colour id: its place among the app's podcast screens in
 * R.array.activity_000_classes. The id names the screen.
 */
public final class ThemeColorHelper {

    private ThemeColorHelper() {
    }

    /**
     * @return the colour id of the screen with that class name, or -1
     */
    public static int getColorId(Context context, String className) {
        // indexOf compares with equals and returns the first match, or -1 for a class that is not
        // in the array.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /**
     * @return the colour id of the screen the context is
     */
    public static int getDefaultColor(Context context) {
        // Uses the runtime class of the context, so it gives -1 for an application context or for
        // any screen that is not listed.
        return getColorId(context, context.getClass().getName());
    }

    /**
     * @return the title of the screen with that colour id, or the app's name for another id
     */
    public static String getDisplayName(Context context, int colorId) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        try {
            // Out-of-range ids, including -1 from getColorId, skip the lookup and fall through to
            // the app's label.
            if (colorId >= 0 && colorId < classes.length) {
                return packageManager.getActivityInfo(new ComponentName(context, classes[colorId]), 0).loadLabel(packageManager).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's name is used instead.
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
