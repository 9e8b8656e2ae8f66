/*
 * Multiplies red by 1.2, green by 0.9 and blue by 0.7; red values past 1.0 saturate.
 */
package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;

// Sunset: more red, less blue.
public class FilterTwelve extends GPUImageRGBFilter {
    public FilterTwelve(Context context) {
        super(1.2f, 0.9f, 0.7f);
    }
}
