package hd.wallpaper.littlenighmare.nzrl;

/** Told which entry of a list was tapped. */
public interface ItemClickListener {
    /**
     * The position counts from zero, in the adapter's order.
     */
    void onItemClick(int position);
}
