package hd.wallpaper.littlenighmare.nzrl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for photos decoded off the main thread, and reading them. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main thread's queue until the condition holds; photos decode on another thread. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 10 ms, about 3 s, before the assert below fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling after each sleep runs what the decoding thread has posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static byte[] assetBytes(String path) throws IOException {
        try (InputStream stream = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return stream.readAllBytes();
        }
    }

    /** The colour in the middle of a photo of the app's assets. */
    static int assetColor(String path) throws IOException {
        byte[] photo = assetBytes(path);
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The pixel at half width and half height, e.g. (540, 360) for a 1080 by 720 photo.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The colour in the middle of the photo that the view shows. */
    static int shownColor(ImageView view) {
        // Throws ClassCastException if the view shows anything other than a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Long-presses the view and returns the entries of the context menu that opens. */
    static ListView longPress(View view) {
        assertTrue(view.performLongClick());
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
    }

    /** Long-presses the view and picks the context menu's entry with that title. */
    static void pickFromContextMenu(View view, int titleResId) {
        ListView entries = longPress(view);
        ListAdapter adapter = entries.getAdapter();
        String title = RuntimeEnvironment.getApplication().getString(titleResId);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are matched by the text of their item, so two entries with one title give
            // the first.
            if (title.equals(adapter.getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }
}
