/*
 * Runs two passes in the order they are added. Sepia at 0.6 strength comes first. A black vignette
 * follows, starting at distance 0.3 from the centre and full at 0.75, so it darkens the already
 * sepia image.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;
import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

// Vintage: light sepia with dark corners.
public class FilterFive extends GPUImageFilterGroup {
    public FilterFive(Context context) {
        addFilter(new GPUImageSepiaToneFilter(0.6f));
        addFilter(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
    }
}
