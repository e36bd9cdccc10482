package hd.wallpaper.littlenighmare.nzrl;

import android.app.Activity;
import android.content.Intent;

/** Opens the screens that another screen leads to. */
public class ActivityNavigator {
    /**
     * Starts the intent exactly as given, with no flags added; the caller chooses the target
     * screen.
     */
    public static void navigate(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
