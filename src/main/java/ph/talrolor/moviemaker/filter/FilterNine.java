/*
 * Scales saturation by 1.8, where 1.0 leaves colours as they are and 0 gives grey.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

// Vivid: boosted saturation.
public class FilterNine extends GPUImageSaturationFilter {
    public FilterNine(Context context) {
        super(1.8f);
    }
}
