/*
 * Holds one image folder: its name, its path, an id and the ImageItems added to it. getCoverUri
 * turns folderId into a media-store image URI, so folderId is read as an image row id.
 * getImageCount returns the count as text, for example "12".
 */
package quanomex.h;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class FolderItem {
    public ArrayList<ImageItem> images = new ArrayList<>();

    public String folderName;
    public String folderPath;
    public long folderId;

    public FolderItem(String folderName, String folderPath, long folderId) {
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.folderId = folderId;
    }

    public void addImage(ImageItem image) {
        images.add(image);
    }

    public String getImageCount() {
        return String.format("%d", images.size());
    }

    public Uri getCoverUri() {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folderId);
    }

    @Override
    public String toString() {
        return "FolderItem{" +
                "id='" + folderId + '\'' +
                ", name='" + folderName + '\'' +
                ", path='" + folderPath + '\'' +
                ", numOfImages=" + images.size() +
                '}';
    }
}
