/*
 * Replaces each colour channel c with 1 - c, so 0.2 becomes 0.8; the filter takes no settings.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;

// Negative: inverted colours.
public class FilterSeven extends GPUImageColorInvertFilter {
    public FilterSeven(Context context) {
        super();
    }
}
