/*
 * Describes one image: its display name, file path, a time value and its media-store row id, from
 * which getUri builds the content URI.
 */
package quanomex.h;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageItem {
    public String name;
    public String path;
    public long time;
    public long id;

    public ImageItem(String name, String path, long time, long id) {
        this.name = name;
        this.path = path;
        this.time = time;
        this.id = id;
    }

    public Uri getUri() {
        return ContentUris
                .withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Two items are equal when their paths match ignoring case, so "/a/B.jpg" equals "/a/b.jpg".
     * For objects of other types, the identity check decides.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ImageItem other = (ImageItem) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            return super.equals(o);
        }
    }

    @Override
    public String toString() {
        return "ImageItem{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", time='" + time + '\'' +
                ", id=" + id +
                '}';
    }
}
