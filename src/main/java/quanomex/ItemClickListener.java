/*
 * Callback that ImageAdapter invokes with each tapped cell's ImageItem.
 */
package quanomex;

import quanomex.h.ImageItem;

public interface ItemClickListener {
    void onItemClick(ImageItem item);
}
