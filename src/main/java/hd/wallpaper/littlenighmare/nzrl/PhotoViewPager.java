package hd.wallpaper.littlenighmare.nzrl;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The pager of the photo viewers. */
public class PhotoViewPager extends ViewPager {
    /** The view that the current page works on; a newly selected page clears it. */
    public View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
