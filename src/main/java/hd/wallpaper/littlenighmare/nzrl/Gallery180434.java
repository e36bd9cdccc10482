/*
 * Shows a grid of bundled wallpaper images stored as app assets and lets the user open, share or
 * set one as wallpaper. onCreate sizes square thumbnails from the display and builds a
 * RecyclerView with PhotoAdapter, whose holders forward taps to onItemClick and build the
 * long-press menu. Menu picks arrive in onContextItemSelected, which either builds a share intent
 * for an asset content URI or, once write-storage permission is held, calls setAsWallpaper. That
 * method copies the asset to public Pictures storage through exportPhoto and offers it to a "set
 * as" chooser. The wallpaperPending flag and the registered receiver together produce a success
 * toast.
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

public class Gallery180434 extends AndromoActivity implements ItemClickListener {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; the rationale dialog
     * reads the same value through the requestCode field instead.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;

    // flag to indicate whether images should be shared
    private static boolean shareEnabled = true;

    // flag to indicate whether image should be set as wallpaper
    private static boolean wallpaperEnabled = !BuildChecks.isWallpaperDisabled();

    /**
     * Set from the layout in onCreate; if the layout has no R.id.recycler it stays null and no
     * adapter or layout manager is created.
     */
    protected RecyclerView recyclerView;

    /**
     * -1 means not yet loaded; onCreate fills it once from ColumnPreference, while the grid's span
     * count is derived from the display size.
     */
    int columnCount = -1;
    PhotoAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    private int lastIndex = -1;

    // request code used by the permission rationale dialog
    int requestCode;

    /**
     * Adapter position remembered while the storage permission request is in flight, so
     * onRequestPermissionsResult can call setAsWallpaper for the same item.
     */
    private int pendingItemId;

    // flag used to determine if we should report a toast when the wallpaper was apparently set
    private boolean wallpaperPending = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    /**
     * Thumbnail edge length in pixels, computed in onCreate and passed to PhotoAdapter so every
     * cell is square.
     */
    private int itemSize = 0;

    /**
     * Number of grid columns, computed in onCreate from the display width and itemSize.
     */
    private int spanCount = 0;

    // 0=list view, 1=grid view
    private int layoutMode = 1;

    // parent activity check
    private static final AndromoActivity.ParentActivityChecker parentReachability
            = new AndromoActivity.ParentActivityChecker();

    /**
     * Adapter over the thumbnail asset names in R.array.Gallery180434_photo_index_files. The same
     * position is used by getAssetPath as an index into R.array.Gallery180434_photo_files, so both
     * arrays must list the images in the same order.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Obtained from ImageCache.getInstance; onBindViewHolder treats a non-null result from
         * loadDrawable as an immediate cache hit.
         */
        private ImageCache imageLoader = null;
        private final LayoutInflater inflater;

        int photoIndexResId = R.array.Gallery180434_photo_index_files;
        Resources resources;
        String[] filePaths;

        private int thumbSize;

        /**
         * Receives taps from every holder; onCreate passes the activity itself.
         */
        private ItemClickListener listener;


        /**
         * Holder for one grid cell; it installs itself as both the click listener and the
         * context-menu listener on the cell view.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private ItemClickListener listener;

            public PhotoViewHolder(View v, int thumbSize, ItemClickListener listener) {
                super(v);
                this.listener = listener;
                v.setOnClickListener(this);
                // The context menu is attached only when at least one of its two entries would
                // appear, so a long press does nothing when both features are off.
                if (Gallery180434.wallpaperEnabled || Gallery180434.shareEnabled) {
                    v.setOnCreateContextMenuListener(this);
                }
                // The thumbnail is forced to a square of thumbSize pixels, which overrides
                // whatever size the layout XML gives it.
                this.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public void onClick(View v) {
                if (this.listener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the holder was
                    // unbound between the tap and this call; the value is passed on unchanged.
                    final int pos = this.getAdapterPosition();
                    this.listener.onItemClick(pos);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item id, so onContextItemSelected reads
                // the photo index from getItemId; group 1 marks "set wallpaper" and group 3 marks
                // "share".
                final int pos = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery180434.wallpaperEnabled) {
                    menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
                }
                if (Gallery180434.shareEnabled) {
                    menu.add(3, pos, 0, R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Reads the file list once at construction, so the item count stays fixed for the
         * adapter's lifetime.
         */
        public PhotoAdapter(Context context, int thumbSize, ItemClickListener listener) {
            super();

            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ImageCache.getInstance(context);

            this.resources = context.getResources();
            this.filePaths = resources.getStringArray(photoIndexResId);

            this.thumbSize = thumbSize;

            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return this.filePaths.length;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            PhotoViewHolder v = (PhotoViewHolder) holder;
            if (v != null && v.thumbnail != null) {
                // Thumbnail path relative to the assets root; getAssetPath uses the same directory
                // prefix for the full-size images.
                final String path = "Gallery180434/gallery_875942_730153_180434/" + this.filePaths[position];
                ImageLoadCallback callback = new ImageLoadCallback(v.thumbnail, path);
                // The tag is set to the requested path before the lookup and is cleared only when
                // a cached drawable is applied here. Otherwise it stays set, and
                // ImageLoadCallback, which holds the same view and path, handles the result.
                v.thumbnail.setTag(path);
                BitmapDrawable cachedDrawable = imageLoader.loadDrawable(path, callback);
                if (cachedDrawable != null) {
                    v.thumbnail.setImageDrawable(cachedDrawable);
                    v.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final Context context = parent.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            final View v = inflater.inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(v, thumbSize, listener);
        }
    }

    private Uri exportPhoto(final int id, final boolean forWallpaper) {
        // we save this photo to the photo gallery so it will be accessible
        // to the stock gallery app or other photo management apps via the Phone storage

        String filePath = null;
        Uri fileUri = null;

        String sourcePath = getAssetPath(id);
        if (sourcePath != "") {
            // The asset path is parsed as a Uri only to take its last path segment as the source
            // file name.
            fileUri = Uri.parse(sourcePath);
            if (fileUri != null) {
                // take the last path segment as filename
                final String inputPath = fileUri.getLastPathSegment();

                String outputName = inputPath;

                // obtain the file extension, default to '.jpg' if there is no file name
                final int dot = inputPath.lastIndexOf(".");
                // The extension keeps its dot, e.g. ".png"; a name without a dot gets no
                // extension.
                String outputExt = dot < 0 ? "" : inputPath.substring(dot);
                if (forWallpaper) {
                    if (inputPath == null || "".equals(inputPath)) {
                        outputName = "wallpaper";
                        outputExt = ".jpg";
                    } else {
                        outputName = "wallpaper";
                        outputExt = dot < 0 ? "" : inputPath.substring(dot);
                    }
                } else {
                    if (inputPath == null || "".equals(inputPath)) {
                        outputName = "image";
                        outputExt = ".jpg";
                    }
                }

                // write the photo to the photo pool directory
                File directory;
                // From Froyo on, the public Pictures directory comes from the platform; older
                // releases build the same location by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Little Nighmare Wallpaper"); // photos subdirectory name
                } else {
                    directory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "Little Nighmare Wallpaper");
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String destinationPath = directory.getAbsolutePath();

                if (destinationPath != null) {
                    filePath = buildUniqueFilePath(destinationPath, outputName, outputExt);
                }

                Uri resultingFileUri = null;
                File resultingFile = null;
                if (filePath != null) {
                    resultingFileUri = Uri.parse(filePath);
                    if (resultingFileUri != null) {
                        resultingFile = new File(resultingFileUri.getPath());
                    }
                }
                if (resultingFile != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws an IOException subclass, which is caught
                        // below so the method returns null.
                        AssetFileDescriptor source = getResources().getAssets().openFd(sourcePath);
                        copyAssetToFile(source, resultingFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultingFileUri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                }

                return resultingFileUri;
            }
        }

        return null;
    }

    private static String buildUniqueFilePath(final String directory, final String prefix, final String ext) {
        int cnt = 0;
        String filename = prefix + ext;
        File f = new File(directory, filename);
        while (f.exists()) {
            cnt++;
            filename = prefix + cnt + ext;
            f = new File(directory, filename);
        }
        return "file://" + directory + File.separator + filename;
    }

    /**
     * Streams the asset into the file in 8 KB chunks. Any IOException is logged and rethrown, so
     * exportPhoto can return null. The finally block closes the streams that were opened.
     */
    private static void copyAssetToFile(final AssetFileDescriptor source, final File file) throws IOException {
        byte[] buf = new byte[8192];
        InputStream is = null;
        OutputStream os = null;

        try {
            is = new BufferedInputStream(source.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Maps a grid position to a full-size asset path using R.array.Gallery180434_photo_files; an
     * empty entry yields "", which callers compare against. An id outside the array's range throws
     * ArrayIndexOutOfBoundsException, so callers must pass a valid adapter position.
     */
    private String getAssetPath(final int id) {
        final Resources r = getResources();
        String[] paths = r.getStringArray(R.array.Gallery180434_photo_files);
        String sourcePath = "";
        if (!"".equals(paths[id])) {
            sourcePath = "Gallery180434/gallery_875942_730153_180434/" + paths[id];
        }
        return sourcePath;
    }

    /**
     * Sets the image at position id as wallpaper by one of two routes. Before Gingerbread, when
     * WallpaperSupport reports no chooser, the asset stream goes straight to WallpaperManager.
     * Otherwise the image is exported to storage, resolved to a MediaStore content URI and offered
     * through an ACTION_ATTACH_DATA chooser. If no app handles that chooser, a fallback or direct
     * route is used.
     */
    private void setAsWallpaper(final int id) {
        if (wallpaperEnabled != true) {
            // do not set wallpaper
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            if (WallpaperSupport.supportsChooser() != true) {
                // set the wallpaper directly from the asset stream
                String sourcePath = getAssetPath(id);
                if (sourcePath != "") {
                    try {
                        // The flag is raised before setStream so the WALLPAPER_CHANGED broadcast
                        // that follows triggers the success toast in WallpaperSetReceiver; it is
                        // lowered again on failure.
                        wallpaperPending = true;
                        try (InputStream stream = getResources().getAssets().open(sourcePath)) {
                            WallpaperManager.getInstance(this).setStream(stream);
                        }
                        this.getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        // indicate failure
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
        }

        if (wallpaperEnabled) {
            final String sourcePath = getAssetPath(id);

            if (sourcePath != "") {
                // exportPhoto needs write access to external storage and returns null if the asset
                // cannot be copied.
                Uri contentUri = exportPhoto(id, true);
                if (contentUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                final File file = new File(contentUri.getPath());

                final String photoPath = file.getAbsolutePath();
                final Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{photoPath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    // For an image _ID of 42, this yields the external images table URI with "/42"
                    // appended.
                    contentUri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                } else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, photoPath);
                    contentUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // No row and no file on disk means the export did not land, so no chooser is
                    // shown.
                    contentUri = null;
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (contentUri != null) {
                    final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(contentUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    // The grant flags let the receiving app open the content URI.
                    setAsIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(setAsIntent,
                            getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    try {
                        this.startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // no app found to set the wallpaper
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.showFallback(this);
                        } else {
                            try {
                                // try setting the wallpaper anyway
                                if (sourcePath != "") {
                                    try {
                                        wallpaperPending = true;
                                        try (InputStream stream = getResources().getAssets().open(sourcePath)) {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        }
                                        this.getActivityTitleForAnalytics();
                                    } catch (IOException exStream) {
                                        // indicate failure
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException exNull) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        // the content activity is looked up by its class name
        try {
            // The detail screen is resolved by class name at run time; if that class cannot be
            // found, the ClassNotFoundException is swallowed and the tap does nothing.
            Class<?> contentClass = Class.forName("hd.wallpaper.littlenighmare.nzrl.Gallery180434_Content");
            Intent intent = new Intent(this, contentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail activity receives the tapped position under "index_position". CLEAR_TOP
            // closes any activities above an existing instance of it in the task.
            intent.putExtra("index_position", position);

            ActivityNavigator.navigate(this, intent);
        } catch (ClassNotFoundException ex) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery180434_activity_title);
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
        // return the array of strings of parent activity class names
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, keyed by "material".
        return parentReachability.isReachable(this, "material");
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
     * Dispatches long-press menu picks: the item id carries the adapter position and the group id
     * carries the action. Group 1 sets the wallpaper, group 3 shares, and groups without a case go
     * to the superclass. Groups 1, 2 and 3 always return true, even when their feature is off or
     * nothing is launched, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // RecyclerView.NO_POSITION is what getAdapterPosition returns for a
        // holder that is no longer bound. Such items are left to the superclass.
        if (id == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (Gallery180434.wallpaperEnabled) {
                        // Writing to public Pictures storage needs WRITE_EXTERNAL_STORAGE, so this
                        // route checks it first. Without the permission, the position is saved in
                        // pendingItemId and onRequestPermissionsResult resumes the operation.
                        int perm = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (perm == PackageManager.PERMISSION_GRANTED) {
                            setAsWallpaper(id);
                        } else {
                            // request missing permission
                            this.requestCode = REQUEST_CODE_WRITE_EXTERNAL_STORAGE;
                            this.pendingItemId = id;
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // explain why we want the permission
                                CharSequence text = getString(R.string.file_save_permission_request);

                                // display a request dialog
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button starts the request; cancel
                                        // leaves pendingItemId set, but nothing further happens.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // perform the request
                                            ActivityCompat.requestPermissions(Gallery180434.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    Gallery180434.this.requestCode);
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder = builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                // no explanation necessary
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                            }
                        }
                    }
                    return true;
                // Consumes group 2 without any action.
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (shareEnabled) {
                            sendIntent = new Intent(Intent.ACTION_SEND);

                            // The MIME type is JPEG regardless of the asset's extension.
                            sendIntent.setType("image/jpeg");
                            String sourcePath = getAssetPath(id);
                            // The receiving app reads the image through this content provider
                            // rather than from external storage, so sharing asks for no storage
                            // permission.
                            String contentProviderPrefix = "content://hd.wallpaper.littlenighmare.nzrl.provider.FileAssetProvider/";
                            if (sourcePath != "") {
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse(contentProviderPrefix + sourcePath));
                                // Wrapping the intent in a chooser lets the user pick the target
                                // app each time.
                                sendIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                            } else {
                                sendIntent = null;
                            }

                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

    }

    /**
     * Activity Lifecycle
     */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // detect completion of setting the wallpaper
        IntentFilter wallpaperIntent = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run, so a WALLPAPER_CHANGED broadcast after
        // setStream reaches WallpaperSetReceiver; paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, wallpaperIntent);

        if (columnCount == -1) {
            columnCount = ColumnPreference.getColumnCount(Gallery180434.this);
        }

        this.setToolbarTitle(R.string.Gallery180434_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // support extremely small and large screen sizes
        if (recyclerView != null) {
            // Cells are sized so a whole number of columns fills the width. itemSize starts at a
            // third of the shorter side, spanCount rounds width/itemSize up, and itemSize is then
            // recomputed from the width. At 1080x1920: min(360, 640)=360, and 1080/360 is exactly
            // 3, so there are 3 columns of 360. At 1000x1800: 333, 1000/333=3, but 3<3.003, so
            // there are 4 columns of 250. At 1920x1080: 360, so 5 is raised to 6, giving cells of
            // 320.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // display smaller of width and height
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = (display.getWidth() / itemSize);
            if (spanCount < (double) display.getWidth() / itemSize) {
                // increase span count
                spanCount += 1;
            }
            itemSize = display.getWidth() / spanCount;

            // improve performance by indicating the list size doesn't change
            recyclerView.setHasFixedSize(true);

            // layoutMode starts at 1 and is not reassigned in this class, so the grid branch is
            // taken; the list branch and the default both use a vertical LinearLayoutManager.
            switch (layoutMode) {
                case 0:
                    // list view
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // grid view
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);

            // The activity itself is the click listener, so taps come back to onItemClick.
            adapter = new PhotoAdapter(this, itemSize, this);

            switch (layoutMode) {
                case 0:
                    break;
                case 1:
                    // apply spacing
                    recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
                    break;
            }

            recyclerView.setAdapter(adapter);
        }

        // onDelayedAdLoad repeats the same banner call.
        LinearLayout contentViewLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

        // load ad banner if appropriate
        AdBannerLoader.loadBanner(this, contentViewLayout, AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // add the menu items defined in XML
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentViewLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

        // load ad banner if appropriate
        AdBannerLoader.loadBanner(this, contentViewLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Paired with registerReceiver in onCreate; leaving it registered would leak the receiver
        // once the activity is gone.
        super.onDestroy();

        // stop listening for wallpaper changes
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the storage request is handled here. The pending wallpaper action runs only if the
        // first result is granted; a denial or an empty result drops it silently.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                // If the request is cancelled, the result arrays are empty 
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted and we complete our pending operation
                    setAsWallpaper(this.pendingItemId);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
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
        // onCreate looks up R.id.recycler and R.id.contentAdLayout in this layout.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * The @WallpaperSetReceiver embedded class handles the broadcast intent which informs us that
     * wallpaper setting has completed. It's only used to display a toast.
     *
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        /**
         * Runs for every WALLPAPER_CHANGED broadcast while the receiver is registered. The toast
         * appears only when a direct setStream call has raised wallpaperPending, and clearing the
         * flag means one set yields one toast. A change made through the chooser route leaves the
         * flag false, so no toast is shown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending == true) {
                // we have assumed previously that the wallpaper was set successfully.
                // thus we should notify the user we suppose the wallpaper was set.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

    }
}
