/*
 * Shows the gallery's bundled photo assets one per page in a swipeable pager, where each page is a
 * fragment built from matching entries of the file, title and caption resource arrays. A single
 * captionsVisible flag is toggled from the options menu, saved across restarts and pushed to live
 * pages through weak references that the adapter keeps. Setting a wallpaper runs through a storage
 * permission check and then copies the asset into a public Pictures folder. It then finds or
 * creates the matching MediaStore row and offers an attach-data chooser, or sets the stream
 * directly when no chooser exists. Sharing sends a content URI built from the asset path, and a
 * wallpaper-changed receiver shows a toast only after a direct set begun here.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.Manifest;
import android.app.Dialog;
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
 * Photo viewer activity.  Displays a page-turning viewer that can navigate the photo gallery.
 * The photos are displayed one-at-a-time and swiping left and right cycles through the gallery.
 * Captions can be toggled from the options menu.  Long-press brings up a context menu with options to
 * set the current photo as the device's wallpaper or share the current photo.
 */
public class Gallery180436_Content extends hd.wallpaper.littlenighmare.nzrl.AndromoActivity
    implements ViewPager.OnPageChangeListener
{
    /**
     * Shared by every instance and used only by isParentReachable, which passes it this activity
     * and the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker activityHelper
            = new AndromoActivity.ParentActivityChecker();

    /**
     * Both the adapter and the pager are assigned in onCreate, and the menu, paging and wallpaper
     * methods read them without null checks, so these methods rely on onCreate having run first.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int selectedPosition = -1;

    /**
     * Nothing shown changes this flag, so onCreate always looks for the "index_position" extra.
     */
    private boolean scrollToIntentPosition = true;
    /**
     * Fixed when the activity is constructed. It controls whether the wallpaper menu items are
     * offered and whether applyAsWallpaper does anything.
     */
    private boolean canSetWallpaper = !BuildChecks.isWallpaperDisabled();
    private boolean canShare = true;
    private boolean captionsAvailable = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * setCurrentAsWallpaper sets this to 2, which is the case that onRequestPermissionsResult
     * handles. Both values must change together.
     */
    private int permissionRequestCode;
    /**
     * Set to true only just before a direct WallpaperManager.setStream call, and cleared by the
     * receiver or by a failed set. The chooser path never sets it, so no toast appears there.
     */
    private boolean wallpaperPending = false;
    /**
     * The one caption state for all pages. getItem passes it to each new fragment, and the menu
     * toggle, page callbacks and saved state all read or write it.
     */
    private boolean captionsVisible;
    /**
     * Assigned in onCreate before the adapter exists, because getItem passes it to each fragment
     * it creates.
     */
    private ImageCache imageCache = null;


    public Gallery180436_Content()
    {
        // Only a default. onCreate sets it again from the saved bundle or from captionsAvailable.
        captionsVisible = captionsAvailable;
    }


    /**
     * Listens for ACTION_WALLPAPER_CHANGED. It reports success only for a wallpaper that this
     * activity set directly.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Changes made by other apps, or through the chooser, arrive with wallpaperPending
            // false and are ignored. Clearing the flag keeps a later change from being reported a
            // second time.
            if(wallpaperPending)
            {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }
    }


    private Uri exportPhoto(int i, boolean forWallpaper)
    {
        String assetPath = getPhotoPath(i);
        Uri uri = null;
        if (assetPath != "")
        {
            // The relative asset path is parsed only so that its last segment, the bare file name,
            // can be read.
            uri = Uri.parse(assetPath);
            if (uri != null)
            {
                String fileName = uri.getLastPathSegment();
                // The extension is the last "." and everything after it, so "dark.forest.png"
                // keeps ".png". The wallpaper branch below keeps this extension and only replaces
                // the base name. A name with no "." has no extension.
                int dot = fileName.lastIndexOf(".");
                String extension = dot < 0 ? "" : fileName.substring(dot);
                // When forWallpaper is set, the base name becomes "wallpaper", so repeated exports come
                // out as wallpaper.ext, wallpaper1.ext and so on. Otherwise the asset's own file
                // name is kept.
                if (forWallpaper)
                {
                    // An empty or missing asset name still yields a file, named "wallpaper.jpg" in
                    // this branch or "image.jpg" in the one below.
                    if (fileName != null && !"".equals(fileName))
                    {
                        extension = dot < 0 ? "" : fileName.substring(dot);
                        fileName = "wallpaper";
                    } else
                    {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else
                if (fileName == null || "".equals(fileName))
                {
                    fileName = "image";
                    extension = ".jpg";
                }
                File file;
                // From API 8 the folder goes under the system's public Pictures directory. Older
                // devices build the same layout by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), (new StringBuilder()).append(File.separator).append("Little Nighmare Wallpaper").toString());
                } else
                {
                    file = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory()).append(File.separator).append("Pictures").append(File.separator).append("Little Nighmare Wallpaper").toString());
                }
                // mkdirs creates missing parent folders too. If it fails, opening the output file
                // later throws an IOException and the method returns null.
                if (!file.exists())
                {
                    file.mkdirs();
                }
                String destinationPath = file.getAbsolutePath();
                if (destinationPath != null)
                {
                    destinationPath = uniqueFilePath(destinationPath, fileName, extension);
                }
                if (destinationPath != null)
                {
                    uri = Uri.parse(destinationPath);
                } else
                {
                    uri = null;
                }
                if (uri != null)
                {
                    file = new File(uri.getPath());
                } else
                {
                    file = null;
                }
                if (file != null)
                {
                    try
                    {
	                    // The asset is opened by file descriptor from the same relative path that
	                    // getPhotoPath returns. A copy error is logged and no URI is returned.
	                    copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                        // Asks the media scanner to index the new file. Because the broadcast is
                        // asynchronous, applyAsWallpaper's MediaStore query may run first, which
                        // is why it can insert the row itself.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return uri;
    }


    private static String uniqueFilePath(String directory, String baseName, String extension)
    {
        String fileName = (new StringBuilder()).append(baseName).append(extension).toString();
        File file;
        int i = 0;
        for (file = new File(directory, fileName); file.exists(); file = new File(directory, fileName))
        {
            i++;
            fileName = (new StringBuilder()).append(baseName).append(i).append(extension).toString();
        }

        return (new StringBuilder()).append("file://").append(directory).append(File.separator).append(fileName).toString();
    }


    /**
     * Gates the wallpaper action on WRITE_EXTERNAL_STORAGE, because exportPhoto writes to shared
     * storage. When permission is already granted it applies the current page at once. Otherwise
     * the request, possibly after a rationale dialog, ends in onRequestPermissionsResult, which
     * applies whatever page is current by then.
     */
    private void setCurrentAsWallpaper()
    {
        // Set before any request is made, so both the direct request and the dialog's delayed
        // request use the code that onRequestPermissionsResult matches.
        permissionRequestCode = 2;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                final String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons and tells them apart with the which argument.
                // Only the positive button goes on to request the permission.
                final DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case Dialog.BUTTON_POSITIVE:

                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Gallery180436_Content.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        break;

                                    case Dialog.BUTTON_NEGATIVE:

                                        // Abandon on negative response to the rationale
                                        break;
                                }
                            }
                        };

                final AlertDialog.Builder dialogBuilder
                        = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener);
                final Dialog dialog = dialogBuilder.create();
                dialog.show();

            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else
        {
            // The page is read from the pager now rather than passed in, so the action always uses
            // the page on screen.
            applyAsWallpaper(pager.getCurrentItem());
        }
    }


    /**
     * Changes the caption state of page i by getting its fragment from the adapter.
     * instantiateItem returns the fragment already held for that position, or creates one through
     * getItem and records it in fragmentRefs.
     */
    private void updateCaption(int i, boolean visible, boolean animate)
    {
        // The range check lets callers pass neighbours without checking them. For example,
        // onPageScrolled passes i+1 on the last page, and that call is skipped here.
        if (i >= 0 && i < pagerAdapter.getCount())
        {
            // Invoke the fragment method to update the caption's window state
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, i);
            if (fragment != null)
            {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery180436_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }


    /**
     * Replaces the two unpinned detail styles from the base class with their pinned counterparts,
     * so this viewer always uses a pinned style. Any other style id is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        final int baseOverridesResId = super.getDetailOverridesResId();
        //
        // Map the unpinned styles to their pinned counterparts
        //

        if(baseOverridesResId ==
                R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if(baseOverridesResId ==
                R.style.DetailOverrides_UnpinnedNoImage)
        {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        else
        {
            return baseOverridesResId;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a resource array rather than being fixed in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * The group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
     * Group 2 is consumed and does nothing. Any other group goes to the superclass, as does
     * everything when the pager reports no current item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        boolean flag = false;
        int i = pager.getCurrentItem();
        if (i != -1)
        {
            switch (menuitem.getGroupId())
            {
                case 1:
                        // Set as wallpaper
                    flag = true;
                    if (canSetWallpaper)
                    {
                        setCurrentAsWallpaper();
                    }
						break;

                case 2:
                    flag = true;
						break;

                case 3:
                        // Share photo
                    flag = true;
                    if (canShare)
                    {
                        // createShareIntent returns null when the current position has no asset
                        // path, and then nothing is started.
                        Intent intent = createShareIntent(i);
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
						break;

                default:
                    flag = super.onContextItemSelected(menuitem);
						break;
            }

        } else
        {
            flag = super.onContextItemSelected(menuitem);
        }

        return flag;
    }

    //
    //  onCreate - Called when the activity is first created.
    //

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Gallery180436_activity_title);
        // A saved state wins over the default. A bundle without the key gives true.
        if(bundle != null)
        {
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        else
        {
            captionsVisible = captionsAvailable;
        }

        imageCache = ImageCache.getInstance(this);

        IntentFilter intentfilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, intentfilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The page gap is given as 16dp and converted to pixels for this screen. At a density of
        // 2.0 it becomes 32 pixels.
        pager.setPageMargin((int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()) );
        pager.setAdapter(pagerAdapter);
        // Registering the activity as the page listener is what keeps captions in step while the
        // user swipes.
        pager.setOnPageChangeListener(this);
        if(scrollToIntentPosition)
        {
            final Bundle extras = getIntent().getExtras();

            int positionToScrollTo = -1;
            if(extras != null)
            {
                // -1 means no starting page was requested. Any other value jumps straight there
                // without animation, and ViewPager clamps an index beyond the last page.
                positionToScrollTo = extras.getInt("index_position", -1);
            }

            // Scroll to the requested gallery photo

            if(positionToScrollTo != -1)
            {
                pager.setCurrentItem(positionToScrollTo, false);
            }
        }

        //
        // Display Ads in this activity
        //
        AdBannerLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    /**
     * Adds only the actions that this activity allows. The group ids 1 and 3 are what
     * onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view,
            android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        contextmenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper)
        {
            contextmenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare)
        {
            contextmenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the menu items that the flags disable and adds a Share action at runtime. The Share
     * item uses id R.id.share, which onOptionsItemSelected handles, and it is always shown in the
     * toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //
        // Inflate and customize the menu
        //

        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null)
        {
            if (!captionsAvailable)
            {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper)
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare)
        {
	        final String title = getString(R.string.options_menu_share);
            final MenuItem menuItem = menu.add(0, R.id.share, 0, title);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the same content banner as onCreate, into the same layout, when the base class
        // signals a delayed ad load.
        super.onDelayedAdLoad();

        //
        // Display Ads in this activity
        //
        AdBannerLoader.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (wallpaperChangeReceiver != null)
        {
            // Must match the registerReceiver call in onCreate. Unregistering a receiver that was
            // never registered throws an IllegalArgumentException.
            unregisterReceiver(wallpaperChangeReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag = false;
        switch (menuitem.getItemId())
        {
            case R.id.captions:
                // XOR with true flips the flag, for example true becomes false.
                captionsVisible = captionsVisible ^ true;
                // Apply the new caption state to the current page, then to the other live pages
                int i = pager.getCurrentItem();
                updateCaption(i, captionsVisible, true);
                // Only pages whose fragments are still alive through fragmentRefs are updated
                // here. Pages created later receive the new state from getItem, which passes
                // captionsVisible.
                for (int j = 0; j < pagerAdapter.getCount(); j++)
                {
                    Fragment fragment = null;
                    // Positions that have never been created have no map entry. Destroyed
                    // positions keep an entry whose reference was cleared, so both give a null
                    // fragment and are skipped.
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(j);
                    if (reference != null)
                    {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoviewerfragment = (PhotoViewerFragment) fragment;
                    // The current page is skipped because it was already updated above with
                    // animation.
                    if (j != i && photoviewerfragment != null)
                    {
                        photoviewerfragment.setCaptionVisible(captionsVisible, false);
                    }
                }

                flag = true;
                break;

            case R.id.set_as_wallpaper:
                setCurrentAsWallpaper();
                flag = true;
                break;

            case R.id.share:
                // The Share item exists only when canShare is true, so this case is reached only
                // when sharing is allowed.
                startActivity(createShareIntent(pager.getCurrentItem()));
                flag = true;
                break;

            default:
                flag = super.onOptionsItemSelected(menuitem);
                break;
        }

        return flag;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Only code 2, the wallpaper permission request, is handled here. Any other code goes to
        // the superclass.
        switch (requestCode)
        {
            case 2:
                // An empty results array means the request was interrupted, and it is treated the
                // same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyAsWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        if(bundle != null)
        {
            // Restores the flag before super.onRestoreInstanceState runs. It matches the value
            // that onCreate already read from the same bundle.
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(bundle != null)
        {
            // This key is read back in both onCreate and onRestoreInstanceState.
            bundle.putBoolean("CaptionState", captionsVisible);
        }
    }

    //
    // Paging handling
    //
    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }


    /**
     * While the pager scrolls, pages i and i+1 can both be on screen, so both get the current
     * caption state without animation. For example, a swipe from page 3 to page 4 refreshes pages
     * 3 and 4.
     */
    @Override
    public final void onPageScrolled(int i, float f, int positionOffsetPixels)
    {
        updateCaption(i, captionsVisible, false);
        updateCaption(i + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int i)
    {
        // Clears the pager's activeView before the caption of page i is refreshed.
        pager.activeView = null;
        updateCaption(i, captionsVisible, false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }


    /**
     * Builds pages on demand from the gallery resource arrays. It also remembers each live
     * fragment by position so that caption changes can reach pages other than the current one.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * The keys are pager positions. Weak references let the pager's fragment manager remain
         * the owner, so an entry may exist while its fragment is gone.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
            fragmentRefs = new HashMap<>();
        }

        @Override
        public final void destroyItem(ViewGroup viewgroup, int i, Object obj)
        {
            // The reference is cleared but the map entry stays, so later lookups for that position
            // return a reference whose get() is null.
            super.destroyItem(viewgroup, i, obj);
            WeakReference<Fragment> reference = fragmentRefs.get(i);
            if(reference != null)
            {
                reference.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // The array is read again on every call, so the page count always matches the photo
            // files resource.
            return Gallery180436_Content.this.getResources()
                    .getStringArray(R.array.Gallery180436_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i)
        {
            Resources resources = Gallery180436_Content.this.getResources();
            if (resources != null)
            {
                // The three arrays are indexed by the same position, so they must be kept the same
                // length and in the same order.
                String[] filenames = resources.getStringArray(R.array.Gallery180436_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery180436_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery180436_photo_captions);

                if (filenames != null && photoTitles != null && photoCaptions != null)
                {
                    // This prefix must match the one in getPhotoPath, because fragments load from
                    // this path while the wallpaper and share actions use getPhotoPath.
                    String photoPath = "Gallery180436/gallery_875942_730153_180436/";
                    photoPath = (new StringBuilder()).append(photoPath).append(filenames[i]).toString();

                    // Create a new fragment with the caption display state
                    return PhotoViewerFragment.newInstance(photoPath, photoTitles[i], photoCaptions[i], captionsVisible, imageCache);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewgroup, int i)
        {
            Object obj = super.instantiateItem(viewgroup, i);
            if (obj != null)
            {
                // The cast requires every page to be a PhotoViewerFragment, which getItem ensures.
                Fragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> weakreference = fragmentRefs.get(i);
                if (weakreference != null)
                {
                    // Clears the old reference before replacing it, so at most one live reference
                    // exists for each position.
                    weakreference.clear();
                }
                fragmentRefs.put(i, new WeakReference<>(fragment));
            }

            return obj;
        }
    }
	/**
	 * Streams the asset into file in 8 KB chunks, creating or truncating the file. Any read or
	 * write error is printed and then rethrown, so exportPhoto can return null.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file)
			throws IOException
	{
		//
		// Write the photo to the file system
		//

		InputStream in = null;
		OutputStream out = null;
		try
		{
			byte[] buffer = new byte[8 * 1024];
			int counter;

			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));

			// read returns -1 at the end, and each write copies only the bytes actually read. For
			// example, a 20,000-byte asset is written as 8192, 8192 and then 3616 bytes.
			while ((counter = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, counter);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if(in != null)
				{
					in.close();
				}
				if(out != null)
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}




    private Intent createShareIntent(int posn)
    {
        Intent retval = null;

        if(canShare)
        {
            if(canShare)
            {
                retval = new Intent(Intent.ACTION_SEND);
                // The MIME type is always image/jpeg, whatever the asset's extension is.
                retval.setType("image/jpeg");

                final String photoPath = getPhotoPath(posn);
                if(photoPath != "")
                {
                    final Uri photoPathUri =
                            Uri.parse("content://hd.wallpaper.littlenighmare.nzrl.provider.FileAssetProvider/"
                                    + photoPath);

                    retval.putExtra(Intent.EXTRA_STREAM, photoPathUri);
                }
                else
                {
                    retval = null;
                }
            }
            else
            {
                retval = null;
            }


            if(retval != null)
            {
                return Intent.createChooser(retval, getString(R.string.share_using));
            }
        }

        return null;    // Share not supported
    }


    /**
     * Returns the photo asset path for the given offset within the gallery
     * @param position Gallery photo selection
     * @return The relative photo path implied by the gallery and offset position
     */
    private String getPhotoPath(final int position)
    {
        final Resources resources = getResources();
        final String[] fileNames
                = resources.getStringArray(R.array.Gallery180436_photo_files);

        // Positions out of range and blank file names both give "". Every caller treats "" as
        // meaning there is nothing to export or share.
        if(position >= 0
                && position < fileNames.length
                && !"".equals(fileNames[position]))
        {
            return "Gallery180436/gallery_875942_730153_180436/" + fileNames[position];
        }

        return "";
    }

    /**
     * Sets the photo at the specified offset into the gallery to be the new device's wallpaper
     * @param position Gallery photo selection
     */
    private void applyAsWallpaper(int position)
    {
        if (canSetWallpaper)
        {
            // Either the API level is 9 or higher, or WallpaperSupport reports a chooser. In those
            // cases the photo is exported and handed to a set-as chooser, and otherwise the asset
            // stream is set directly in the branch below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.supportsChooser())
            {

                //
                // Export the photo and hand it to a "set as" chooser
                //

                if (canSetWallpaper)
                {
                    final String photoPath = getPhotoPath(position);
                    if(photoPath != "")
                    {
	                    Uri exportedPhotoUri;
	                    File photoFile;

                        // canSetWallpaper is true inside this block, so the export is always named
                        // wallpaper followed by the asset's extension, numbered if that name is
                        // taken.
                        exportedPhotoUri = exportPhoto(position, canSetWallpaper);
                        if (exportedPhotoUri == null)
                        {
                            Toast.makeText(this,
                                    R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                        photoFile = new File(exportedPhotoUri.getPath());
                        final String wallpaperImagePath = photoFile.getAbsolutePath();

	                    //
                        // Query Android for the target media
                        //

                        final String photoPathFilter = "_data=? ";
                        // The row is matched on the MediaStore _data column, which holds the
                        // file's absolute path.
                        final String photoPathFilterArg[] = {wallpaperImagePath};
                        final String photoIdPathColumn[] = {MediaStore.Images.Media._ID};
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoIdPathColumn,
                                photoPathFilter,
                                photoPathFilterArg, null);
                        // Check for matching image id
                        if(cursor != null && cursor.moveToFirst())
                        {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            int wallPaperId = cursor.getInt(columnIndex);
                            exportedPhotoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(wallPaperId));
                        }
                        else
                        {
                            // The image wasn't found in the MediaStore, add it.

                            if (photoFile.exists())
                            {
                                ContentValues values = new ContentValues();
                                values.put( MediaStore.Images.Media.DATA, wallpaperImagePath );
                                exportedPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        values);
                            }
                            else
                            {
                                exportedPhotoUri = null;
                            }
                        }
                        if (cursor != null)
                        {
                            cursor.close();
                        }

                        if(exportedPhotoUri != null)
                        {
                            final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(exportedPhotoUri, "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            // The read and write URI permission grants let the receiving app open
                            // the content URI.
                            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            final Intent intent1 = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start in its own task.
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


		                    getActivityTitleForAnalytics();

                            try
                            {
                                startActivity(intent1);
                            }
                            catch(ActivityNotFoundException e)
                            {
                                // When no app can take the attach intent, WallpaperSupport's
                                // fallback is tried first. Only if there is none is the original
                                // asset streamed straight into WallpaperManager.
                                if(WallpaperSupport.hasFallback())
                                {
                                    WallpaperSupport.showFallback(this);
                                }
                                else
                                {
                                    try
                                    {
                                        // No chooser available; set the wallpaper directly
                                        if (photoPath != "")
                                        {
                                            try
                                            {
                                                // The flag is set before setStream so that the
                                                // receiver, which the set triggers, sees it and
                                                // shows the success toast.
                                                wallpaperPending = true;

                                                // The asset is read again from its relative path
                                                // rather than from the exported file, and
                                                // try-with-resources closes the stream.
                                                try (InputStream inputStream = getResources().getAssets().open(photoPath))
                                                {
                                                    WallpaperManager.getInstance(this).setStream(inputStream);
                                                }

                                                getActivityTitleForAnalytics();

                                            } catch (IOException e1)
                                            {
                                                // Clearing the flag on failure keeps a later,
                                                // unrelated wallpaper change from showing the
                                                // success toast.
                                                wallpaperPending = false;
                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch(NullPointerException e1)
                                    {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Before API 9, set the wallpaper directly

                if (canSetWallpaper)
                {
                    // Neither export nor MediaStore is used here. The asset stream goes straight
                    // to WallpaperManager, and the receiver reports success.
                    final String photoPath = getPhotoPath(position);
                    if (photoPath != "")
                    {
                        try
                        {
                            wallpaperPending = true;

                            try (InputStream inputStream = getResources().getAssets().open(photoPath))
                            {
                                WallpaperManager.getInstance(this).setStream(inputStream);
                            }

                            getActivityTitleForAnalytics();

                        } catch (IOException e)
                        {
                            // The flag is reset so that no success toast appears for this failed
                            // attempt.
                            wallpaperPending = false;
                            Toast.makeText(this,
                                    R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
}
