package ph.talrolor.moviemaker.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

// Sepia: the brown tone of old prints.
public class FilterOne extends GPUImageSepiaToneFilter {
    public FilterOne(Context context) {
        super(1.0f);
    }
}
