/*
 * Converts to grey first, then applies contrast 1.8 to that grey. A grey of 0.4 becomes (0.4 -
 * 0.5) × 1.8 + 0.5 = 0.32.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

// Noir: black and white with hard contrast.
public class FilterThirteen extends GPUImageFilterGroup {
    public FilterThirteen(Context context) {
        addFilter(new GPUImageGrayscaleFilter());
        addFilter(new GPUImageContrastFilter(1.8f));
    }
}
