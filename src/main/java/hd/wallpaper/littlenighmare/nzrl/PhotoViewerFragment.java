/*
 * Builds one pager page from its arguments: a title, a caption panel whose visibility follows a
 * flag, and an ImageView filled from ImageCache, either at once or later by callback. The caption
 * flag lives in the argument Bundle, so setCaptionVisible and a page rebuilt later read the same
 * state. The photo view is registered for the activity's context menu.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/** One page of a photo viewer: the photo, with its title and caption over it. */
public class PhotoViewerFragment extends Fragment {
    /**
     * Keys of the argument Bundle; newInstance writes them, and onCreateView and setCaptionVisible
     * read them.
     */
    private static final String ASSET_PATH = "assetPath";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTION_VISIBLE = "captionVisible";

    private ImageCache imageCache;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionVisible, ImageCache imageCache) {
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTION_VISIBLE, captionVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        // The cache is not stored in the Bundle, so a fragment the system recreates has it null;
        // onCreateView then fetches the shared instance.
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(args.getString(CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        captionPanel.setVisibility(args.getBoolean(CAPTION_VISIBLE) ? View.VISIBLE : View.GONE);

        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        String assetPath = args.getString(ASSET_PATH);
        // The tag names the path this view waits for; ImageLoadCallback compares against it, so a
        // late decode for an older path is ignored.
        photo.setTag(assetPath);
        if (imageCache == null) {
            // a page that was restored with its activity
            imageCache = ImageCache.getInstance(getActivity());
        }
        BitmapDrawable drawable = imageCache.loadDrawable(assetPath, new ImageLoadCallback(photo, assetPath));
        // A null return means a miss: the view stays empty until the callback sets the decoded
        // photo.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
        }
        // a long press on the photo opens the activity's context menu
        registerForContextMenu(photo);
        return view;
    }

    public void setCaptionVisible(boolean visible, boolean animate) {
        // kept in the arguments, for a view not made yet and for a page restored later
        getArguments().putBoolean(CAPTION_VISIBLE, visible);
        // Acts only when the view exists and its visibility differs from the wanted state, so a
        // repeated call does not replay the animation.
        if (captionPanel != null && (captionPanel.getVisibility() == View.VISIBLE) != visible) {
            captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (animate) {
                // Uses fade_in when showing and fade_out when hiding; with animate false the
                // change is immediate.
                captionPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        visible ? android.R.anim.fade_in : android.R.anim.fade_out));
            }
        }
    }
}
