/*
 * Turns a content URI's path, minus its leading slash, into an asset name and opens it through the
 * AssetManager taken in onCreate, so onCreate must run before any open or query. query opens the
 * same asset only to read its length, then returns a one-row cursor whose name and data both come
 * from the URI's last path segment. The write methods return null or zero and store nothing.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A read-only ContentProvider that serves files from the app's assets folder,
 * reporting every file as a JPEG image.
 */
public class FileAssetProvider extends ContentProvider {

	/**
	 * Formats the app's string resource with the URI, giving the text of both open methods'
	 * FileNotFoundException.
	 */
	private static String unableToOpenMessage(Uri uri) {
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}

	private AssetManager assetManager;

	@Override
	public boolean onCreate() {
		assetManager = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Dropping the first character strips the leading slash, so "/walls/a.jpg" becomes the
		// asset name "walls/a.jpg".
		String fileName = uri.getPath().substring(1);
		if (fileName == null) {
			throw new FileNotFoundException(unableToOpenMessage(uri));
		}

		// Any IOException from the lookup, such as a missing asset, is rethrown as
		// FileNotFoundException, the only checked exception this method declares.
		try {
			return assetManager.openFd(fileName);
		} catch (IOException ioe) {
			throw new FileNotFoundException(unableToOpenMessage(uri));
		}
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		// The MIME filter and options are ignored; lookup and error handling match openAssetFile.
		String fileName = uri.getPath().substring(1);
		if (fileName == null) {
			throw new FileNotFoundException(unableToOpenMessage(uri));
		}

		try {
			return assetManager.openFd(fileName);
		} catch (IOException ioe) {
			throw new FileNotFoundException(unableToOpenMessage(uri));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String fileName = uri.getPath().substring(1);
		// Zero stands for "unknown": the value stays 0 when the asset cannot be opened.
		long fileLength = 0L;
		if (fileName != null) {
			try {
				AssetFileDescriptor afd = assetManager.openFd(fileName);
				if (afd != null) {
					fileLength = afd.getLength();

					try {
						// The descriptor is closed at once because only its length is needed.
						afd.close();
					} catch (IOException ignored) {
						// the length has already been read
					}
				}
			} catch (IOException ignored) { }
		}

		// the size column is left out when the length is unknown
		String[] names = (fileLength == 0L)
			                 ? new String[] { "_display_name", "mime_type", "_data" }
			                 : new String[] { "_display_name", "_size", "mime_type", "_data" };

		// Values line up column for column with names, e.g. a 2048-byte "a.jpg" gives a.jpg, 2048,
		// image/jpeg, a.jpg.
		@SuppressWarnings("ConstantConditions")
		Object[] values = (fileLength == 0L)
			                  ? new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() }
			                  : new Object[] { uri.getLastPathSegment(), fileLength, "image/jpeg", uri.getLastPathSegment() };

		MatrixCursor cursor = new MatrixCursor(names);
		cursor.addRow(values);
		return cursor;
	}

	// every served file is reported as JPEG
	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0; // nothing deleted
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0; // nothing updated either
	}
}
