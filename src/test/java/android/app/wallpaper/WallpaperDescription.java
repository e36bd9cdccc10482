// Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which SDK 35 lacks; this empty
// class lets that shadow load on SDK 35. Nothing uses it.
package android.app.wallpaper;

/**
 * Must keep this package and name for the shadow to find it.
 */
public class WallpaperDescription {
}
