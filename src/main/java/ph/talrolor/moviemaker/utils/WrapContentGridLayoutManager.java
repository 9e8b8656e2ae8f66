/*
 * A GridLayoutManager that lays out as usual but catches an IndexOutOfBoundsException thrown
 * during child layout, so that layout pass ends early instead of crashing.
 */
package ph.talrolor.moviemaker.utils;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayoutManager extends GridLayoutManager {
    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only this exception type is caught; any other error from the base layout still
            // propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Swallowed to avoid a crash during layout.
        }
    }
}
