/*
 * Opens each gallery's viewer screen under Robolectric and checks the starting page, the caption
 * text, the decoded photo and the options menu. It also checks that hidden captions stay hidden
 * across pages, a pager jump and a recreation, and that a long press opens the context menu. Pages
 * are found by their title text, because the pager holds only the pages it has created as
 * children.
 */
package hd.wallpaper.littlenighmare.nzrl;

import static hd.wallpaper.littlenighmare.nzrl.TestSupport.assetColor;
import static hd.wallpaper.littlenighmare.nzrl.TestSupport.idleUntil;
import static hd.wallpaper.littlenighmare.nzrl.TestSupport.longPress;
import static hd.wallpaper.littlenighmare.nzrl.TestSupport.shownColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    private static final Class<?>[] VIEWERS = {Gallery180434_Content.class, Gallery180435_Content.class,
            Gallery180436_Content.class, Gallery180437_Content.class};

    /**
     * A negative index leaves out the index_position extra, so the viewer's default start page can
     * be tested.
     */
    private static ActivityController<? extends Activity> open(Class<?> viewer, int index) {
        Intent intent = new Intent();
        if (index >= 0) {
            intent.putExtra("index_position", index);
        }
        return Robolectric.buildActivity(viewer.asSubclass(Activity.class), intent).setup();
    }

    /** The page of the pager that shows that photo title. */
    private static View page(Activity viewer, String title) {
        PhotoViewPager pager = (PhotoViewPager) viewer.findViewById(R.id.pager);
        // Only pages the pager has created are its children; a title far from the current page is
        // not found, and the lookup fails the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.title)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page shows " + title);
    }

    private static boolean captionShown(Activity viewer, String title) {
        return page(viewer, title).findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachViewerShowsThePhotoWithItsCaptionAndCaptionsStayHiddenOnceToggled() throws Exception {
        for (int g = 0; g < 4; g++) {
            ActivityController<? extends Activity> controller = open(VIEWERS[g], 1);
            final Activity viewer = controller.get();
            assertEquals(1, ((PhotoViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
            final View page = page(viewer, "Photo 2");
            // Captions read "Photo N of gallery G", where G counts from 1 in VIEWERS order.
            assertEquals("Photo 2 of gallery " + (g + 1), ((TextView) page.findViewById(R.id.caption)).getText().toString());
            assertTrue(captionShown(viewer, "Photo 2"));
            idleUntil(() -> ((ImageView) page.findViewById(R.id.photo)).getDrawable() != null);
            // g 0 gives Gallery180434/gallery_875942_730153_180434/, and g 3 gives the 180437
            // folder.
            String folder = "Gallery18043" + (4 + g) + "/gallery_875942_730153_18043" + (4 + g) + "/";
            assertEquals(assetColor(folder + "photo_2.jpg"), shownColor((ImageView) page.findViewById(R.id.photo)));

            Menu menu = shadowOf(viewer).getOptionsMenu();
            assertNotNull(menu.findItem(R.id.captions));
            assertNotNull(menu.findItem(R.id.set_as_wallpaper));
            assertNotNull(menu.findItem(R.id.share).getIcon());

            // The captions item applies to every page, so the current page and its created
            // neighbour Photo 1 must both hide the panel.
            assertTrue(shadowOf(viewer).clickMenuItem(R.id.captions));
            assertFalse(captionShown(viewer, "Photo 2"));
            assertFalse(captionShown(viewer, "Photo 1"));
            // recreate destroys and rebuilds the activity, and the hidden state must survive it.
            Activity recreated = controller.recreate().get();
            assertFalse(captionShown(recreated, "Photo 2"));
        }
    }

    @Test
    public void withoutAnIndexTheViewerOpensAtTheFirstPhoto() {
        // Without index_position the pager starts at page 0, with captions shown.
        Activity viewer = open(Gallery180436_Content.class, -1).get();
        assertEquals(0, ((PhotoViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(captionShown(viewer, "Photo 1"));
    }

    @Test
    public void aPageScrolledIntoViewTakesTheCurrentCaptionState() {
        Activity viewer = open(Gallery180437_Content.class, 0).get();
        shadowOf(viewer).clickMenuItem(R.id.captions);
        ((PhotoViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2, false);
        assertFalse(captionShown(viewer, "Photo 3"));
    }

    @Test
    public void aLongPressOnThePhotoOpensTheContextMenu() {
        Activity viewer = open(Gallery180434_Content.class, 1).get();
        // longPress returns the list of the context menu; it must hold the wallpaper entry and
        // then the share entry.
        ListView entries = longPress(page(viewer, "Photo 2").findViewById(R.id.photo));
        assertEquals(2, entries.getAdapter().getCount());
        assertEquals(viewer.getString(R.string.photo_context_menu_wallpaper), entries.getAdapter().getItem(0).toString());
        assertEquals(viewer.getString(R.string.photo_context_menu_share), entries.getAdapter().getItem(1).toString());
    }
}
