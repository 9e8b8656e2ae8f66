// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry here serves.
// It never fills: loads deliver nothing, so ad views stay empty.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
