package hd.wallpaper.littlenighmare.nzrl;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Sets a photo that arrives late on the view that waits for it. */
public class ImageLoadCallback {
    private final ImageView view;
    private final String path;

    /**
     * The path must equal the tag set on the view, since imageLoaded compares them with equals.
     */
    public ImageLoadCallback(ImageView view, String path) {
        this.view = view;
        this.path = path;
    }

    /**
     * Called on the main thread by ImageCache.
     */
    public void imageLoaded(BitmapDrawable drawable) {
        // a view that was bound to another photo meanwhile no longer waits for this one
        if (path.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
