/*
 * Checks under Robolectric that sharing a photo from the grid's context menu starts a chooser
 * around an ACTION_SEND whose stream is a content URI of the app's file asset provider. It then
 * checks that the provider, reached through the ContentResolver, serves that URI. It must give the
 * JPEG type, the asset's bytes both by openInputStream and by a typed asset file descriptor, and a
 * query row of name, size and type. A missing asset still answers a query, without the size
 * column, but opening it throws FileNotFoundException with the app's message.
 */
package hd.wallpaper.littlenighmare.nzrl;

import static hd.wallpaper.littlenighmare.nzrl.TestSupport.assetBytes;
import static hd.wallpaper.littlenighmare.nzrl.TestSupport.pickFromContextMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The provider's authority with a trailing slash; the asset path is appended as the URI path,
     * so PROVIDER + PHOTO is the exact URI the share must carry.
     */
    private static final String PROVIDER = "content://hd.wallpaper.littlenighmare.nzrl.provider.FileAssetProvider/";
    private static final String PHOTO = "Gallery180437/gallery_875942_730153_180437/photo_2.jpg";

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void aSharedThumbnailIsReadThroughTheProvider() throws Exception {
        Gallery180437 grid = Robolectric.buildActivity(Gallery180437.class).setup().get();
        // Child 1 is the grid's second cell, which the asserted stream URI ties to photo_2.jpg.
        pickFromContextMenu(((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(1), R.string.photo_context_menu_share);

        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(PROVIDER + PHOTO), stream);
        assertEquals("image/jpeg", resolver().getType(stream));
        try (InputStream in = resolver().openInputStream(stream)) {
            assertArrayEquals(assetBytes(PHOTO), in.readAllBytes());
        }
        try (InputStream in = resolver().openTypedAssetFileDescriptor(stream, "image/*", null).createInputStream()) {
            assertArrayEquals(assetBytes(PHOTO), in.readAllBytes());
        }
    }

    @Test
    public void aQueryGivesTheNameTypeAndSizeOfAPhoto() throws Exception {
        try (Cursor cursor = resolver().query(Uri.parse(PROVIDER + PHOTO), null, null, null, null)) {
            // The order is checked, not just the names, because the reads below go by column
            // index: 0 for the name, 1 for the size and 2 for the type.
            assertEquals(Arrays.asList("_display_name", "_size", "mime_type", "_data"), Arrays.asList(cursor.getColumnNames()));
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_2.jpg", cursor.getString(0));
            assertEquals(assetBytes(PHOTO).length, cursor.getLong(1));
            assertEquals("image/jpeg", cursor.getString(2));
        }
    }

    @Test
    public void aMissingPhotoHasNoSizeAndCannotBeOpened() {
        Uri missing = Uri.parse(PROVIDER + "Gallery180437/missing.jpg");
        try (Cursor cursor = resolver().query(missing, null, null, null, null)) {
            // Only _size is dropped for a missing asset, so the query still returns a cursor with
            // three columns rather than failing.
            assertEquals(Arrays.asList("_display_name", "mime_type", "_data"), Arrays.asList(cursor.getColumnNames()));
        }
        try {
            resolver().openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            // The exception text is the app's unable_to_open_file string formatted with the
            // missing URI itself.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }
}
