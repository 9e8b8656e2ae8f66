/*
 * Keeps one preloaded app-open ad and shows it whenever the app process comes to the foreground.
 * The constructor hooks the instance into two streams of events: the per-activity callbacks, which
 * track the activity the ad is shown over, and the process lifecycle, whose ON_START calls
 * showAdIfAvailable. Showing clears the held ad, and the dismiss and show-failure callbacks start
 * loading the next one. canShowAd links this ad to the interstitials: it is false while an
 * app-open ad is being shown, and onActivityCreated only passes new activities to the interstitial
 * calls while it is true.
 */
package ph.talrolor.moviemaker.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

import ph.talrolor.moviemaker.R;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Static and read from a string resource in the constructor, so the last constructed instance
     * sets it for all of them.
     */
    private static String adUnitId;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Static, so it is shared by every instance; it is set only once the SDK reports the ad on
     * screen.
     */
    private static boolean isShowingAd = false;

    private final Application application;
    private Activity currentActivity;
    /**
     * Package-private; onActivityCreated reads it to decide whether a new activity triggers an
     * interstitial.
     */
    boolean canShowAd = true;

    private AppOpenAd appOpenAd = null;
    private long loadTime = 0;

    public AppOpenManager(Application application) {
        this.application = application;
        adUnitId = application.getResources().getString(R.string.openad);
        // Registering here means the instance receives activity events and process ON_START as
        // soon as it is built; no separate start call is needed.
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Builds an ad request.
     */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void loadAd() {
        // Do not load ad if there is an unused ad.
        if (isAdAvailable()) {
            return;
        }

        // A fresh callback for each load. A failed load leaves appOpenAd null, so the next
        // ON_START or dismissal tries again.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                };
        AdRequest request = createAdRequest();
        // Loading is asynchronous: this returns at once, and the ad becomes available only when
        // onAdLoaded runs, so an ON_START before then takes the "Can not show ad" branch.
        AppOpenAd.load(
                application, adUnitId,request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {

        // isShowingAd blocks a second show while the SDK already has one on screen.
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");
            // Cleared so onActivityCreated does not also load and show an interstitial while this
            // ad is up. The callbacks that drop the ad set it back to true.
            canShowAd = false;

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;
                            canShowAd = true;
                            // Starts loading a replacement so the next return to the foreground
                            // has an ad ready.
                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            canShowAd = true;
                            loadAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };

            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // Shown over the activity most recently recorded by the lifecycle callbacks.
            appOpenAd.show(currentActivity);

        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            // Either no ad is held or one is already showing. This requests a load, which returns
            // at once if an ad is held, and allows interstitials again.
            loadAd();
            canShowAd = true;
        }
    }

    /**
     * LifecycleObserver methods
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Runs when the process moves to started, that is, when an activity first becomes visible
        // on a cold start or after a return from the background.
        showAdIfAvailable();
    }

    /**
     * ActivityLifecycleCallback methods
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every created activity becomes the target. While canShowAd is true, it is also passed to
        // AdManager's interstitial load and show calls, in that order.
        currentActivity = activity;
        if (canShowAd) {
            AdManager.loadInterstitialAd(currentActivity);
            AdManager.showInterstitialAd(currentActivity);
        }


    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the reference so the manager does not hold a destroyed activity; the next created,
        // started or resumed activity sets it again.
        currentActivity = null;
    }
}
