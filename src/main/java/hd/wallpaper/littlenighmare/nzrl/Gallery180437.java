/*
 * Shows a grid of bundled asset photos and lets a long-press menu set one as the wallpaper or
 * share it. onCreate sizes square thumbnails from the display and fills a RecyclerView through
 * PhotoAdapter. Its view holders pass taps to onItemClick and build the context menu, using the
 * adapter position as the menu item id. Choosing wallpaper first checks storage permission and
 * keeps the position in pendingItemId, so onRequestPermissionsResult can resume the action later.
 * setAsWallpaper then either streams the asset straight to WallpaperManager or copies it to public
 * Pictures storage and offers a chooser. A receiver registered in onCreate and unregistered in
 * onDestroy shows a success toast only while wallpaperSetPending is set.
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
import android.content.pm.PackageManager;
import android.content.IntentFilter;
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

public class Gallery180437 extends AndromoActivity implements ItemClickListener {
    /**
     * Static so the nested PhotoViewHolder can read these flags when it decides whether to attach
     * a context menu and which entries to add.
     */
    private static boolean showShareAction;
    /**
     * False when BuildChecks reports wallpaper as disabled; then the menu entry is not added and
     * setAsWallpaper returns without doing anything.
     */
    private static boolean showWallpaperAction;

    /**
     * Set to 2 before asking for storage permission; the rationale dialog's listener passes this
     * value to requestPermissions.
     */
    int requestCode;
    /**
     * Adapter position waiting for the wallpaper action, kept across the permission request so
     * onRequestPermissionsResult can finish the job.
     */
    private int pendingItemId;
    private static AndromoActivity.ParentActivityChecker parentChecker;

    static {
        Gallery180437.showShareAction = true;
        Gallery180437.showWallpaperAction = !BuildChecks.isWallpaperDisabled();
        Gallery180437.parentChecker = new AndromoActivity.ParentActivityChecker();
    }

    PhotoAdapter photoAdapter;
    /**
     * -1 means not read yet; onCreate fills it once from ColumnPreference.
     */
    int columnCount = -1;
    private int unusedIndex = -1;
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by
     * WallpaperSetReceiver, so the success toast appears only while such a write is outstanding.
     */
    private boolean wallpaperSetPending;
    private final BroadcastReceiver wallpaperReceiver;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * thumbnailSize and spanCount are computed from the display in onCreate; the zeros set in the
     * constructor are never used for layout.
     */
    private int thumbnailSize;
    private int spanCount;
    /**
     * 1 selects a spaced grid, 0 or any other value a vertical list; the constructor fixes it at
     * 1.
     */
    private int layoutMode;

    public Gallery180437() {
        super();
        this.wallpaperSetPending = false;
        this.wallpaperReceiver = new WallpaperSetReceiver();
        this.thumbnailSize = 0;
        this.spanCount = 0;
        this.layoutMode = 1;
    }

    private Uri copyPhotoToGallery(int photoIndex, boolean forWallpaper) {
        File file = null;
        String photoPath = this.getPhotoPath(photoIndex);
        if (!photoPath.equals("")) {
            Uri assetPathUri = Uri.parse(photoPath);
            if (assetPathUri != null) {
                String photoFileName = assetPathUri.getLastPathSegment();
                // A file name with no '.' has no extension.
                int dot = photoFileName.lastIndexOf(".");
                // Example: for "p1.jpg", dot is 2 and photoExt is ".jpg", which keeps the leading
                // dot.
                String photoExt = dot < 0 ? "" : photoFileName.substring(dot);
                String fileName;
                String ext;
                if (forWallpaper) {
                    if (photoFileName == null || "".equals(photoFileName)) {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    }
                    else {
                        ext = photoExt;
                        fileName = "wallpaper";
                    }
                }
                else if (photoFileName == null || "".equals(photoFileName)) {
                    fileName = "image";
                    ext = ".jpg";
                }
                else {
                    fileName = photoFileName;
                    ext = photoExt;
                }
                File destDir;
                // FROYO and later use the platform's public Pictures directory; older versions
                // build the same kind of path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Little Nighmare Wallpaper");
                }
                else {
                    destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Little Nighmare Wallpaper");
                }
                // The folder tree is created on first use so the FileOutputStream in
                // copyAssetToFile has a parent directory.
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                String uniqueFileUrl = destDir.getAbsolutePath();
                if (uniqueFileUrl != null) {
                    uniqueFileUrl = buildUniqueFileUrl(uniqueFileUrl, fileName, ext);
                }
                Uri destUri = null;
                if (uniqueFileUrl != null) {
                    destUri = Uri.parse(uniqueFileUrl);
                    if (destUri != null) {
                        file = new File(destUri.getPath());
                    }
                }
                if (file != null) {
                    try {
                        AssetFileDescriptor afd = this.getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(afd, file);
                        // Asks the media scanner to index the new file, so that MediaStore can
                        // hold a row whose _data is this path, which setAsWallpaper queries for.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
                        return destUri;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy returns null, so no missing or partial file is offered.
                        return null;
                    }
                }
                return destUri;
            }
        }
        return null;
    }

    private static String buildUniqueFileUrl(String baseDirPath, String fileName, String ext) {
        String uniqueFileName = fileName + ext;
        File file = new File(baseDirPath, uniqueFileName);
        for (int num = 0; file.exists() == true; file = new File(baseDirPath, uniqueFileName)) {
            uniqueFileName = fileName + ++num + ext;
        }
        return "file://" + baseDirPath + File.separator + uniqueFileName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks through buffered streams. Errors are logged
     * and rethrown, so copyPhotoToGallery can catch them and return null. The finally block closes
     * the input first, then the output; closing the buffered output also flushes its remaining
     * bytes to the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        InputStream imageInputStream = null;
        OutputStream imageOutputStream = null;
        try {
            imageInputStream = new BufferedInputStream(afd.createInputStream());
            imageOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            final byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, and n may be smaller than the buffer, so
            // only the first n bytes are written each time.
            while ((n = imageInputStream.read(buffer)) != -1) {
                imageOutputStream.write(buffer, 0, n);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (imageInputStream != null) {
                    imageInputStream.close();
                }
                if (imageOutputStream != null) {
                    imageOutputStream.close();
                }
            }
            catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    /**
     * Turns an adapter position into an asset path: it looks up the Gallery180437_photo_files
     * string array and prefixes the gallery's asset folder. An empty entry yields an empty string,
     * which callers treat as no photo. photoIndex must lie within the array, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int photoIndex) {
        Resources res = this.getResources();
        String[] fileList = res.getStringArray(R.array.Gallery180437_photo_files);
        if (!"".equals(fileList[photoIndex])) {
            return "Gallery180437/gallery_875942_730153_180437/" + fileList[photoIndex];
        }
        return "";
    }

    /**
     * Does nothing unless the wallpaper action is enabled. Before GINGERBREAD, and when
     * WallpaperSupport reports no chooser, the asset is streamed directly to WallpaperManager.
     * Otherwise the photo is copied to shared storage and found in or added to MediaStore to get a
     * content Uri. That Uri is offered through an ACTION_ATTACH_DATA chooser so the user picks the
     * app that applies it.
     */
    private void setAsWallpaper(int itemId) {
        if (Gallery180437.showWallpaperAction) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.supportsChooser()) {
                String photoPath = this.getPhotoPath(itemId);
                if (photoPath != "") {
                    try {
                        // Set before the write so the WALLPAPER_CHANGED broadcast that follows
                        // shows the success toast; reset in the catch so a failed write shows only
                        // the failure toast.
                        this.wallpaperSetPending = true;
                        // try-with-resources closes the asset stream even when setStream throws.
                        try (InputStream photoInputStream = this.getResources().getAssets().open(photoPath)) {
                            WallpaperManager.getInstance(this).setStream(photoInputStream);
                        }
                        this.getActivityTitleForAnalytics();
                    }
                    catch (IOException e) {
                        this.wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
            else {
                if (Gallery180437.showWallpaperAction) {
                    final String photoPath2 = this.getPhotoPath(itemId);
                    if (photoPath2 != "") {
                        // showWallpaperAction is true on this path, so the copy is named
                        // "wallpaper" with a counter added as needed.
                        final Uri contentUri = this.copyPhotoToGallery(itemId, Gallery180437.showWallpaperAction);
                        // copyPhotoToGallery returns null when the photo could not be copied.
                        if (contentUri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                        final File file = new File(contentUri.getPath());
                        final String absolutePath = file.getAbsolutePath();
                        Uri editUri = null;
                        // Looks for an existing MediaStore image row whose _data column equals the
                        // copy's absolute path; that row's _id is appended to the images Uri.
                        final Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { absolutePath }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            final int imageId = cursor.getInt(cursor.getColumnIndex("_id"));
                            editUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                        }
                        else if (file.exists()) {
                            final ContentValues contentValues = new ContentValues();
                            contentValues.put("_data", absolutePath);
                            editUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // When neither the query nor the insert yields a Uri, the method returns
                        // without opening a chooser or showing a message.
                        if (editUri != null) {
                            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(editUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // grant read and write URI permission
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            final Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.getActivityTitleForAnalytics();
                            try {
                                this.startActivity(chooserIntent);
                            }
                            catch (ActivityNotFoundException ane) {
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                }
                                else {
                                    try {
                                        if (!photoPath2.equals("")) {
                                            try {
                                                this.wallpaperSetPending = true;
                                                try (InputStream inputStream = this.getResources().getAssets().open(photoPath2)) {
                                                    WallpaperManager.getInstance(this).setStream(inputStream);
                                                }
                                                this.getActivityTitleForAnalytics();
                                            }
                                            catch (IOException e2) {
                                                this.wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException nullPointerException) {
                                        // ignored
                                    }
                                }
                            }
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    @Override
    public final void onItemClick(int photoIndex) {
        try {
            final Class<?> cls = Class.forName("hd.wallpaper.littlenighmare.nzrl.Gallery180437_Content");
            final Intent intent = new Intent(this, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", photoIndex);
            ActivityNavigator.navigate(this, intent);
        }
        catch (ClassNotFoundException ex) {}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery180437_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
       return Gallery180437.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
       return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id carries the adapter position from onCreateContextMenu; NO_POSITION
        // falls through to the superclass.
        if (itemId != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (Gallery180437.showWallpaperAction) {
                        // pendingItemId keeps the position until the permission result arrives,
                        // because the menu item is gone by then.
                        this.requestCode = 2;
                        this.pendingItemId = itemId;
                        // Writing the copy to public external storage needs this permission first.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // If the user has refused before, a dialog explains the request first;
                            // otherwise the system prompt is shown straight away.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                final String message = this.getString(R.string.file_save_permission_request);
                                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                                        // Any button but the positive one dismisses the dialog
                                        // without asking for the permission.
                                        if (which != DialogInterface.BUTTON_POSITIVE) {
                                            return;
                                        }
                                        // requestCode is 2 here, matching the request code that
                                        // onRequestPermissionsResult handles.
                                        ActivityCompat.requestPermissions(Gallery180437.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Gallery180437.this.requestCode);
                                    }
                                };
                                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                            }
                            else {
                                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                            }
                            // The item counts as handled now; the wallpaper step runs later from
                            // onRequestPermissionsResult, and only if permission is granted.
                            return true;
                        }
                        // Permission is already held, so the wallpaper step runs at once.
                        this.setAsWallpaper(this.pendingItemId);
                        break;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (Gallery180437.showShareAction) {
                        Intent shareIntent;
                        if (Gallery180437.showShareAction) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            // The MIME type is always image/jpeg, whatever the asset's extension.
                            shareIntent.setType("image/jpeg");
                            final String photoPath = this.getPhotoPath(itemId);
                            if (photoPath != "") {
                                // The receiving app reads the asset through a content Uri on the
                                // app's FileAssetProvider authority with the asset path appended,
                                // so nothing is copied to storage.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://hd.wallpaper.littlenighmare.nzrl.provider.FileAssetProvider/" + photoPath));
                                shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
                            }
                            else {
                                // An empty asset entry leaves nothing to share; the item is still
                                // consumed, with no chooser shown.
                                shareIntent = null;
                            }
                        }
                        else {
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                        break;
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Group 1, group 2, and a share with no intent all end here as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.registerReceiver(this.wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        if (this.columnCount == -1) {
            this.columnCount = ColumnPreference.getColumnCount(this);
        }
        this.setToolbarTitle(R.string.Gallery180437_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        if (this.recyclerView != null) {
            Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            this.spanCount = display.getWidth() / this.thumbnailSize;
            // Integer division truncates; comparing it with the double quotient adds one column
            // when there is a remainder.
            if (this.spanCount < (double)display.getWidth() / this.thumbnailSize) {
                ++this.spanCount;
            }
            // Example: 1920x1080 gives min(640, 360) = 360, then 1920 / 360 = 5, rounded up to 6
            // because of 5.33, so the side is 1920 / 6 = 320. At 1080x1920 the side stays 360 in 3
            // columns.
            this.thumbnailSize = display.getWidth() / this.spanCount;
            this.recyclerView.setHasFixedSize(true);
            switch (this.layoutMode) {
                case 0: {
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    this.layoutManager = new GridLayoutManager(this, this.spanCount);
                    break;
                }
                default: {
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }this.recyclerView.setLayoutManager(this.layoutManager);
            this.photoAdapter = new PhotoAdapter(this, this.thumbnailSize, this);
            if (this.layoutMode == 1) {
                // The spacing decoration is added only in grid mode, with 4.0f as its spacing
                // argument.
                this.recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0f));
            }
            this.recyclerView.setAdapter(this.photoAdapter);
        }
        // Loads the content banner into the contentAdLayout container; onDelayedAdLoad repeats
        // this same call.
        AdBannerLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsWallpaper(this.pendingItemId);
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
        this.setContentView(R.layout.photo_index_main);
    }

    /**
     * Binds the entries of Gallery180437_photo_index_files to square thumbnails; the item count is
     * that array's length. The positions it reports are used by the activity to index the
     * photo_files array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter
    {
        private ImageCache imageCache;
        int photoIndexResId;
        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;
        private int thumbnailSize;
        private ItemClickListener listener;

        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener listener) {
            this.photoIndexResId = R.array.Gallery180437_photo_index_files;
            this.imageCache = null;

            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = this.resources.getStringArray(this.photoIndexResId);
            this.thumbnailSize = thumbnailSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int index) {
            final PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder;
            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {
                // The full asset path is kept as the view's tag while the image loads; a cache hit
                // sets the drawable at once and clears the tag.
                String path = "Gallery180437/gallery_875942_730153_180437/" + this.photoFiles[index];
                ImageLoadCallback callback = new ImageLoadCallback(photoViewHolder.thumbnail, path);
                photoViewHolder.thumbnail.setTag(path);
                // loadDrawable can return null, in which case the view keeps its tag and is left
                // for the callback built above with this view and path.
                BitmapDrawable imageFromCache = this.imageCache.loadDrawable(path, callback);
                if (imageFromCache != null) {
                    photoViewHolder.thumbnail.setImageDrawable(imageFromCache);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            return new PhotoViewHolder(view, this.thumbnailSize, this.listener);
        }

        /**
         * Sizes the thumbnail to the computed square and forwards clicks and long-press menus
         * using getAdapterPosition, which is NO_POSITION for a holder whose item is being removed.
         * The context menu listener is attached only when at least one action is enabled.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            private ItemClickListener listener;
            ImageView thumbnail;
            public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener listener) {
                super(itemView);
                this.thumbnail = null;

                this.listener = listener;
                itemView.setOnClickListener(this);
                if (Gallery180437.showWallpaperAction || Gallery180437.showShareAction) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(final View view) {
                if (this.listener != null) {
                    final int adapterPosition = this.getAdapterPosition();
                    // The position is passed on unchanged, so NO_POSITION (-1) can reach
                    // onItemClick and become the index_position extra.
                    this.listener.onItemClick(adapterPosition);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes the menu item id and the group id picks the action, which
                // onContextItemSelected decodes.
                final int adapterPosition = this.getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery180437.showWallpaperAction) {
                    contextMenu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (Gallery180437.showShareAction) {
                    contextMenu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Listens for WALLPAPER_CHANGED and shows the success toast once for each pending direct
     * write. It clears the flag, so later wallpaper changes made elsewhere do not show the toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery180437.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery180437.this.wallpaperSetPending = false;
            }
        }
    }
}
