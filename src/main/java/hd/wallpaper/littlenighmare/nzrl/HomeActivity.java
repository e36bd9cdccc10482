/*
 * Shows one list row per gallery title and, when a row is tapped, starts the screen at the same
 * index of GALLERIES through ActivityNavigator.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the galleries and opens the one tapped. */
public class HomeActivity extends ListActivity {
    /**
     * Index-aligned with the titles set in onCreate: row i opens GALLERIES[i], so both lists must
     * keep the same order and length. The third entry starts a _Content screen directly instead of
     * a grid.
     */
    private static final Class<?>[] GALLERIES = {
            Gallery180434.class, Gallery180435.class, Gallery180436_Content.class, Gallery180437.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
                getString(R.string.Gallery180434_activity_title),
                getString(R.string.Gallery180435_activity_title),
                getString(R.string.Gallery180436_activity_title),
                getString(R.string.Gallery180437_activity_title)}));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position is the tapped row's index; for example, row 2 starts Gallery180436_Content.
        ActivityNavigator.navigate(this, new Intent(this, GALLERIES[position]));
    }
}
