/*
 * Pads every grid cell by one fixed pixel amount on all four sides, converted once from dp.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves the same space around each cell of a grid. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(Context context, float dp) {
        // Multiplies dp by the screen density and truncates: 4 dp at density 2.75 gives 11 pixels,
        // so neighbouring cells sit 22 pixels apart.
        spacing = (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
