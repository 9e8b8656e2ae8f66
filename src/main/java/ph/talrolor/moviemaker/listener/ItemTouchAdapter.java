/*
 * Callbacks for moving a list item between positions and for dismissing one.
 */
package ph.talrolor.moviemaker.listener;

public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
