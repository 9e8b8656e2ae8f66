/*
 * Tracks picked images as a static list of paths, which isSelected reads. Each toggle is mirrored
 * into AdManager.imageItems as a SelectedImage entry, in tap order. selectedImages is a separate
 * list, changed only by addImage and clearImages.
 */
package quanomex.h;

import java.util.ArrayList;

import ph.talrolor.moviemaker.model.SelectedImage;
import ph.talrolor.moviemaker.utils.AdManager;

public class SelectionManager {

    public static final ArrayList<ImageItem> selectedImages = new ArrayList<>();
    public static final ArrayList<String> selectedPaths = new ArrayList<>();

    public static boolean limitReached = false;

    public static void addImage(ImageItem image) {
        selectedImages.add(image);
    }

    public static void clearImages() {
        selectedImages.clear();
    }

    public static boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    /**
     * Removing drops the path and the first AdManager entry with the same path; adding appends to
     * both lists, so they stay in step.
     */
    public static void toggleSelection(String path,long id) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
            for (int i = 0; i < AdManager.imageItems.size(); i++) {
                if(AdManager.imageItems.get(i).path.equals(path)){
                    AdManager.imageItems.remove(i);
                    break;
                }
            }
        } else {
            selectedPaths.add(path);
           AdManager.imageItems.add(new SelectedImage(id,path));
        }
    }

}
