package hd.wallpaper.littlenighmare.nzrl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's image MediaStore as an app that targets SDK 28 sees it: rows name their file in
 * _data. Robolectric's own fake refuses _data, as the store does for apps under scoped storage.
 */
final class LegacyMediaStore extends ContentProvider {
    /**
     * Insert order gives each row its id: the first path is id 1.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.Images.Media.DATA));
        // The Uri ends in the new row's id, e.g. /2 after the second insert.
        return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
        // Only the first selection argument is read, matched as an exact path; the selection text
        // is ignored.
        int index = paths.indexOf(selectionArgs[0]);
        if (index >= 0) {
            // Ids count from 1, matching the Uri that insert returned.
            cursor.addRow(new Object[] {index + 1});
        }
        // No match gives an empty cursor, not null.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
