/*
 * Replaces each pixel with its luminance as grey; the filter takes no settings.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

// Black and white.
public class FilterTwo extends GPUImageGrayscaleFilter {
    public FilterTwo(Context context) {
        super();
    }
}
