/*
 * Applies contrast 0.6, brightness +0.1 and saturation 0.6, in that order. Black lifts to 0.3:
 * contrast maps 0.0 to (0.0 - 0.5) × 0.6 + 0.5 = 0.2, then brightness adds 0.1.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

// Fade: low contrast, lifted shadows and muted colours.
public class FilterTen extends GPUImageFilterGroup {
    public FilterTen(Context context) {
        addFilter(new GPUImageContrastFilter(0.6f));
        addFilter(new GPUImageBrightnessFilter(0.1f));
        addFilter(new GPUImageSaturationFilter(0.6f));
    }
}
