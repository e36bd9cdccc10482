package hd.wallpaper.littlenighmare.nzrl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class WallpaperSupport {
    /** Whether a photo is handed to the "set as" chooser rather than set directly. */
    public static boolean supportsChooser() {
        // GINGERBREAD is API level 9.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /** Whether the system's wallpaper picker can stand in when no app takes the chooser. */
    public static boolean hasFallback() {
        Context context = AndromoApplication.getInstance();
        // resolveActivity gives null when no installed activity handles ACTION_SET_WALLPAPER.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(context.getPackageManager()) != null;
    }

    public static void showFallback(Context context) {
        // With no handler installed this throws, so check hasFallback first.
        context.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
