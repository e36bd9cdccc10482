package hd.wallpaper.littlenighmare.nzrl.ads;

/** Where on a screen an ad banner goes. */
public enum AdPlacement {
    /**
     * The only placement there is, so every banner uses this one.
     */
    CONTENT
}
