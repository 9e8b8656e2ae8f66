/*
 * Sets white balance to 3500 K, below the library's neutral 5000 K, and leaves the tint at 0.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

// Cool: white balance shifted towards blue.
public class FilterFour extends GPUImageWhiteBalanceFilter {
    public FilterFour(Context context) {
        super(3500.0f, 0.0f);
    }
}
