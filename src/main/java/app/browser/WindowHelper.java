/*
 * Static wrappers around platform calls added in API 30.
 */
package app.browser;

import android.app.ActivityManager;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class WindowHelper {
    public static List getExitReasons(ActivityManager activityManager, String packageName) {
        // A pid of 0 matches every process of the package, and at most the 8 most recent exit
        // records are returned.
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 8);
    }

    public static void enableDecorFit(Window window) {
        window.setDecorFitsSystemWindows(true);
    }

    public static void setLightSystemBars(WindowInsetsController controller, int appearance) {
        // The mask 24 limits the change to the light status and navigation bar flags, so other
        // appearance bits keep their values.
        controller.setSystemBarsAppearance(appearance, 24);
    }

}
