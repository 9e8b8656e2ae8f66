/*
 * Holds a video's MediaStore id, file path and duration. getUri appends the id to the external
 * video content uri, so the path plays no part in it.
 */
package ph.talrolor.moviemaker.model;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoItem {
    public long id;
    public String path;
    public long duration;

    public VideoItem(long id, String path, long duration) {
        this.id = id;
        this.path = path;
        this.duration = duration;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }
}
