/*
 * Callback that receives a chosen FolderItem.
 */
package quanomex;

import quanomex.h.FolderItem;

public interface FolderSelectListener {
    void onFolderSelected(FolderItem folder);
}
