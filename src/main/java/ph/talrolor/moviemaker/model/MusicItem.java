/*
 * Holds one track: its id, title, path, a duration that may be null, and whether it came from
 * MediaStore. getUri appends the id to the external audio content uri and reads neither path nor
 * fromMediaStore.
 */
package ph.talrolor.moviemaker.model;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

public class MusicItem {
    public long id;
    public String title;
    public String path;
    public Long duration;
    public boolean fromMediaStore;

    public MusicItem(long id, String title, String path, Long duration, boolean fromMediaStore) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.fromMediaStore = fromMediaStore;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }
}
