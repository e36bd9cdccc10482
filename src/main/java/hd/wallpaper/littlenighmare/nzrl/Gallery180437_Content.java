/*
 * Shows a swipeable pager of photos bundled as assets, each page a PhotoViewerFragment built from
 * parallel resource arrays of file names, titles and captions. The options and context menus
 * toggle captions on every live page, share the current photo through a content URI, or set it as
 * wallpaper. Setting a wallpaper first checks the storage permission, then either streams the
 * asset straight into WallpaperManager or copies it into a public Pictures folder, resolves a
 * MediaStore URI for the copy and opens a "set as" chooser. The captionsVisible flag is shared by
 * the adapter, the page listener and the menu handlers, and it is saved in instance state. The
 * wallpaperPending flag links a direct wallpaper set to the receiver that confirms the change with
 * a toast.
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

/**
 * The detail activity for the photo gallery.  Displays a series of photos arranged by title and caption.
 */
public class Gallery180437_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

  // Request codes. Should be unique values and start at 1, as zero implies an ignored request where
  // data is not required.
  private final static int WALLPAPER_CODE = 2;

  /**
   * Read later by the rationale dialog's click listener; requestStoragePermissionThenSet assigns
   * it before that dialog can be built.
   */
  private int requestCode;
  /**
   * When true, onCreate opens the pager at the index_position extra if the calling intent carries
   * one.
   */
  private boolean restoreIndexEnabled = true;

  // Saved instance state keys
  private final static String CAPTION_STATE_KEY = "CaptionState";

  /**
   * Registered in onCreate and unregistered in onDestroy, so it lives for the whole activity
   * lifetime.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
  /**
   * Set to true just before a direct WallpaperManager.setStream call, and cleared on IOException
   * or when the wallpaper-changed broadcast arrives. The chooser route never sets it, so the
   * success toast follows only a direct set.
   */
  private boolean wallpaperPending = false;

  // Extras that can be passed in the calling intent.
  private final static String INDEX_POSITION_EXTRA = "index_position";

  int photoIndex = -1;

  /**
   * Decided once per instance from BuildChecks; it gates the wallpaper menu items, the context
   * menu handler and applyWallpaper.
   */
  private boolean wallpaperEnabled = !BuildChecks.isWallpaperDisabled();
  private boolean shareEnabled = true;

  private boolean captionsEnabled = true;

  /**
   * Starts equal to captionsEnabled, is replaced in onCreate from saved state, and is flipped by
   * the captions menu item.
   */
  private boolean captionsVisible = captionsEnabled;

  /**
   * Obtained in onCreate and handed to every fragment the adapter builds; it is still null before
   * onCreate runs.
   */
  private ImageCache imageCache = null;

  /**
   * Static, so a single checker is shared by every instance of this activity.
   */
  private static ParentActivityChecker parentReachability = new ParentActivityChecker();

  /**
   * Copies a photo from the local photo asset directory directory to a shareable location.
   *
   * @param photoIndex Index of the photo to copy.
   */
  private Uri copyPhotoToGallery(int photoIndex, boolean createWallpaper) {
    // Returns null when the asset path is empty, the destination folder path is null or the copy
    // fails.
    Uri fileUrl = null;
    File copyFile = null;
    // Holds the asset-relative path, or the empty string when the index is out of range or its
    // array entry is blank.
    String photoFilePath = resolvePhotoPath(photoIndex);
    if ("" != photoFilePath) {
      fileUrl = Uri.parse(photoFilePath);
      if ( null != fileUrl ) {
        String shareDisplayName = fileUrl.getLastPathSegment();
        // A last segment with no dot has no extension.
        int dot = shareDisplayName.lastIndexOf(".");
        String shareFileExt = dot < 0 ? "" : shareDisplayName.substring(dot);
        // A wallpaper copy keeps the original extension but is renamed, so sunset.png is saved as
        // wallpaper.png, and then as wallpaper1.png once that name is taken.
        if (createWallpaper) {
          if (null == shareDisplayName || "".equals(shareDisplayName)) {
            shareDisplayName = "wallpaper";
            shareFileExt = ".jpg";
          } else {
            shareFileExt = dot < 0 ? "" : shareDisplayName.substring(dot);
            shareDisplayName = "wallpaper";
          }
        } else {
          // A sharing copy keeps the last path segment as its display name; only an empty segment
          // is replaced by image with a .jpg extension.
          if (null == shareDisplayName || "".equals(shareDisplayName)) {
            shareDisplayName = "image";
            shareFileExt = ".jpg";
          }
        }
        // From FROYO on, the folder sits under the public Pictures directory. Earlier platforms
        // build Pictures under the external storage root by hand. Both use the same subfolder
        // name.
        File sharePhotoFolder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                File.separator + "Little Nighmare Wallpaper") :
            new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                File.separator + "Little Nighmare Wallpaper");
        if ( !sharePhotoFolder.exists() ) {
          // The mkdirs result is ignored; if it fails, the later FileOutputStream throws and no
          // URL is returned.
          sharePhotoFolder.mkdirs();
        }
        String shareFilePath = sharePhotoFolder.getAbsolutePath();
        String uniqueShareFilePath = null != shareFilePath ? buildUniqueFileUrl(shareFilePath,
            shareDisplayName, shareFileExt) : null;
        if (null != uniqueShareFilePath) {
          fileUrl = Uri.parse(uniqueShareFilePath);
          if (null !=fileUrl) {
            copyFile = new File(fileUrl.getPath());
          }
        } else {
          fileUrl = null;
        }
        // copyFile is null only when no unique path was built, and fileUrl is then null too, so
        // nothing is copied.
        if (null != copyFile) {
          try {
            // After a successful copy, the scan broadcast asks the media scanner to index the new
            // file so gallery apps can list it.
            copyAssetToFile(getResources().getAssets().openFd(photoFilePath), copyFile);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUrl));
          } catch (IOException e) {
            e.printStackTrace();
            // Any copy failure reaches the caller as null, which applyWallpaper turns into a
            // failure toast.
            return null;
          }
        }
      }
    }
    return fileUrl;
  }

  /**
   * Generates a unique file URL based on the supplied parameters.
   *
   * @param rootPath Root path.
   * @param displayName Display name.
   * @param fileExt File extension.
   * @return Returns a file URL as a string.
   */
  private static String buildUniqueFileUrl(String rootPath, String displayName, String fileExt) {
    int iteration = 0;
    String fileName = displayName + fileExt;
    File file = new File(rootPath, fileName);
    // Probes for a free name by putting a counter before the extension. If wallpaper.jpg exists,
    // it tries wallpaper1.jpg, then wallpaper2.jpg, and returns the first name not on disk.
    while ( file.exists() ) {
      fileName = displayName + (++iteration) + fileExt;
      file = new File(rootPath, fileName);
    }
    return "file://" + rootPath + File.separator + fileName;
  }

  private void requestStoragePermissionThenSet() {
    // requestCode is the request code sent from the rationale dialog, while the direct request uses
    // WALLPAPER_CODE; onRequestPermissionsResult only handles WALLPAPER_CODE.
    this.requestCode = WALLPAPER_CODE;
    // With the permission already granted, the wallpaper is applied to the page showing now.
    // Otherwise the platform request is made, preceded by a rationale dialog when the platform
    // asks for one.
    if (ContextCompat.checkSelfPermission(
      this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      applyWallpaper(pager.getCurrentItem());
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        String explanation = getString(R.string.file_save_permission_request);
        // One listener serves both buttons. Cancel does nothing, while OK issues the request whose
        // answer arrives in onRequestPermissionsResult.
        DialogInterface.OnClickListener requestPermission =
          new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Gallery180437_Content.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                  break;
              }
            }

          };
        new AlertDialog.Builder(this)
          .setMessage(explanation)
          .setPositiveButton(android.R.string.ok, requestPermission)
          .setNegativeButton(android.R.string.cancel, requestPermission)
          .create()
          .show();
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Gallery180437_Content.this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          WALLPAPER_CODE);
      }
    }
  }

  /**
   * Updates the caption of the currently showing photo.
   *
   * @param position Position of the fragment to update.
   * @param captionVisible Whether the caption for the fragment is visible.
   * @param smoothTransition Whether the fragment should transition smoothly.
   */
  private void updateFragment(int position, boolean captionVisible, boolean smoothTransition) {
    // Positions outside the adapter's range are ignored, which covers onPageScrolled passing
    // pageNumber + 1 while on the last page.
    if ( position >= 0 && position < photoAdapter.getCount() ) {
      // Returns the adapter's fragment for that position, creating it through getItem if needed;
      // the overridden instantiateItem also records it in fragmentRefs.
      PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) photoAdapter.instantiateItem(this.pager, position);
      if ( null != photoViewerFragment ) {
        photoViewerFragment.setCaptionVisible(captionVisible, smoothTransition);
      }
    }
  }

  /**
   * Helper to copy an asset to a file.
   *
   * @param assetFileDescriptor The asset being copied.
   * @param file The target file.
   * @throws IOException Thrown in the event of an I/O exception.
   */
  static private void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor,
                                      final File file) throws IOException {
    InputStream inStream = null;
    OutputStream outStream = null;
    try {
      // Copies in 8 KiB chunks until read returns -1. Only bytesRead bytes of each chunk are
      // written, so a short final read is not padded.
      final byte[] buffer = new byte[8*1024];
      inStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
      outStream = new BufferedOutputStream(new FileOutputStream(file));
      int bytesRead;
      while ((bytesRead = inStream.read(buffer)) != -1) {
        outStream.write(buffer, 0, bytesRead);
      }
    } catch (IOException ioEx) {
      ioEx.printStackTrace();
      // Logged and rethrown so that copyPhotoToGallery sees the failure and returns null.
      throw ioEx;
    } finally {
      // Closing the buffered output flushes its last bytes to the file, so an error while closing
      // is rethrown like a copy error.
      try {
        if ( null != inStream ) {
          inStream.close();
        }
        if ( null != outStream ) {
          outStream.close();
        }
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
        throw ioEx;
      }
    }
  }

  /**
   * Generates the share file intent, setting the index position to the specified position.
   *
   * @param position Position of the image to share.
   * @return Returns the share intent object.
   */
  private Intent createShareIntent(int position) {
    // This builds a share chooser; it returns null when sharing is off or
    // the photo path is empty, and onOptionsItemSelected passes that result straight to
    // startActivity.
    Intent shareIntent = null;
    if ( shareEnabled ) {
      if ( shareEnabled) {
        // The stream is a content URI whose path is the asset path under the provider authority,
        // so sharing needs no file copy or storage permission.
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        String path = resolvePhotoPath(position);
        if ( "" != path ) {
          shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://hd.wallpaper.littlenighmare.nzrl.provider.FileAssetProvider/" + path));
        } else {
          shareIntent = null;
        }
      }
    }
    if ( null != shareIntent ) {
      // Wrapped in a chooser, so the system shows the app picker on every share.
      shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
    }
    return shareIntent;
  }

  private String resolvePhotoPath(int position) {
    // Returns the gallery asset folder plus the entry at that index. A negative index, an index
    // past the end or a blank entry gives the empty string, which every caller treats as "nothing
    // to do".
    String[] photoFiles = this.getResources().getStringArray(R.array.Gallery180437_photo_files);
    return position>=0 && position<photoFiles.length && !"".equals(photoFiles[position]) ?
        "Gallery180437/gallery_875942_730153_180437/" + photoFiles[position] : "";
  }

  private void applyWallpaper(final int position) {
    // Uses one of two routes. Below GINGERBREAD without chooser support, it calls
    // WallpaperManager.setStream on the asset directly. Otherwise it registers a copy with
    // MediaStore and hands it to a "set as" chooser, with the direct set kept as a last resort.
    if (wallpaperEnabled) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.supportsChooser()) {
        // Older platforms set the wallpaper directly from the asset.
        String path = resolvePhotoPath(position);
        if ("" != path) {
          try {
            // Set before setStream so that the resulting wallpaper-changed broadcast finds it true
            // and shows the success toast.
            this.wallpaperPending = true;
            // Try-with-resources closes the asset stream even when setStream throws.
            try (InputStream in = this.getResources().getAssets().open(path)) {
              WallpaperManager.getInstance(this).setStream(in);
            }
            getActivityTitleForAnalytics();
          } catch (IOException ioEx) {
            this.wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      if (wallpaperEnabled) {
        String path = resolvePhotoPath(position);
        if ( "" != path ) {
          // wallpaperEnabled is true on this branch, so the copy is always named wallpaper plus
          // any counter.
          Uri fileUrl = copyPhotoToGallery(position, wallpaperEnabled);
          if (fileUrl == null) {
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            return;
          }
          File file = new File(fileUrl.getPath());
          String filePath = file.getAbsolutePath();
          // Looks the copied file up in MediaStore by its absolute path, to get a content URI
          // other apps can open.
          Cursor cursor = getContentResolver().query(
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                  MediaStore.Images.Media.DATA + "=? ",
                  new String[]{filePath}, null);
          // A matching row gives EXTERNAL_CONTENT_URI followed by its id. With no row yet but the
          // file on disk, a new row holding only the DATA path is inserted. Otherwise fileUrl
          // becomes null and nothing is launched.
          if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(columnIndex);
            fileUrl = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
          } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            fileUrl = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          } else {
            fileUrl = null;
          }
          if (cursor != null) {
            cursor.close();
          }
          if (fileUrl != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(fileUrl, "image/*");
            intent.putExtra("mimeType", "image/*");
            // Both read and write grants travel with the intent to the app picked in the chooser.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
              startActivity(intent);
              return;
            } catch (ActivityNotFoundException e) {
              // When no activity can handle the chooser, a WallpaperSupport fallback is preferred.
              // Only without one does it set the asset directly, using the same pending flag and
              // failure toast as the old-platform route.
              if (WallpaperSupport.hasFallback() == true) {
                WallpaperSupport.showFallback(this);
                return;
              }
              try {
                if ("" != path) {
                  try {
                    this.wallpaperPending = true;
                    try (InputStream in = this.getResources().getAssets().open(path)) {
                      WallpaperManager.getInstance(this).setStream(in);
                    }
                    getActivityTitleForAnalytics();
                  } catch (IOException ioEx) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  }
                }
                return;
              } catch (NullPointerException npe) {
              }
            }
          }
        }
      }
    }
  }

  /**
   * A receiver that handles wallpaper has changed broadcasts and informs the user.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      // The broadcast fires for any wallpaper change. The pending flag limits the toast to one
      // after this activity's own direct set, and clearing the flag stops repeats.
      if (Gallery180437_Content.this.wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        Gallery180437_Content.this.wallpaperPending = false;
      }
    }
  }

  /**
   * Data pager adapter for passing to the view pager.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps each position to a weak reference to the last fragment instantiated there. The
     * references are weak so that destroyed pages can be collected, and the caption toggle walks
     * this map to reach the pages that are still alive.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int photoIndex) {
      Fragment photoViewerFragment = null;
      Resources resources = Gallery180437_Content.this.getResources();
      if ( null != resources ) {
        // Reads the same index from three parallel arrays, so titles and captions need at least as
        // many entries as photo_files, which alone sets getCount.
        String[] photos = resources.getStringArray(R.array.Gallery180437_photo_files);
        String[] titles = resources.getStringArray(R.array.Gallery180437_photo_titles);
        String[] captions = resources.getStringArray(R.array.Gallery180437_photo_captions);
        if (null != photos && null != titles && null != captions) {
          // The current captionsVisible value is baked into each new page, so pages created after
          // a toggle already match it.
          photoViewerFragment = PhotoViewerFragment.newInstance("Gallery180437/gallery_875942_730153_180437/" +
              photos[photoIndex], titles[photoIndex], captions[photoIndex],
              Gallery180437_Content.this.captionsVisible, Gallery180437_Content.this.imageCache);
        }
      }
      return photoViewerFragment;
    }

    @Override
    public int getCount() {
      // Re-reads the array from resources on each call rather than caching its length.
      return Gallery180437_Content.this.getResources().getStringArray(
          R.array.Gallery180437_photo_files).length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Object item = super.instantiateItem(container, position);
      if (null != item) {
        PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
        // Each instantiation replaces the position's earlier reference, clearing the old one
        // first.
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (null != ref) ref.clear();
        fragmentRefs.put(position, new WeakReference<Fragment>(photoViewerFragment));
      }
      return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // The map entry is kept but cleared, so a later ref.get() for this position returns null
      // until the page is instantiated again.
      WeakReference<Fragment> ref =fragmentRefs.get(position);
      if (null != ref) ref.clear();
    }

  }

  PhotoViewPager pager;
  PhotoPagerAdapter photoAdapter;

  @Override
  public void onPageScrolled(int pageNumber, float pageOffset, int positionOffsetPixels) {
    // Update the captions of the page being scrolled and the page to its right.
    updateFragment(pageNumber, captionsVisible, false);
    // During a drag, pageNumber is the page on the left, so this refreshes the page coming in from
    // the right.
    updateFragment(pageNumber + 1, captionsVisible, false);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /**
   * Handles a newly selected page by refreshing its caption.
   *
   * @param position Position of the selected page.
   */
  @Override
  public void onPageSelected(int position) {
    this.pager.activeView = null;
    this.updateFragment(position, captionsVisible, false);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery180437_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected int getDetailOverridesResId() {
    int overrides = super.getDetailOverridesResId();
    // Maps both unpinned detail styles to their pinned counterparts; for example, UnpinnedNoImage
    // becomes PinnedNoImage. Any other style passes through unchanged.
    if ( overrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage ) {
      overrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if ( overrides == R.style.DetailOverrides_UnpinnedNoImage ) {
      overrides = R.style.DetailOverrides_PinnedNoImage;
    }
    return overrides;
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = pager.getCurrentItem();
    if ( position != -1 ) {
      // Group ids match those set in onCreateContextMenu: 1 sets the wallpaper and 3 shares. Group
      // 2 is consumed without action, and any other group goes to the superclass.
      switch (item.getGroupId()) {
        case 1:
          if (wallpaperEnabled) {
            requestStoragePermissionThenSet();
          }
          break;
        case 2:
          break;
        case 3:
          if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (null != shareIntent) {
              startActivity(shareIntent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery180437_activity_title);
    // Caption visibility survives recreation; on a fresh start it follows captionsEnabled.
    this.captionsVisible = null == savedInstanceState ? captionsEnabled :
        savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
    this.imageCache = ImageCache.getInstance(this);
    IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    this.registerReceiver(wallpaperReceiver, wallpaperChangedFilter);
    this.photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    this.pager = (PhotoViewPager) findViewById(R.id.pager);
    // Converts 16 dp to pixels for the current screen density, giving 32 px at a density of 2.0.
    int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    this.pager.setPageMargin(pageMargin);
    // The adapter is attached only after captionsVisible and imageCache are set, because getItem
    // reads both when building pages.
    this.pager.setAdapter(this.photoAdapter);
    this.pager.setOnPageChangeListener(this);
    if ( this.restoreIndexEnabled ) {
    // Check intent for a specific photo index.
      Bundle bundle = getIntent().getExtras();
      // With no extras, or with the key absent, the index stays -1 and the pager keeps its default
      // first page.
      int specifiedIndex = bundle != null ? bundle.getInt(INDEX_POSITION_EXTRA, -1) : -1;
      if ( -1 != specifiedIndex ) {
        // Display the specific photo index in the pager view.
        this.pager.setCurrentItem(specifiedIndex, false);
      }
    }
    // The banner is loaded here and again in onDelayedAdLoad into the same container.
    AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if ( wallpaperEnabled ) {
      // Only the group id matters to onContextItemSelected; all item ids are 0.
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Items for disabled captions or wallpaper are removed from the inflated menu. Share is added
    // in code and shown as an action with the share icon.
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if ( null != menu ) {
      if ( !captionsEnabled ) {
        menu.removeItem(R.id.captions);
      }
      if ( !wallpaperEnabled ) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if ( shareEnabled ) {
      MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if ( null != item ) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if ( null != item ) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Gallery180437_Content.this.unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch ( item.getItemId() ) {
      case R.id.share:
        Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
        startActivity(shareIntent);
        return true;
      case R.id.set_as_wallpaper:
        requestStoragePermissionThenSet();
        return true;
      case R.id.captions:
        // XOR with true flips the flag, so true becomes false and false becomes true.
        this.captionsVisible ^= true;
        int currentPosition = this.pager.getCurrentItem();
        // The visible page animates its caption change. Other live pages found through
        // fragmentRefs change without animation, and pages not yet created pick up the value in
        // getItem.
        updateFragment(currentPosition, this.captionsVisible, true);
        for ( int i = 0; i < photoAdapter.getCount(); i++ ) {
          PhotoViewerFragment photoViewerFragment = null;
          WeakReference<Fragment> ref = photoAdapter.fragmentRefs.get(i);
          // Positions with no reference, or with a cleared one, are skipped.
          if ( null != ref ) {
            photoViewerFragment = (PhotoViewerFragment) ref.get();
          }
          if ( i != currentPosition && photoViewerFragment != null ) {
            photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
          }
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case WALLPAPER_CODE:
        // An empty result array is treated like a denial. On a grant, the wallpaper is applied to
        // whatever page is current when the answer arrives.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyWallpaper(this.pager.getCurrentItem());
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if ( null != savedInstanceState ) {
      // Runs after onCreate has already restored the same key. The default of true applies when
      // the key is missing.
      this.captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if ( null != savedInstanceState ) {
      // This key is read back in both onCreate and onRestoreInstanceState.
      savedInstanceState.putBoolean(CAPTION_STATE_KEY, this.captionsVisible);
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
  @SuppressWarnings("deprecation")
  protected void setContentView() {
    // onCreate looks up the pager and contentAdLayout ids, which this layout has to provide.
    setContentView(R.layout.photo_main);
  }

}
