/*
 * Drives the grid screens: each is opened from the home list, its thumbnail width and decoded
 * colours are checked, and the viewer must open at the tapped photo. Further tests check that a
 * bound view shows a cached photo at once and ignores a late decode for a path it no longer shows,
 * and that a grid releases its adapter when detached.
 */
package hd.wallpaper.littlenighmare.nzrl;

import static hd.wallpaper.littlenighmare.nzrl.TestSupport.assetColor;
import static hd.wallpaper.littlenighmare.nzrl.TestSupport.idleUntil;
import static hd.wallpaper.littlenighmare.nzrl.TestSupport.shownColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryIndexTest {
    /**
     * Asset folder of the first gallery, whose photos are named photo_1.jpg, photo_2.jpg and so
     * on.
     */
    private static final String FOLDER = "Gallery180434/gallery_875942_730153_180434/";

    /**
     * A child index equals the adapter position only while the grid is unscrolled, as it is in
     * these tests.
     */
    private static ImageView thumbnail(RecyclerView recycler, int position) {
        return (ImageView) recycler.getChildAt(position).findViewById(R.id.thumbnail);
    }

    @Test
    public void eachGridShowsItsPhotosAndOpensTheViewerAtTheTappedOne() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home rows 0, 1 and 3 open grids; row 2 opens a viewer directly, so it is skipped here.
        int[] homeEntries = {0, 1, 3};
        String[] galleries = {"180434", "180435", "180437"};
        for (int g = 0; g < 3; g++) {
            shadowOf(home.getListView()).performItemClick(homeEntries[g]);
            Intent opened = shadowOf(home).getNextStartedActivity();
            Activity grid = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).setup().get();
            final RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
            assertEquals(3, recycler.getChildCount());
            // a third of the 360 pixels wide screen
            assertEquals(120, thumbnail(recycler, 0).getLayoutParams().width);
            // The single decode thread finishes requests in order, so once the third thumbnail is
            // set, the first two are set as well.
            idleUntil(() -> thumbnail(recycler, 2).getDrawable() != null);
            for (int i = 0; i < 3; i++) {
                // For g 1 and i 0 this gives
                // Gallery180435/gallery_875942_730153_180435/photo_1.jpg.
                String photo = "Gallery" + galleries[g] + "/gallery_875942_730153_" + galleries[g] + "/photo_" + (i + 1) + ".jpg";
                assertEquals(assetColor(photo), shownColor(thumbnail(recycler, i)));
            }

            // Tapping the second cell must start that gallery's _Content screen, whose pager then
            // opens at index 1.
            recycler.getChildAt(1).performClick();
            Intent viewer = shadowOf(grid).getNextStartedActivity();
            assertEquals("hd.wallpaper.littlenighmare.nzrl.Gallery" + galleries[g] + "_Content",
                    viewer.getComponent().getClassName());
            Activity content = Robolectric.buildActivity(Class.forName(viewer.getComponent().getClassName())
                    .asSubclass(Activity.class), viewer).setup().get();
            assertEquals(1, ((PhotoViewPager) content.findViewById(R.id.pager)).getCurrentItem());
        }
    }

    @Test
    public void aCachedPhotoShowsAtOnceAndALatePhotoForTheViewsOldPathIsDropped() throws Exception {
        Gallery180434 grid = Robolectric.buildActivity(Gallery180434.class).create().get();
        final ImageCache cache = ImageCache.getInstance(grid);
        ImageLoadCallback elsewhere = new ImageLoadCallback(new ImageView(grid), FOLDER + "photo_2.jpg");
        // Decodes photo_2 into the cache through an unrelated view, then polls until the cache
        // returns it.
        cache.loadDrawable(FOLDER + "photo_2.jpg", elsewhere);
        idleUntil(() -> cache.loadDrawable(FOLDER + "photo_2.jpg", elsewhere) != null);

        Gallery180434.PhotoAdapter adapter = new Gallery180434.PhotoAdapter(grid, 120, grid);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder((ViewGroup) grid.findViewById(R.id.recycler), 0);
        ImageView thumbnail = (ImageView) holder.itemView.findViewById(R.id.thumbnail);
        // Position 0 is a miss, so the holder stays empty and a decode of photo_1 is queued with a
        // callback for this thumbnail.
        adapter.onBindViewHolder(holder, 0);
        assertNull(thumbnail.getDrawable());
        // rebound to the cached photo before the first one is decoded
        adapter.onBindViewHolder(holder, 1);
        // Position 1 is cached, so the thumbnail gets photo_2 at once.
        assertNotNull(thumbnail.getDrawable());

        // Once photo_1 is cached, its callback has run; the thumbnail must still show photo_2,
        // which proves the late photo was ignored.
        idleUntil(() -> cache.loadDrawable(FOLDER + "photo_1.jpg", elsewhere) != null);
        assertEquals(assetColor(FOLDER + "photo_2.jpg"), shownColor(thumbnail));
    }

    @Test
    public void theGridDropsItsAdapterWhenItLeavesTheWindow() {
        Gallery180435 grid = Robolectric.buildActivity(Gallery180435.class).setup().get();
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
