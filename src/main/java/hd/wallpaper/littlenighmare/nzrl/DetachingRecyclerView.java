/*
 * Swaps out the adapter whenever this list view is detached from its window, so the adapter is
 * released along with the view.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// drop the adapter once the view leaves the window
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the child views the old adapter built.
		swapAdapter(null, true);
	}
}
