/*
 * Sets white balance to 7000 K, above the library's neutral 5000 K, and leaves the tint at 0.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

// Warm: white balance shifted towards yellow.
public class FilterThree extends GPUImageWhiteBalanceFilter {
    public FilterThree(Context context) {
        super(7000.0f, 0.0f);
    }
}
