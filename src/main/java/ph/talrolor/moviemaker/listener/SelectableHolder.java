/*
 * Callbacks a holder receives when it becomes selected and when that selection clears.
 */
package ph.talrolor.moviemaker.listener;

public interface SelectableHolder {
    void onSelected();

    void onClearSelected();
}
