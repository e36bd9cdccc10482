/*
 * Shows the bundled gallery images in a swipeable pager, one PhotoViewerFragment per entry of the
 * photo files array, with menu actions to toggle captions, share the current photo as a provider
 * content URI, or set it as the wallpaper. A wallpaper request goes from a menu tap through
 * checkStoragePermission and, once storage writes are allowed, into applyWallpaper. That method
 * copies the asset to a uniquely named file under the public Pictures folder, finds or adds its
 * MediaStore row and opens a "set as" chooser, or else hands the asset straight to
 * WallpaperManager. Caption visibility lives in captionsVisible, which is pushed to live fragments
 * through updateFragment and the adapter's weak reference map and saved across recreation. A
 * receiver registered in onCreate and unregistered in onDestroy shows the success toast when a
 * wallpaper change arrives while wallpaperPending is set.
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

public class Gallery180434_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static ParentActivityChecker parentReachability = new ParentActivityChecker();
    int sourceId;
    /**
     * The adapter and pager are both created in onCreate, so any method that uses them must run
     * after it.
     */
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    /**
     * Set to 2 by checkStoragePermission and passed to the request made from the rationale dialog;
     * onRequestPermissionsResult matches the same value 2.
     */
    private int requestCode;
    /**
     * When true, onCreate opens the pager on the page given by the launching intent's
     * index_position extra.
     */
    private boolean restoreIndexEnabled;
    /**
     * Fixed at construction from BuildChecks; it gates the wallpaper menu items, the context menu
     * action and all of applyWallpaper.
     */
    private boolean wallpaperEnabled;
    private boolean shareEnabled;
    private boolean captionsEnabled;
    /**
     * The caption state for every page, flipped by the captions menu item, saved under
     * CaptionState and given to each new fragment by getItem.
     */
    private boolean captionsVisible;
    /**
     * Obtained in onCreate and handed to every fragment that getItem creates.
     */
    private ImageCache imageCache;
    private final BroadcastReceiver wallpaperReceiver;
    /**
     * Set just before WallpaperManager.setStream so that the next wallpaper-changed broadcast
     * shows the success toast; it is cleared on failure or once the toast has shown. The chooser
     * path never sets it, so a wallpaper applied through another app gets no toast from here.
     */
    private boolean wallpaperPending;

    /**
     * Only plain field defaults are set here, because the views, adapter and image cache need the
     * activity's resources and are made in onCreate. captionsVisible copies captionsEnabled, so
     * captions start out shown.
     */
    public Gallery180434_Content() {
        sourceId = -1;
        restoreIndexEnabled = true;
        wallpaperEnabled = !BuildChecks.isWallpaperDisabled();
        shareEnabled = true;
        captionsEnabled = true;
        wallpaperReceiver = new WallpaperResultReceiver();
        wallpaperPending = false;
        captionsVisible = captionsEnabled;
        imageCache = null;
    }

    private Uri exportPhoto(int i, boolean asWallpaper) {
        String assetPath = resolveAssetPath(i);
        File file = null;
        if (assetPath == "") {
            return null;
        }
        Uri parse = Uri.parse(assetPath);
        if (parse == null) {
            return null;
        }
        String lastPathSegment = parse.getLastPathSegment();
        // The extension keeps its leading dot, e.g. "night.png" gives ".png", so it can be
        // appended straight onto a base name. A name with no dot has no extension.
        int dot = lastPathSegment.lastIndexOf(".");
        String extension = dot < 0 ? "" : lastPathSegment.substring(dot);
        // Wallpaper exports always share the base name "wallpaper", so repeated exports pile up as
        // wallpaper, wallpaper1, wallpaper2 and so on.
        if (asWallpaper) {
            if (lastPathSegment == null || "".equals(lastPathSegment)) {
                lastPathSegment = "wallpaper";
                extension = ".jpg";
            } else {
                extension = dot < 0 ? "" : lastPathSegment.substring(dot);
                lastPathSegment = "wallpaper";
            }
        } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
            lastPathSegment = "image";
            extension = ".jpg";
        }
        // The same Pictures/Little Nighmare Wallpaper folder is reached both ways: from FROYO on
        // through the public Pictures directory API, and before that by building the path by hand.
        File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Little Nighmare Wallpaper") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Little Nighmare Wallpaper");
        // If the folder cannot be made, opening the output file throws and the catch below returns
        // null.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String absolutePath = directory.getAbsolutePath();
        if (absolutePath != null) {
            absolutePath = buildUniqueFilePath(absolutePath, lastPathSegment, extension);
        }
        Uri fileUri;
        if (absolutePath != null) {
            fileUri = Uri.parse(absolutePath);
            if (fileUri != null) {
                file = new File(fileUri.getPath());
            }
        } else {
            fileUri = null;
        }
        if (file != null) {
            try {
                // openFd reads the asset through a descriptor, which needs the asset stored
                // uncompressed in the package; a compressed asset throws IOException and ends in
                // the null return. The media scan broadcast lets MediaStore index the new file.
                copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy returns no URI, so no missing or partial file is offered.
                return null;
            }
        }
        return fileUri;
    }

    private static String buildUniqueFilePath(String directory, String baseName, String extension) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseName);
        sb.append(extension);
        File file = new File(directory, sb.toString());
        int i = 0;
        while (file.exists()) {
            i++;
            StringBuilder sb2 = new StringBuilder();
            sb2.append(baseName);
            sb2.append(i);
            sb2.append(extension);
            file = new File(directory, sb2.toString());
        }
        StringBuilder sb3 = new StringBuilder();
        sb3.append("file://");
        sb3.append(directory);
        sb3.append(File.separator);
        sb3.append(file.getName());
        return sb3.toString();
    }

    /**
     * The entry point for setting a wallpaper from either menu. When WRITE_EXTERNAL_STORAGE is
     * missing it asks for it, first showing an explanation dialog if the system says a rationale
     * is due. The answer arrives in onRequestPermissionsResult under code 2, which then applies
     * the page that is current at that moment.
     */
    private void checkStoragePermission() {
        requestCode = 2;
        // If the permission is already held, the wallpaper is applied at once with no prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button goes on to the system permission request.
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery180434_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery180434_Content.this.requestCode);
                        }
                    }
                };
                // Both buttons share one listener and are told apart by the which argument, so
                // cancel just closes the dialog.
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }
            // No rationale is due, so the system prompt is shown directly, with the same request
            // code 2.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Sets caption visibility on the fragment at index i and ignores indexes outside the adapter,
     * such as i + 1 on the last page. instantiateItem returns the fragment the adapter already
     * holds for that position or makes a new one, and it also records that fragment in the weak
     * reference map.
     */
    private void updateFragment(int i, boolean visible, boolean animate) {
        if (i >= 0 && i < adapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) adapter.instantiateItem(pager, i);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks through buffered streams. A read or write
     * error is logged and rethrown after the finally block closes whatever was opened. On success
     * both streams are closed after the try, and closing the output flushes its buffered bytes to
     * the file, so an error there is rethrown as well.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean copied = false;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 only at end of stream; any other count is written out and the
                // loop reads again.
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            // Marks success so the finally block leaves the streams open for the closing step
            // below.
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // On failure, close whatever was opened before the error is passed on
            if (!copied) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Wraps an ACTION_SEND for page i in a chooser, or returns null when sharing is off or the
     * page has no asset. The stream is a content URI made of the provider authority followed by
     * the asset path, so no file is written for sharing. The type is always image/jpeg, whatever
     * the file's extension.
     */
    private Intent createShareIntent(int i) {
        Intent intent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("image/jpeg");
                String resolveAssetPath = resolveAssetPath(i);
                if (resolveAssetPath != "") {
                    StringBuilder sb = new StringBuilder();
                    sb.append("content://hd.wallpaper.littlenighmare.nzrl.provider.FileAssetProvider/");
                    sb.append(resolveAssetPath);
                    intent2.putExtra(Intent.EXTRA_STREAM, Uri.parse(sb.toString()));
                } else {
                    intent2 = null;
                }
                intent = intent2;
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps page index i to its asset path under the gallery folder, with the same prefix that the
     * adapter's getItem uses. Returns "" for an index out of range or a blank array entry.
     * Example: an entry x.jpg gives Gallery180434/gallery_875942_730153_180434/x.jpg.
     */
    private String resolveAssetPath(int i) {
        String[] stringArray = getResources().getStringArray(R.array.Gallery180434_photo_files);
        if (i < 0 || i >= stringArray.length || "".equals(stringArray[i])) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Gallery180434/gallery_875942_730153_180434/");
        sb.append(stringArray[i]);
        return sb.toString();
    }

    /**
     * Sets page i as the wallpaper. On GINGERBREAD and later, or where WallpaperSupport reports
     * chooser support, it exports the image, finds or inserts its MediaStore row and opens a "set
     * as" chooser. If no activity can handle that, it uses WallpaperSupport's fallback when there
     * is one, or else writes the asset straight to WallpaperManager. Older devices without chooser
     * support go straight to WallpaperManager.
     */
    private void applyWallpaper(int i) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.supportsChooser()) {
                if (wallpaperEnabled) {
                    String resolveAssetPath = resolveAssetPath(i);
                    if (resolveAssetPath != "") {
                        Uri exportedUri = exportPhoto(i, wallpaperEnabled);
                        if (exportedUri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                        File file = new File(exportedUri.getPath());
                        String absolutePath = file.getAbsolutePath();
                        // Looks up the exported file's MediaStore row by its _data path so an
                        // existing entry is reused; if the scan has not indexed the file yet, a
                        // row is inserted for it instead.
                        Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                        Uri uri = null;
                        if (query != null && query.moveToFirst()) {
                            // The content URI is the images collection URI with the row's _id
                            // appended.
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(query.getInt(query.getColumnIndex("_id"))));
                        } else if (file.exists()) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_data", absolutePath);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        }
                        if (query != null) {
                            query.close();
                        }
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grants let the chosen app open the MediaStore URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    try {
                                        if (resolveAssetPath != "") {
                                            try {
                                                // Set before setStream, since the wallpaper-changed
                                                // broadcast can follow that call.
                                                wallpaperPending = true;
                                                // try-with-resources closes the asset stream whether
                                                // setStream succeeds or throws.
                                                try (InputStream stream = getResources().getAssets().open(resolveAssetPath)) {
                                                    WallpaperManager.getInstance(this).setStream(stream);
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioException) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
                // Returning here keeps the chooser branch from falling through to the direct path
                // below.
                return;
            }
            // Reached only below GINGERBREAD when no chooser is supported; the asset is handed to
            // WallpaperManager with no file export.
            String resolveAssetPath2 = resolveAssetPath(i);
            if (resolveAssetPath2 != "") {
                try {
                    wallpaperPending = true;
                    try (InputStream stream = getResources().getAssets().open(resolveAssetPath2)) {
                        WallpaperManager.getInstance(this).setStream(stream);
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a swipe both pages on screen, i and i + 1, get the current caption state without
     * animation, so neither shows a stale state while it slides.
     */
    @Override
    public final void onPageScrolled(int i, float f, int positionOffsetPixels) {
        updateFragment(i, captionsVisible, false);
        updateFragment(i + 1, captionsVisible, false);
    }

    /**
     * Resets the pager's activeView field, then brings the newly selected page in line with the
     * caption state.
     */
    @Override
    public final void onPageSelected(int i) {
        pager.activeView = null;
        updateFragment(i, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery180434_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned forms; for example UnpinnedNoImage
     * becomes PinnedNoImage. Any other style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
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
     * Branches on the group ids set in onCreateContextMenu: 1 runs the permission check that leads
     * to the wallpaper, and 3 shares the current page. Group 2, and a known group whose feature is
     * off, is consumed with true; any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                        break;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        break;
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery180434_activity_title);
        // Caption visibility is restored under "CaptionState", default true. On a fresh start it
        // takes the captions setting's initial value.
        captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : captionsEnabled;
        // Fetched once here and passed to every fragment the adapter makes.
        imageCache = ImageCache.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(wallpaperReceiver, intentFilter);
        // getItem reads captionsVisible, so that value is settled above before the adapter is
        // created and attached.
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The page margin is 16dp converted to pixels for this
        // display.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // index_position chooses the start page with no scroll animation; a missing extra or -1
        // keeps page 0. This must come after setAdapter, or there are no pages to select.
        if (restoreIndexEnabled) {
            Bundle extras = getIntent().getExtras();
            int i = extras != null ? extras.getInt("index_position", -1) : -1;
            if (i != -1) {
                pager.setCurrentItem(i, false);
            }
        }
        // Puts the content banner into contentAdLayout.
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    /**
     * Group ids 1 and 3 tag the wallpaper and share items, and onContextItemSelected branches on
     * those ids.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items for switched-off features are removed from the inflated menu.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // The share item is added in code rather than from the menu resource. It is always
        // shown as an action.
        if (shareEnabled) {
            MenuItem add = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (add != null) {
                add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (add != null) {
                    add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    add.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content banner again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    /**
     * Unregisters the receiver registered in onCreate, its only matching unregister.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Only the visible page animates the caption change. Other live pages are updated
            // silently, and pages whose weak reference was cleared or collected are skipped. These
            // pick up the state from captionsVisible when they are created again.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentItem = pager.getCurrentItem();
                updateFragment(currentItem, captionsVisible, true);
                // The loop reads adapter.fragments directly rather than calling instantiateItem,
                // so it creates no new fragments.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = adapter.fragments.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            // Unlike the context menu, this case does not test wallpaperEnabled, because the item
            // is removed from the menu when that is off.
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Code 2 is the wallpaper storage request; all other codes go to the superclass.
        if (code == 2) {
            // The wallpaper is applied only if the first result is PERMISSION_GRANTED. A
            // denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyWallpaper(pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(code, permissions, grantResults);
        }
    }

    /**
     * Reads the saved caption state, with the same key and default as onCreate, before the
     * superclass restores the rest.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the caption toggle under CaptionState, the key that onCreate and
     * onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", captionsVisible);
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

    /**
     * Inflates photo_main, which must hold the pager and contentAdLayout views that onCreate looks
     * up and casts.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Pages over the photo files array, making one PhotoViewerFragment per index. It keeps a weak
     * reference to each live fragment, keyed by position, so the activity can reach fragments
     * without keeping them in memory. destroyItem clears entries and instantiateItem replaces
     * them.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keys are page positions; a value may be cleared or collected, so get() can return null
         * and callers check for it.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Clears the reference but leaves the key, so the map keeps one entry for every position
         * ever shown.
         */
        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            super.destroyItem(viewGroup, i, obj);
            WeakReference<Fragment> weakReference = fragments.get(i);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        /**
         * The page count is the length of the files array, read again from resources on each call.
         */
        @Override
        public final int getCount() {
            return Gallery180434_Content.this.getResources().getStringArray(R.array.Gallery180434_photo_files).length;
        }

        /**
         * Builds the fragment for page i from the parallel files, titles and captions arrays,
         * which must be at least as long as the files array. The fragment starts with the current
         * captionsVisible.
         */
        @Override
        public final Fragment getItem(int i) {
            Resources resources = Gallery180434_Content.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery180434_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery180434_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery180434_photo_captions);
                if (files != null && titles != null && captions != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Gallery180434/gallery_875942_730153_180434/");
                    sb.append(files[i]);
                    return PhotoViewerFragment.newInstance(sb.toString(), titles[i], captions[i], captionsVisible, imageCache);
                }
            }
            return null;
        }

        /**
         * Records the fragment the base adapter returns, new or restored, so updateFragment and
         * the captions toggle reach the fragment actually in use; an older reference for the same
         * position is cleared first.
         */
        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            Object instantiateItem = super.instantiateItem(viewGroup, i);
            if (instantiateItem != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) instantiateItem;
                WeakReference<Fragment> weakReference = fragments.get(i);
                if (weakReference != null) {
                    weakReference.clear();
                }
                fragments.put(i, new WeakReference<Fragment>(photoViewerFragment));
            }
            return instantiateItem;
        }
    }

    /**
     * Shows the success toast on a wallpaper change only while wallpaperPending is set, then
     * clears it, so one direct set gives at most one toast.
     */
    private final class WallpaperResultReceiver extends BroadcastReceiver {
        private WallpaperResultReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
