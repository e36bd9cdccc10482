/*
 * Shows a grid of photos bundled as app assets and lets the user open one in a detail screen, set
 * it as wallpaper, or share it. onCreate sizes square thumbnails from the display and attaches
 * PhotoAdapter, which loads each thumbnail through ImageCache. PhotoViewHolder sends taps to
 * onItemClick and builds a context menu whose group ids onContextItemSelected dispatches on. The
 * wallpaper route checks storage permission, keeping the chosen item in selectedPosition across
 * the request, then calls setAsWallpaper. That method either streams the asset to WallpaperManager
 * or exports a copy to the public Pictures folder and offers it to other apps. wallpaperSetPending
 * is shared with WallpaperChangeReceiver, which shows a success toast.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import hd.wallpaper.littlenighmare.nzrl.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery180435 extends AndromoActivity implements ItemClickListener {
    /**
     * Static, so every instance shares one checker; isParentReachable uses it.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    PhotoAdapter photoAdapter;
    /**
     * One receiver per activity instance, registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * -1 means the column preference has not been read yet; onCreate fills it only while it is
     * still -1.
     */
    int columnCount = -1;
    /**
     * Edge length in pixels of each square thumbnail, computed in onCreate and passed to
     * PhotoAdapter.
     */
    private int itemSize = 0;
    private int spanCount = 0;
    /**
     * 0 selects a list layout, 1 a grid with spacing; any other value falls back to a list.
     */
    private int layoutMode = 1;
    private int pendingIndex = -1;
    /**
     * Set true just before WallpaperManager.setStream so the receiver can tell its own change
     * apart, and reset on failure or once the receiver has shown its toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Evaluated once when the class loads; it gates the wallpaper menu entry, the context menu
     * listener and setAsWallpaper.
     */
    private static boolean canSetWallpaper = !BuildChecks.isWallpaperDisabled();
    private static boolean canShare = true;

    private Uri exportPhoto(final int index, boolean isWallpaper) {
        Uri exportedUri = null;
        final String inputFilePath = getPhotoPath(index);
        if (inputFilePath != "") {
            exportedUri = Uri.parse(inputFilePath);
            if (exportedUri != null) {
                // The asset file name alone, e.g. "a.jpg" from the folder-prefixed asset path.
                final String localFilePath = exportedUri.getLastPathSegment();
                String destFileNameBase = localFilePath;
                // Takes everything from the last dot onward, so "a.jpg" gives ".jpg"; a name with
                // no dot has no extension.
                final int dot = localFilePath.lastIndexOf(".");
                String destFileNameExtension = dot < 0 ? "" : localFilePath.substring(dot);
                if (isWallpaper) {
                    // An empty name has no usable extension, so wallpaper copies fall back to
                    // ".jpg".
                    if ((localFilePath != null) && !"".equals(localFilePath)) {
                        destFileNameExtension = dot < 0 ? "" : localFilePath.substring(dot);
                        destFileNameBase = "wallpaper";
                    } else {
                        destFileNameBase = "wallpaper";
                        destFileNameExtension = ".jpg";
                    }
                } else {
                    // Non-wallpaper copies with an empty name fall back to "image.jpg"; otherwise
                    // the original name and extension are kept.
                    if ((localFilePath == null) || "".equals(localFilePath)) {
                        destFileNameBase = "image";
                        destFileNameExtension = ".jpg";
                    }
                }
                File outFolder;
                // From Froyo on, the platform supplies the public Pictures directory; older
                // versions build the same path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    final File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    outFolder = new File(pictureFolder, File.separator + "Little Nighmare Wallpaper");
                } else {
                    outFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Little Nighmare Wallpaper");
                }
                // Creates the whole folder chain if needed; if the folder still cannot be made,
                // the FileOutputStream in copyAssetToFile throws and this method returns null.
                if (!outFolder.exists()) {
                    outFolder.mkdirs();
                }
                String outputPath = outFolder.getAbsolutePath();
                if (outputPath != null) {
                    outputPath = uniqueFileName(outputPath, destFileNameBase, destFileNameExtension);
                }
                File outputFile = null;
                if (outputPath != null) {
                    exportedUri = Uri.parse(outputPath);
                    if (exportedUri != null) {
                        outputFile = new File(exportedUri.getPath());
                    }
                } else {
                    exportedUri = null;
                }
                if (outputFile != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws FileNotFoundException, an IOException, so
                        // the method returns null.
                        copyAssetToFile(getResources().getAssets().openFd(inputFilePath), outputFile);
                        // The scan runs asynchronously, so a MediaStore query right after export
                        // may not find the file yet; setAsWallpaper covers that case by inserting
                        // the row itself.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportedUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return exportedUri;
    }

    // Appends a counter to the name until no file with that name exists
    private static String uniqueFileName(final String dirPath, final String name, final String extension) {
        String fileName = name + extension;
        File file = new File(dirPath, fileName);
        int i = 0;
        // For name "wallpaper" and ".jpg" the tries run wallpaper.jpg, wallpaper1.jpg,
        // wallpaper2.jpg and so on; there is never a "0" suffix.
        while (file.exists()) {
            i++;
            fileName = name + i + extension;
            file = new File(dirPath, fileName);
        }
        return "file://" + dirPath + File.separator + fileName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks, logging and rethrowing any IOException so
     * the caller can report failure; both streams are closed in the finally block.
     */
    private static void copyAssetToFile(final AssetFileDescriptor source, final File out) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            final byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(source.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(out));
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    // Closing the buffered output stream flushes the last partial buffer; without
                    // it the file could end up short.
                    outputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    /**
     * Maps a grid index to an asset path by prefixing the gallery folder, or returns "" when the
     * resource entry is empty. An index outside the array throws ArrayIndexOutOfBoundsException,
     * so callers must pass a valid position.
     */
    private String getPhotoPath(final int index) {
        String result = "";
        final Resources res = getResources();
        final String[] fileNames = res.getStringArray(R.array.Gallery180435_photo_files);
        if (!"".equals(fileNames[index])) {
            result = "Gallery180435/gallery_875942_730153_180435/" + fileNames[index];
        }
        return result;
    }

    /**
     * Sets the photo at index as wallpaper by one of two routes. Before Gingerbread, and only
     * without chooser support, it writes the asset stream straight to WallpaperManager. Otherwise
     * it exports a copy, resolves a MediaStore content Uri for it and opens an ACTION_ATTACH_DATA
     * chooser. Failures show a toast, except when no content Uri can be obtained, which returns
     * silently.
     */
    private void setAsWallpaper(final int index) {
        if (!canSetWallpaper) {
            return;
        }
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.supportsChooser()) {
            final String imagePath = getPhotoPath(index);
            if (imagePath != "") {
                try {
                    // Set before setStream because the wallpaper-changed broadcast can arrive as
                    // soon as the stream is applied.
                    wallpaperSetPending = true;
                    try (InputStream imageStream = getResources().getAssets().open(imagePath)) {
                        WallpaperManager.getInstance(this).setStream(imageStream);
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (!canSetWallpaper) {
                return;
            }
            final String imagePath = getPhotoPath(index);
            Intent activityIntent;
            Uri tempPhotoUri;
            Uri attachUri = null;
            if (imagePath != "") {
                // canSetWallpaper is true at this point, so the export is named as a wallpaper
                // copy.
                tempPhotoUri = exportPhoto(index, canSetWallpaper);
                if (tempPhotoUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                final File imgFile = new File(tempPhotoUri.getPath());
                final String path = imgFile.getAbsolutePath();
                final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.Media._ID
                }, MediaStore.Images.Media.DATA + "=? ", new String[]{
                        path
                }, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    // Builds the item Uri by appending the row id to the images collection Uri,
                    // e.g. ".../images/media/42".
                    attachUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageId));
                } else if (imgFile.exists()) {
                    final ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, path);
                    attachUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (attachUri != null) {
                    activityIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    activityIntent.setDataAndType(attachUri, "image/*");
                    activityIntent.putExtra("mimeType", "image/*");
                } else {
                    return;
                }
                // The receiving app gets read and write grants on the content Uri only through
                // these flags.
                activityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                final Intent chooserIntent = Intent.createChooser(activityIntent, getString(R.string.set_as_chooser_title));
                // Needed because the chooser is started as a separate task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the chooser, a fallback screen is shown if one
                    // exists; otherwise the asset is written to WallpaperManager directly, as on
                    // the pre-Gingerbread route.
                    if (WallpaperSupport.hasFallback()) {
                        WallpaperSupport.showFallback(this);
                    } else {
                        try {
                            if (imagePath != "") {
                                try {
                                    wallpaperSetPending = true;
                                    try (InputStream imageStream = getResources().getAssets().open(imagePath)) {
                                        WallpaperManager.getInstance(this).setStream(imageStream);
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e2) {
                                    wallpaperSetPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e2) {
                        }
                    }
                }

            }
        }
    }

    /**
     * Opens the detail screen, looked up by class name, with the tapped position under
     * "index_position". CLEAR_TOP brings an existing instance of it to the front instead of
     * stacking another. If the class cannot be found, the tap does nothing.
     */
    @Override
    public final void onItemClick(final int index) {
        try {
            final Class<?> contentActivityClass = Class.forName("hd.wallpaper.littlenighmare.nzrl.Gallery180435_Content");
            final Intent contentActivityIntent = new Intent(this, contentActivityClass);
            contentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentActivityIntent.putExtra("index_position", index);
            ActivityNavigator.navigate(this, contentActivityIntent);
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery180435_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id carries the adapter position set in onCreateContextMenu, and the group id
     * selects the action. NO_POSITION (-1) means the holder no longer maps to an item, so the
     * event goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Group 1: set as wallpaper, group 3: share
        switch (item.getGroupId()) {
            case 1:
                if (!canSetWallpaper) {
                    break;
                }
                // Position and request code are stored before asking for permission because the
                // answer arrives later, in onRequestPermissionsResult, which reads
                // selectedPosition.
                permissionRequestCode = 2;
                selectedPosition = position;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final String rationaleMessage = getString(R.string.file_save_permission_request);
                        // Only the OK button goes on to request the permission; cancel or any
                        // other button leaves it unrequested.
                        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        break;
                                    default:
                                        return;
                                }
                                ActivityCompat.requestPermissions(Gallery180435.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                        };
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(Gallery180435.this);
                        builder.setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).create().show();
                    } else {
                        // The literal 2 matches permissionRequestCode and the case handled in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
                } else {
                    setAsWallpaper(selectedPosition);
                }
                // The event counts as handled even while the permission request is still pending.
                return true;
            case 2:
                break;
            case 3:
                if (canShare) {
                    Intent intent = null;
                    if (canShare) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        final String path = getPhotoPath(position);
                        if (path != "") {
                            // Shares through the app's asset content provider by appending the
                            // asset path to its authority Uri; the MIME type is always image/jpeg
                            // whatever the file's extension.
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://hd.wallpaper.littlenighmare.nzrl.provider.FileAssetProvider/" + path));
                            intent = Intent.createChooser(intent, getString(R.string.share_using));
                        } else {
                            intent = null;
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Menu.NONE (0) and any unknown group fall through to the superclass.
            case Menu.NONE:
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sizes the grid so that about three thumbnails fit across the shorter side of the display.
     * For 1080x1920, itemSize is min(360, 640) = 360 and spanCount is 1080 / 360 = 3, exact, so
     * itemSize stays 360. For 1000x1920, itemSize is min(333, 640) = 333; 1000 / 333 = 3 is below
     * 3.003, so spanCount becomes 4 and itemSize is reset to 1000 / 4 = 250.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final int THUMBNAIL_SIZE_COUNT_FACTOR = 3;
        super.onCreate(savedInstanceState);
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered after super.onCreate; onDestroy unregisters it.
        registerReceiver(wallpaperChangeReceiver, intentFilter);
        if (columnCount == -1) {
            columnCount = ColumnPreference.getColumnCount(this);
        }
        setToolbarTitle(R.string.Gallery180435_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Without a recycler view in the layout the grid setup is skipped, but the banner is still
        // loaded.
        if (recyclerView != null) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            itemSize = Math.min(
                    display.getWidth() / THUMBNAIL_SIZE_COUNT_FACTOR,
                    display.getHeight() / THUMBNAIL_SIZE_COUNT_FACTOR);

            spanCount = display.getWidth() / itemSize;
            if (spanCount < ((double) display.getWidth()) / itemSize) {
                spanCount += 1;
            }
            itemSize = display.getWidth() / spanCount;
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager lm;
            switch (layoutMode) {
                case 0:
                    lm = new LinearLayoutManager(this);
                    break;
                case 1:
                    lm = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    lm = new LinearLayoutManager(this);
                    break;
            }
            layoutManager = lm;
            recyclerView.setLayoutManager(layoutManager);
            photoAdapter = new PhotoAdapter(this, itemSize, this);
            if (layoutMode == 1) {
                // The 4.0f spacing decoration is added only in grid mode.
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(photoAdapter);
        }
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reloads the content banner into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; a receiver left registered would keep this
        // activity referenced after it is destroyed.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Request code for the pending permission request; the wallpaper action sets it to 2.
     */
    int permissionRequestCode;
    /**
     * Adapter position chosen from the context menu, kept so setAsWallpaper can run after
     * permission is granted.
     */
    private int selectedPosition;

    /**
     * Handles the storage permission answer for the wallpaper action. An empty grantResults array,
     * which occurs when the request is interrupted, and a denial both do nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsWallpaper(selectedPosition);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Supplies one thumbnail per entry in the index file array. Each thumbnail's asset path uses
     * the same folder prefix as getPhotoPath, and clicked positions are later resolved against the
     * photo file array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        int photoFilesResId = R.array.Gallery180435_photo_index_files;
        String[] fileNames;
        private final LayoutInflater inflater;
        private ImageCache imageLoader = null;
        private ItemClickListener clickListener;
        private int thumbnailSize;
        Resources resources;

        public PhotoAdapter(final Context context, final int thumbnailSize, final ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            fileNames = resources.getStringArray(photoFilesResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            // The grid shows exactly as many cells as the index array has entries.
            return fileNames.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if ((viewHolder != null) && (viewHolder.thumbnail != null)) {
                final String fileName = "Gallery180435/gallery_875942_730153_180435/" + fileNames[position];
                final ImageLoadCallback imageLoadCallback = new ImageLoadCallback(viewHolder.thumbnail, fileName);
                // The view is tagged with the file name before loading and the tag is cleared when
                // the cache returns a drawable at once; ImageLoadCallback gets the same view and
                // name for a later delivery.
                viewHolder.thumbnail.setTag(fileName);
                final BitmapDrawable bitmapDrawable = imageLoader.loadDrawable(fileName, imageLoadCallback);
                if (bitmapDrawable != null) {
                    viewHolder.thumbnail.setImageDrawable(bitmapDrawable);
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int position) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView attaches the view itself.
            final View photoView = layoutInflater.inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(photoView, thumbnailSize, clickListener);
        }

        /**
         * Gives each cell a square thumbnail of the computed size, sends taps to the click
         * listener and builds the context menu.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public PhotoViewHolder(final View itemView, final int thumbnailSize, final ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The context menu is attached only when at least one of its two actions is
                // available.
                if ((canSetWallpaper) || (canShare)) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square thumbnail of thumbnailSize by thumbnailSize pixels.
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(layoutParams);
                }

            }

            @Override
            public final void onClick(final View v) {
                if (clickListener != null) {
                    // May be NO_POSITION (-1) while the adapter is changing, and it is passed on
                    // unchanged.
                    final int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each menu item's id, and groups 1 and 3 select the action;
                // onContextItemSelected reads both back.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * A non-static inner class, so it can read and reset the activity's wallpaperSetPending flag.
     * Any wallpaper change that arrives while the flag is set triggers the success toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        public WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared so later wallpaper changes made outside this screen show no toast.
                wallpaperSetPending = false;
            }
        }
    }
}
