package unnamed;

import android.app.Activity;

/**
 * Keeps the current game activity.
 */
public class SinglePoint {
    /**
     * Static, so the held activity stays reachable until it is replaced.
     */
    private static Activity activity = null;

    public static void setActivity(Activity activity) {
        SinglePoint.activity = activity;
    }
}
