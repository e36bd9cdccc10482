/*
 * Checks behaviour shared by every gallery screen under Robolectric: the Up button and where it
 * leads, one ad banner per screen, the detail-style theme of a viewer, and Glide's decode format.
 */
package hd.wallpaper.littlenighmare.nzrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import adnetwork.AdBannerView;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Every grid and viewer screen. HomeActivity is not listed, since it is a ListActivity rather
     * than an AndromoActivity.
     */
    private static final Class<?>[] SCREENS = {Gallery180434.class, Gallery180434_Content.class, Gallery180435.class,
            Gallery180435_Content.class, Gallery180436_Content.class, Gallery180437.class, Gallery180437_Content.class};

    private static Activity start(Class<?> screen) {
        // setup runs create, start, post-create, resume and visible, so onPostCreate's delayed ad
        // load has run before any assertion.
        return Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
    }

    @Test
    public void everyScreenShowsUpAndUpBringsTheHomeBack() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen);
            // Up must be shown, which AndromoActivity enables only when isParentReachable returns
            // true.
            assertTrue(screen.getName(), (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            Intent up = shadowOf(activity).getNextStartedActivity();
            // The first parent class name of each screen must be HomeActivity, the intent must
            // clear the stack above it, and the screen must then be finishing.
            assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void onceCreatedEveryScreenHoldsOneBanner() {
        for (Class<?> screen : SCREENS) {
            LinearLayout ads = (LinearLayout) start(screen).findViewById(R.id.contentAdLayout);
            // Exactly one child shows the banner was added only once, although a screen may load
            // it more than once.
            assertEquals(screen.getName(), 1, ads.getChildCount());
            assertTrue(ads.getChildAt(0) instanceof AdBannerView);
        }
    }

    @Test
    public void aViewerTakesItsPinnedDetailStyleAndAGridNone() {
        TypedValue background = new TypedValue();
        // A viewer must resolve windowBackground to black through its detail style, while a grid
        // keeps some other background.
        start(Gallery180436_Content.class).getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(Color.BLACK, background.data);
        start(Gallery180435.class).getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertNotEquals(Color.BLACK, background.data);
    }

    @Test
    public void glideFindsTheModuleAndDecodesAtArgb8888() throws Exception {
        // getDecodeFormat is private, so it is reached by reflection; PREFER_ARGB_8888 shows the
        // app's Glide setting was picked up.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
