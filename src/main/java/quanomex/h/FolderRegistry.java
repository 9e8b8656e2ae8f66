/*
 * Static registry of folders, kept both as an ordered list and as a map keyed by folder path,
 * along with the currently selected folder and its list position.
 */
package quanomex.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderRegistry {

    public static final List<FolderItem> folders = new ArrayList<>();
    public static final Map<String, FolderItem> folderByPath = new HashMap<>();
    public static int selectedIndex;
    public static FolderItem selectedFolder;

    /**
     * Adds to both collections. A repeated path appears twice in the list, while the map keeps the
     * later folder.
     */
    public static void addFolder(FolderItem folder) {
        folders.add(folder);
        folderByPath.put(folder.folderPath, folder);
    }

    public static void clearFolders() {
        folders.clear();
        folderByPath.clear();
    }

    /**
     * Returns null for unknown paths.
     */
    public static FolderItem findFolder(String path) {
        if (folderByPath.containsKey(path)) {
            return folderByPath.get(path);
        } else {
            return null;
        }
    }
    public static FolderItem getSelectedFolder() {
        return selectedFolder;
    }

    public static void setSelectedFolder(FolderItem folder, int position) {
        selectedFolder = folder;
        selectedIndex = position;
    }

}
