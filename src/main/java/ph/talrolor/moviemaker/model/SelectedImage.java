/*
 * Pairs a picked image's id with its file path.
 */
package ph.talrolor.moviemaker.model;

public class SelectedImage {
    public long id;
    public String path;

    public SelectedImage(long id, String path) {
        this.id = id;
        this.path = path;
    }
}
