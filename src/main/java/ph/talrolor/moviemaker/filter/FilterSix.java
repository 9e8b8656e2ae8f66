/*
 * Sets contrast 2.0, which doubles each channel's distance from mid-grey, so 0.6 becomes 0.7.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;

// High contrast.
public class FilterSix extends GPUImageContrastFilter {
    public FilterSix(Context context) {
        super(2.0f);
    }
}
