/*
 * Shows a swipeable full-screen gallery of photos bundled as app assets, and lets the user toggle
 * captions, share a photo or set it as the wallpaper. The asset file names come from a string
 * array, and getPhotoFilePath and the pager adapter both put the same asset folder in front of
 * each entry, so an index means the same photo everywhere. Setting a wallpaper first passes a
 * storage permission check. It then either streams the asset straight into WallpaperManager, or
 * copies it to the public Pictures folder, registers it with MediaStore and offers an
 * ACTION_ATTACH_DATA chooser. A receiver registered in onCreate and removed in onDestroy shows a
 * success toast after a direct set. Caption visibility is one flag shared by every page fragment
 * and kept across recreation in the saved state bundle.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery180435_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Handles the system wallpaper-changed broadcast. The toast appears only when wallpaperPending
     * was set by a direct WallpaperManager call in this activity. Clearing the flag means a later
     * change made by another app shows nothing.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery180435_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery180435_Content.this.wallpaperPending = false;
            }
        }
    }

    /**
     * A single static checker shared by every instance of this activity, used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker navigationHelper = new AndromoActivity.ParentActivityChecker();
    int selectedIndex;
    /**
     * When true, onCreate opens the pager at the position passed in the launching intent's
     * "index_position" extra.
     */
    private boolean restoreIndexEnabled;
    /**
     * Fixed once at construction. When false, the wallpaper menu entries are removed and
     * setWallpaperAt does nothing.
     */
    private boolean wallpaperEnabled;
    private boolean shareEnabled;
    private boolean captionsEnabled;
    private final BroadcastReceiver wallpaperChangedReceiver;
    /**
     * Set to true just before a direct WallpaperManager.setStream call. It is reset when that call
     * fails, or when the receiver consumes it after showing its toast.
     */
    private boolean wallpaperPending;
    /**
     * Both are created in onCreate. Any method that touches them before onCreate has run would
     * dereference null.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Current caption visibility for all pages. It starts as captionsEnabled, is flipped by the
     * captions menu item and is saved under "CaptionState".
     */
    private boolean captionState;
    /**
     * Filled in onCreate and handed to each new PhotoViewerFragment created by the adapter.
     */
    private ImageCache photoLoader;
    /**
     * Set to 2 in ensureStoragePermission, the same code that onRequestPermissionsResult checks.
     */
    private int permissionRequestCode;

    public Gallery180435_Content() {
        super();
        this.selectedIndex = -1;
        this.restoreIndexEnabled = true;
        this.wallpaperEnabled = !BuildChecks.isWallpaperDisabled();
        this.shareEnabled = true;
        this.captionsEnabled = true;
        this.wallpaperChangedReceiver = new WallpaperSetReceiver();
        this.wallpaperPending = false;
        this.captionState = this.captionsEnabled;
        this.photoLoader = null;
    }

    private Uri exportPhoto(int index, boolean wallpaperMode) {
        String photoFilePath = this.getPhotoFilePath(index);
        File file = null;
        if(photoFilePath != "") {
        Uri wallpaperUri = Uri.parse(photoFilePath);
        if(wallpaperUri != null) {
            // For an asset path such as "folder/sub/cat.png", the last segment is "cat.png".
            String file_name = wallpaperUri.getLastPathSegment();
            // The substring is taken before the null and empty checks below. A name with no dot
            // has no extension.
            int dot = file_name.lastIndexOf(".");
            String file_type = dot < 0 ? "" : file_name.substring(dot);
            if(wallpaperMode) {
                if(file_name != null && !"".equals(file_name)) {
                    file_type = dot < 0 ? "" : file_name.substring(dot);
                    file_name = "wallpaper";
                }
                else {
                    file_name = "wallpaper";
                    file_type = ".jpg";
                }
            }
            else if(file_name == null || "".equals(file_name)) {
                file_name = "image";
                file_type = ".jpg";
            }

            File saveFolder;
            // The public Pictures directory API exists from API 8; older versions build the same
            // location by hand under the external storage root.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Little Nighmare Wallpaper");
            }
            else {
                saveFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Little Nighmare Wallpaper");
            }

            if(!saveFolder.exists()) {
                // The result of mkdirs is ignored. If the folder cannot be created, the copy below
                // fails and null is returned.
                saveFolder.mkdirs();
            }

            String saveFolderAbsolutePath = saveFolder.getAbsolutePath();
            if(saveFolderAbsolutePath != null) {
                saveFolderAbsolutePath = uniqueFilePath(saveFolderAbsolutePath, file_name, file_type);
            }

            if(saveFolderAbsolutePath != null) {
                wallpaperUri = Uri.parse(saveFolderAbsolutePath);
                if(wallpaperUri != null) {
                    file = new File(wallpaperUri.getPath());
                }
            }
            else {
                wallpaperUri = null;
            }

            if(file != null) {
                try {
                    // openFd works only for assets stored uncompressed in the package; any other
                    // asset throws an IOException here, and null is returned.
                    copyAssetToFile(this.getResources().getAssets().openFd(photoFilePath), file);
                    // Asks the media scanner to index the new file so that gallery apps and
                    // MediaStore can see it.
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperUri));
                }
                catch(IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return wallpaperUri;
        }
      }
        return null;
    }

    private static String uniqueFilePath(String directory, String name, String extension) {
        String savedFile = name + extension;
        File target = new File(directory, savedFile);
        int i = 0;
        while(target.exists()) {
            savedFile = name + (i + 1) + extension;
            target = new File(directory, savedFile);
            ++i;
        }

        return "file://" + directory + File.separator + savedFile;
    }

    /**
     * Gate in front of every wallpaper action, because the chooser path writes to external
     * storage. If the permission is already granted, it sets the wallpaper for the current page at
     * once. Otherwise it requests the permission, possibly after a rationale dialog, and the
     * wallpaper is set later from onRequestPermissionsResult when request code 2 comes back
     * granted.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestString = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPermissionRequestClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button but the positive one dismisses the dialog without asking for
                        // the permission.
                        if(which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        ActivityCompat.requestPermissions(Gallery180435_Content.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery180435_Content.this.permissionRequestCode);
                    }
                };
                new AlertDialog.Builder(this).setMessage(permissionRequestString).setPositiveButton(android.R.string.ok, onPermissionRequestClickListener).setNegativeButton(android.R.string.cancel, onPermissionRequestClickListener).create().show();
            } else {
                // The literal 2 matches permissionRequestCode and the check in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
            // Returning here defers the wallpaper action to the permission callback instead of
            // writing without the grant.
            return;
        }
        this.setWallpaperAt(this.pager.getCurrentItem());
    }

    /**
     * Indexes outside the adapter's range are ignored, for example position + 1 while on the last
     * page. The fragment is obtained through the adapter's overridden instantiateItem, which also
     * refreshes its entry in fragmentReferences.
     */
    private void setFragmentCaptions(int index, boolean state, boolean animate) {
        if(index >= 0 && index < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, index);
            if(fragment != null) {
                fragment.setCaptionVisible(state, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks until read returns -1. Both streams are
     * closed in the finally block, input first. Any IOException is printed and rethrown, so
     * exportPhoto sees the failure and returns null.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while(true) {
                int len = inputStream.read(buffer);
                if(len == -1) {
                    break;
                }

                outputStream.write(buffer, 0, len);
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            try {
                if(inputStream != null) {
                    inputStream.close();
                }

                if(outputStream != null) {
                    outputStream.close();
                }
            }
            catch(IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    /**
     * Builds a chooser around an ACTION_SEND intent whose stream is a content Uri served by the
     * app's asset provider, so sharing needs no copy on storage. It returns null when sharing is
     * off or the index has no asset file. The MIME type is always image/jpeg, whatever the file's
     * extension.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;
        if(this.shareEnabled) {
            Uri uri = null;
            if(this.shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoFilePath = this.getPhotoFilePath(index);
                if(photoFilePath != "") {
                    uri = Uri.parse("content://hd.wallpaper.littlenighmare.nzrl.provider.FileAssetProvider/" + photoFilePath);
                }
                else {
                    shareIntent = null;
                }

                if(uri != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            }

            if(shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Returns the asset path for index, made of the gallery folder prefix followed by the array
     * entry. It returns "" for an index out of range or an empty entry, and callers check for that
     * value. For example, index 0 with entry "p1.jpg" gives the folder prefix followed by
     * "p1.jpg".
     */
    private String getPhotoFilePath(int index) {
        String filePath = "";
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery180435_photo_files);
        if(index >= 0 && index < photoFiles.length && !"".equals(photoFiles[index])) {
            filePath = "Gallery180435/gallery_875942_730153_180435/" + photoFiles[index];
        }
        
        return filePath;
    }

    /**
     * Chooses between two paths. Below API 9, without chooser support, the asset is streamed
     * directly into WallpaperManager. Otherwise the photo is exported, a MediaStore Uri is found
     * or created for the copy, and an ACTION_ATTACH_DATA chooser lets the user pick the app that
     * sets it. If no app handles that intent, WallpaperSupport's fallback is shown when available;
     * otherwise the direct stream path is used.
     */
    private void setWallpaperAt(int index) {
        String photoFilePath;
        Uri value_data;
        ContentValues content;
        Intent wallpaperIntent;
        Intent chooserIntent;
        int index_uri;
        Cursor cursor;
        if(this.wallpaperEnabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.supportsChooser()) {
                photoFilePath = this.getPhotoFilePath(index);
                if(photoFilePath == "") {
                    return;
                }

                try {
                    // The flag is set before the call so that the wallpaper-changed broadcast that
                    // follows produces the success toast.
                    this.wallpaperPending = true;
                    try(InputStream wallpaperInputStream = this.getResources().getAssets().open(photoFilePath)) {
                        WallpaperManager.getInstance(this).setStream(wallpaperInputStream);
                    }
                    this.getActivityTitleForAnalytics();
                }
                catch(IOException ex4) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            else if(this.wallpaperEnabled) {
                photoFilePath = this.getPhotoFilePath(index);
                if(photoFilePath == "") {
                    return;
                }

                value_data = null;
                // exportPhoto returns null when the photo could not be copied. The chooser path
                // needs a real file on storage because it hands a MediaStore Uri to other apps.
                Uri uri = this.exportPhoto(index, this.wallpaperEnabled);
                if(uri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                File photoFile = new File(uri.getPath());
                String photoFileAbsolutePath = photoFile.getAbsolutePath();
                ContentResolver resolver = this.getContentResolver();
                Uri media_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = new String[] {"_id"};
                String selection = "_data=? ";
                // Looks for an existing MediaStore image row whose _data column equals the
                // exported file's absolute path.
                cursor = resolver.query(media_uri, projection, selection, new String[] {photoFileAbsolutePath}, null);
                if(cursor != null && cursor.moveToFirst()) {
                    // Reuses that row: its _id is appended to the images content Uri. For example,
                    // id 42 gives the images Uri followed by "/42".
                    index_uri = cursor.getInt(cursor.getColumnIndex("_id"));
                    Uri content_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    value_data = Uri.withAppendedPath(content_uri, String.valueOf(index_uri));
                }
                else if(photoFile.exists()) {
                    // No row yet, for example because the scanner has not finished, so a row is
                    // inserted with just the file path to obtain a content Uri.
                    content = new ContentValues();
                    content.put("_data", photoFileAbsolutePath);
                    value_data = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
                }
                if(cursor != null) {
                    cursor.close();
                }

                // If neither the lookup nor the insert produced a Uri, nothing is launched and no
                // message is shown.
                if(value_data != null) {
                    wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(value_data, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    // The read and write grants let the receiving app open the content Uri.
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    chooserIntent = Intent.createChooser(wallpaperIntent, this.getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start as its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        this.startActivity(chooserIntent);
                    }
                    catch(ActivityNotFoundException ex) {
                        // Reached when no installed app handles ACTION_ATTACH_DATA for images.
                        if(WallpaperSupport.hasFallback()) {
                            WallpaperSupport.showFallback(this);
                        }
                        else {
                            try {
                                if(photoFilePath != "") {
                                    try {
                                        this.wallpaperPending = true;
                                        try(InputStream wallpaperInputStream = this.getResources().getAssets().open(photoFilePath)) {
                                            WallpaperManager.getInstance(this).setStream(wallpaperInputStream);
                                        }
                                        this.getActivityTitleForAnalytics();
                                    }
                                    catch(IOException ex2) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch(NullPointerException ex3) {
                            }
                        }
                    }
                }
            }
        }
    }

    // Scroll state changes need no handling.
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    // While scrolling, keep the captions of the current and the next page in sync.
    @Override
    public final void onPageScrolled(int position, float positionPercentage, int positionOffsetPixels) {
        // Applies the current caption state, without animation, to the page being scrolled and its
        // right neighbour, so a page sliding into view already matches.
        this.setFragmentCaptions(position, this.captionState, false);
        this.setFragmentCaptions(position + 1, this.captionState, false);
    }

    // A page has been selected.
    @Override
    public final void onPageSelected(int position) {
        this.pager.activeView = null;
        this.setFragmentCaptions(position, this.captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery180435_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if(detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if(detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected  boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = this.pager.getCurrentItem();
        if(index != -1) {
            switch(item.getGroupId()) {
                case 1: {
                    if(this.wallpaperEnabled) {
                        this.ensureStoragePermission();
                    }

                    result = true;
                    return result;
                }
                case 2: {
                    result = true;
                    return result;
                }
                case 3: {
                    if(this.shareEnabled) {
                        Intent shareIntent = this.createShareIntent(index);
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    result = true;
                    return result;
                }
            }

            return super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery180435_activity_title);
        boolean restoredCaptionState = true;
        if(savedInstanceState != null) {
            // With a saved bundle, the saved value wins, and a missing key falls back to true.
            restoredCaptionState = savedInstanceState.getBoolean("CaptionState", restoredCaptionState);
        }
        else {
            restoredCaptionState = this.captionsEnabled;
        }

        this.captionState = restoredCaptionState;
        this.photoLoader = ImageCache.getInstance(this);
        IntentFilter wallpaperChangedIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(this.wallpaperChangedReceiver, wallpaperChangedIntentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // 16dp between pages. For example, at
        // density 2.0 this is 32px.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.restoreIndexEnabled) {
            Bundle extras = this.getIntent().getExtras();
            // A missing extra or a value of -1 leaves the pager on its first page. Passing false
            // jumps without a scroll animation.
            int index = extras == null ? -1 : extras.getInt("index_position", -1);
            if(index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }

        LinearLayout linear_layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // The banner is requested here and again in onDelayedAdLoad, both into the same container.
        AdBannerLoader.loadBanner(this, linear_layout, AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            // Menu groups 1 and 3 are what onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is pruned for disabled features. Share is added in code with id
        // R.id.share so that onOptionsItemSelected handles it.
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(item != null) {
                // The share action always sits in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Sets the show-as-action mode again and gives the item its share icon.
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linear_layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, linear_layout, AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay matched.
        this.unregisterReceiver(this.wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int index;
        switch(id) {
            case R.id.captions: {
                // XOR with true flips the flag.
                this.captionState ^= true;
                // The visible page animates its caption change. Every other live fragment found
                // through the adapter's weak references is updated without animation, so offscreen
                // pages already match when swiped to. Cleared or missing references give null and
                // are skipped.
                index = this.pager.getCurrentItem();
                this.setFragmentCaptions(index, this.captionState, true);
                int fragment_index = 0;
                while(fragment_index < this.pagerAdapter.getCount()) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentReferences.get(fragment_index);
                    if(reference != null) {
                        fragment = reference.get();
                    }

                    PhotoViewerFragment photo_viewer_fragment = (PhotoViewerFragment)fragment;
                    if(fragment_index != index && photo_viewer_fragment != null) {
                        photo_viewer_fragment.setCaptionVisible(this.captionState, false);
                    }

                    ++fragment_index;
                }

                return true;
            }
            case R.id.set_as_wallpaper: {
                this.ensureStoragePermission();
                return true;
            }
            case R.id.share: {
                // Shares the photo on the page currently shown.
                Intent shareIntent = this.createShareIntent(this.pager.getCurrentItem());
                this.startActivity(shareIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 comes only from ensureStoragePermission. The wallpaper is set for
        // whatever page is current when the answer arrives.
        if (requestCode == 2) {
            // If the permission is denied, nothing happens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setWallpaperAt(this.pager.getCurrentItem());
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Runs after onCreate. It applies the same saved value again with the same true
            // default.
            this.captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Stored under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", this.captionState);
        }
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
        // The layout must contain the pager and contentAdLayout views that onCreate looks up.
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Supplies one PhotoViewerFragment per entry in the photo files array. It keeps weak
     * references by position so that the activity can reach live fragments, for the caption
     * toggle, without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentReferences;


        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentReferences = new HashMap<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the weak reference but keeps the map key, so later lookups for this position
            // return a reference whose get gives null.
            WeakReference<Fragment> reference = this.fragmentReferences.get(position);
            if(reference != null) {
                reference.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the photo files array, read from resources on every
            // call.
            return Gallery180435_Content.this.getResources().getStringArray(R.array.Gallery180435_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            String photo_file;
            Fragment fragment = null;
            Resources resources = Gallery180435_Content.this.getResources();
            if(resources == null) {
                return fragment;
            }

            String[] photo_files = resources.getStringArray(R.array.Gallery180435_photo_files);
            String[] photo_titles = resources.getStringArray(R.array.Gallery180435_photo_titles);
            String[] photo_captions = resources.getStringArray(R.array.Gallery180435_photo_captions);
            if(photo_files != null && photo_titles != null && photo_captions != null) {
                // Builds the same asset path as getPhotoFilePath, but without its empty-entry
                // check.
                photo_file = "Gallery180435/gallery_875942_730153_180435/" + photo_files[position];
                String photo_title = photo_titles[position];
                String photo_caption = photo_captions[position];
                // The current captionState is passed so that a newly created page opens with the
                // caption visibility already in force.
                fragment = PhotoViewerFragment.newInstance(photo_file, photo_title, photo_caption, Gallery180435_Content.this.captionState, Gallery180435_Content.this.photoLoader);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if(item == null) {
                return item;
            }

            PhotoViewerFragment fragment = (PhotoViewerFragment)item;
            // Clears any older reference for this position before storing the new one, so the map
            // always points at the latest fragment for each page.
            WeakReference<Fragment> reference = this.fragmentReferences.get(position);
            if(reference != null) {
                reference.clear();
            }

            this.fragmentReferences.put(position, new WeakReference<>(fragment));
            return item;
        }
    }

}
