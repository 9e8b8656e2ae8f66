package ph.talrolor.moviemaker.model;

import android.graphics.Path;

// One finished stroke of PathDrawView; a transparent color marks an eraser stroke.
public class DrawPath {
    public int color;
    public Path path;
    public int eraserStroke;
    public int colorStroke;
}
