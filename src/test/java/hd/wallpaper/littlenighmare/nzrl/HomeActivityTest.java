/*
 * Checks that the launcher intent resolves to HomeActivity, and that each of its four rows shows a
 * gallery title and opens the screen bearing that title.
 */
package hd.wallpaper.littlenighmare.nzrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void theLauncherListsTheFourGalleriesAndOpensTheOneTapped() {
        // Restricted to this package, so only the app's own launcher activity can match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String homeName = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        assertEquals(HomeActivity.class.getName(), homeName);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ListView list = home.getListView();
        int[] titles = {R.string.Gallery180434_activity_title, R.string.Gallery180435_activity_title,
                R.string.Gallery180436_activity_title, R.string.Gallery180437_activity_title};
        Class<?>[] screens = {Gallery180434.class, Gallery180435.class, Gallery180436_Content.class, Gallery180437.class};
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // Row i must show titles[i] and open screens[i], and the started screen's title must
            // equal the row's text, which ties list order to screen order.
            assertEquals(home.getString(titles[i]), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Building the screen with the opened intent starts it the way a tap would.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
            assertEquals(home.getString(titles[i]), screen.getTitle().toString());
        }
    }
}
