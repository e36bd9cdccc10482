package hd.wallpaper.littlenighmare.nzrl;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.AdBannerView;
import hd.wallpaper.littlenighmare.nzrl.ads.AdPlacement;

/** Puts the ad banner into a screen's ad layout. */
public class AdBannerLoader {
    /**
     * A screen without an ad layout passes null and gets no banner at all.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout, AdPlacement placement) {
        // a screen loads its banner again once it is created, so it is added only once
        if (adLayout != null && adLayout.getChildCount() == 0) {
            adLayout.addView(new AdBannerView(activity));
        }
    }
}
