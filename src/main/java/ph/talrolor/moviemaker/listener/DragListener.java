/*
 * Callback that receives the RecyclerView holder whose drag should start.
 */
package ph.talrolor.moviemaker.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface DragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
