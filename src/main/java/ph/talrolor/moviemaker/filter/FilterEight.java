/*
 * Darkens toward black around the centre point (0.5, 0.5). The blend begins at distance 0.25 from
 * it and is full by 0.7.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;
import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

// Vignette: the corners fade to black.
public class FilterEight extends GPUImageVignetteFilter {
    public FilterEight(Context context) {
        super(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.25f, 0.7f);
    }
}
