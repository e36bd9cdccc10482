// Stand-in for the support library's LinearLayoutManager: the framework's grid with one column,
// which lays items out as a list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends com.android.internal.widget.GridLayoutManager {
    public LinearLayoutManager(Context context) {
        super(context, 1);
    }
}
