/*
 * Renders a full-strength monochrome image tinted with the colour (0.3, 0.5, 0.9), so light areas
 * take on blue.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;

// Blue tone: monochrome tinted blue.
public class FilterEleven extends GPUImageMonochromeFilter {
    public FilterEleven(Context context) {
        super(1.0f, new float[]{0.3f, 0.5f, 0.9f, 1.0f});
    }
}
