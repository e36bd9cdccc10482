package hd.wallpaper.littlenighmare.nzrl;

import android.app.WallpaperManager;

public class BuildChecks {
    /** True when this device takes no wallpaper from the app. */
    public static boolean isWallpaperDisabled() {
        // Takes its context from AndromoApplication, which must be created before this is called.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        return !wallpaperManager.isWallpaperSupported() || !wallpaperManager.isSetWallpaperAllowed();
    }
}
