package hd.wallpaper.littlenighmare.nzrl;

import android.content.Context;
import android.preference.PreferenceManager;

/** The number of columns that the user chose for the gallery grids. */
public class ColumnPreference {
    /** Returns -1 when no column count is stored. */
    public static int getColumnCount(Context context) {
        // Stored values are returned unchecked, so zero or a negative count comes back as stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("column_count", -1);
    }
}
