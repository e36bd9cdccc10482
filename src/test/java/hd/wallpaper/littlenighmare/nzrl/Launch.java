/*
 * Resolves the launcher activity through the package manager instead of naming HomeActivity, and
 * starts it with that intent. It then prints the screen's title and list entries and draws its
 * window into a PNG file.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric the way a phone's launcher does, prints what the home screen lists
 * and writes a screenshot of it to target/home.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo home = app.getPackageManager().resolveActivity(launcher, 0);
        // The resolved name is set on the intent, so the activity receives an explicit intent for
        // itself.
        launcher.setClassName(app, home.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(home.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();

        System.out.println("The home screen (" + activity.getTitle() + ") lists:");
        // The cast holds only for a list screen, such as HomeActivity's ListActivity with its
        // android.R.id.list.
        ListAdapter entries = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItem(i));
        }
        screenshot(activity, "target/home.png");
        System.out.println("Screenshot: target/home.png");
    }

    static void screenshot(Activity activity, String file) throws IOException {
        // The decor view covers the whole window, action bar included. It has a size only after
        // setup's layout pass; otherwise createBitmap rejects a zero width.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument. The target directory must already
            // exist relative to the working directory, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
