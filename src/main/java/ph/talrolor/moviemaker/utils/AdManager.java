package ph.talrolor.moviemaker.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.util.ArrayList;

import quanomex.h.ImageItem;
import ph.talrolor.moviemaker.R;
import ph.talrolor.moviemaker.model.SelectedImage;

/**
 * The app's shared state between screens, and its ad and MediaStore helpers.
 */
public class AdManager {
    public static int imageWidth;
    public static int imageHeight;
    /** The picked images, in the order of the slides. */
    public static ArrayList<SelectedImage> imageItems = new ArrayList<>();
    public static ArrayList<ImageItem> slides = new ArrayList<>();
    public static ArrayList<String> placeholderList = new ArrayList<>();
    /** The slide being edited. */
    public static int editPosition;
    /** The selected frame's index; 0 means no frame. */
    public static int frameIndex;
    /** The selected theme's index. */
    public static int themeIndex = 1;
    /** The movie's length in seconds. */
    public static int movieSeconds;
    /** The output .mp4 path. */
    public static String videoPath;
    /** The chosen track's path or content uri. */
    public static String musicFilePath;
    /** The chosen track's title. */
    public static String musicTitle;
    /** The FFmpeg arguments. */
    public static String[] ffmpegArgs;
    /** The folder "Movie Maker" the movies are written to. */
    public static String baseDirPath;
    /** The saved movie's MediaStore uri. */
    public static Uri mediaUri;
    public static NativeAd nativeAd;
    private static InterstitialAd interstitialAd;

    public static int getScreenWidth(Context context) {
        return ScreenUtils.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void populateNativeAdView(Activity activity, NativeAd ad, NativeAdView adView) {
        adView.setNativeAd(ad);
    }

    /** Preloads a native ad for the next screen. */
    public static void loadNativeAd(Context context) {
        new AdLoader.Builder(context, context.getString(R.string.nid))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        nativeAd = ad;
                    }
                }).build().loadAd(new AdRequest.Builder().build());
    }

    public static void loadInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            return;
        }
        InterstitialAd.load(activity, activity.getString(R.string.iid), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
    }

    public static void showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            interstitialAd = null;
        }
    }

    public static void refreshMediaStore(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    /**
     * Adds the movie to MediaStore in the bucket "Movie Maker" and keeps its uri in mediaUri. From
     * API 29 the entry has no file yet: the caller copies the movie into it.
     */
    public static void addToMediaStore(Context context, File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DURATION, movieSeconds * 1000L);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Movie Maker");
        } else {
            values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        }
        mediaUri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
