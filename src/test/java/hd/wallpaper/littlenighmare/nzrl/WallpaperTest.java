/*
 * Drives the set-as-wallpaper action under Robolectric, both from gallery grids' context menus and
 * from viewers' option menus. A LegacyMediaStore is registered as the media provider so each
 * export's inserted path can be read back. The tests expect a granted export to write the photo
 * into the pictures folder, insert it, and start a chooser around ACTION_ATTACH_DATA for the new
 * row. Without the permission, the export is requested first, sometimes after a rationale dialog.
 * When the chooser cannot start, the app falls back to a wallpaper picker and then to setting the
 * bitmap itself, and it toasts on the next change broadcast. Devices without wallpaper support get
 * no entry for it.
 */
package hd.wallpaper.littlenighmare.nzrl;

import static hd.wallpaper.littlenighmare.nzrl.TestSupport.assetBytes;
import static hd.wallpaper.littlenighmare.nzrl.TestSupport.longPress;
import static hd.wallpaper.littlenighmare.nzrl.TestSupport.pickFromContextMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * A fresh instance per test, since JUnit builds a new test object for each method, so its
     * paths list holds only that test's inserts.
     */
    private final LegacyMediaStore mediaStore = new LegacyMediaStore();

    @Before
    public void useTheMediaStoreOfAnAppTargetingSdk28() {
        // Runs before every test so that inserts the app makes under the media store authority
        // land in mediaStore instead of Robolectric's default provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    }

    /**
     * Where the tests expect exports: a subfolder of the public pictures directory, with the file
     * name supplied by the caller.
     */
    private static File exported(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Little Nighmare Wallpaper"), name);
    }

    private static Activity viewerAt(Class<? extends Activity> viewer, int index) {
        // The viewer reads the photo to show from the "index_position" extra; setup() takes the
        // activity through create, start and resume so its menu exists.
        return Robolectric.buildActivity(viewer, new Intent().putExtra("index_position", index)).setup().get();
    }

    /** The intent that the "set as" chooser started by the screen offers. */
    private static Intent setAsIntent(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so this helper can check each
        // started chooser only once.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        return setAs;
    }

    private String lastInsertedPath() {
        // The most recent insert is the last element; the list is assumed non-empty, since get(-1)
        // would throw.
        return mediaStore.paths.get(mediaStore.paths.size() - 1);
    }

    @Test
    public void aThumbnailsPhotoIsSavedAndOfferedToTheSetAsChooser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Gallery180434 grid = Robolectric.buildActivity(Gallery180434.class).setup().get();
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
        pickFromContextMenu(recycler.getChildAt(1), R.string.photo_context_menu_wallpaper);

        File file = exported("wallpaper.jpg");
        assertArrayEquals(assetBytes("Gallery180434/gallery_875942_730153_180434/photo_2.jpg"), Files.readAllBytes(file.toPath()));
        Intent setAs = setAsIntent(grid);
        assertEquals("image/*", setAs.getType());
        // The test expects the first row inserted into a fresh store to get id 1, appended to the
        // external images URI.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), setAs.getData());
        assertEquals(file.getAbsolutePath(), lastInsertedPath());
    }

    @Test
    public void withoutThePermissionItIsAskedForAndAGrantGoesOn() {
        Activity viewer = viewerAt(Gallery180435_Content.class, 1);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // Request code 2 identifies the storage request; the test reuses it when it feeds results
        // back.
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {STORAGE}, shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
        // Robolectric records a permission request as a started ACTION_REQUEST_PERMISSIONS
        // activity; taking it here is what lets the null check below mean that the denial started
        // nothing.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(viewer).getNextStartedActivity().getAction());

        viewer.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertFalse(exported("wallpaper.jpg").exists());

        // A grant delivered later for the same request code resumes the export without another
        // menu click.
        viewer.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(setAsIntent(viewer));
        assertTrue(exported("wallpaper.jpg").exists());
    }

    @Test
    public void theRationaleDialogAsksOnOkAndDropsItOnCancel() {
        Activity viewer = viewerAt(Gallery180436_Content.class, 0);
        // With a rationale due, the click shows the explanation dialog instead of requesting
        // straight away.
        shadowOf(viewer.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(viewer.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Button clicks and dismissal are handled through the main looper's queue, so idle runs
        // them before the checks.
        shadowOf(viewer.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancel drops the request entirely, so no permission was asked for at all.
        assertNull(shadowOf(viewer).getLastRequestedPermission());

        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(viewer.getMainLooper()).idle();
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aSecondExportIsNumbered() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Activity viewer = viewerAt(Gallery180437_Content.class, 2);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // Two exports in a row: the first file stays, and the second is saved under a numbered
        // name.
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertTrue(exported("wallpaper.jpg").exists());
        assertEquals(exported("wallpaper1.jpg").getAbsolutePath(), lastInsertedPath());
    }

    @Test
    public void withNoAppForTheChooserTheSystemPickerOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // With activity checking on, starting an intent that no registered activity resolves
        // fails. The chooser therefore cannot start, which forces the app down its fallback path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName picker = new ComponentName("com.example.picker", "com.example.picker.Picker");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        // The default category is needed for an implicit startActivity to resolve to the picker.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addIntentFilterForActivity(picker, filter);

        Gallery180435 grid = Robolectric.buildActivity(Gallery180435.class).setup().get();
        pickFromContextMenu(((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(0), R.string.photo_context_menu_wallpaper);
        // The picker was the only activity registered, so the fallback intent is the next one
        // started.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(grid).getNextStartedActivity().getAction());
    }

    @Test
    public void withNoPickerEitherThePhotoIsSetDirectlyAndItsChangeIsToldOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity viewer = viewerAt(Gallery180434_Content.class, 1);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // Here nothing answers either intent, so the app sets the bitmap on the system wallpaper
        // itself; no toast is shown until the change broadcast arrives.
        assertNotNull(shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(ShadowToast.getLatestToast());

        viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(viewer.getMainLooper()).idle();
        // The first ACTION_WALLPAPER_CHANGED after the app's own change produces the success toast
        // once the main looper runs the receiver.
        assertEquals(viewer.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // a later change that the app did not start goes untold
        viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(viewer.getMainLooper()).idle();
        // Still one toast after the second broadcast; any later change produces none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aDeviceThatTakesNoWallpaperIsNotOfferedIt() {
        // Turning off wallpaper support before the viewer is built hides the option.
        shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).setIsWallpaperSupported(false);
        Activity viewer = viewerAt(Gallery180437_Content.class, 0);
        assertNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.set_as_wallpaper));
        ListView entries = longPress(viewer.findViewById(R.id.photo));
        // The long-press menu then holds a single entry, and it must be share.
        assertEquals(1, entries.getAdapter().getCount());
        assertEquals(viewer.getString(R.string.photo_context_menu_share), entries.getAdapter().getItem(0).toString());
    }
}
