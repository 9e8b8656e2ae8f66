/*
 * Home menu of the app. Its two storage-gated buttons lead to the image picker or the saved-video
 * list, and the others open a store page, a share sheet, a rating page or the privacy policy.
 * onCreate chooses the permission set by SDK level, wires six buttons to onClick, and shows a
 * native ad: the cached AdManager.nativeAd, or else a local AdLoader, with the ad hidden when
 * offline. Both gated buttons go through PermissionHelper.check and, once access is granted, run
 * runStartupTask, start the next activity and finish this one.
 */
package ph.talrolor.moviemaker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

import quanomex.ImagesSelectorActivity;

import ph.talrolor.moviemaker.permissions.PermissionCallback;
import ph.talrolor.moviemaker.permissions.PermissionHelper;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.StorageHelper;

public class HomeScreen extends AppCompatActivity implements View.OnClickListener {

    ImageView newButton;
    ImageView myCreationButton;
    ImageView moreButton;
    ImageView rateButton;
    ImageView shareButton;
    ImageView privacyButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    PermissionHelper.PermissionRequestBuilder permissionBuilder;
    String[] permissions;
    LinearLayout rootLayout;
    AdLoader adLoader;
    /**
     * Passed to PermissionHelper.check as the explanation shown to the user for the storage
     * request.
     */
    String storageMessage = "We Need Storage Permissions to access your photos to make Slideshow Video!";

    /**
     * Builds a StorageHelper for this activity and discards it, so any effect comes from its
     * constructor alone.
     */
    void runStartupTask() {
        new StorageHelper(this);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        rootLayout = findViewById(R.id.activity_home_screen);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        prefsEditor = prefs.edit();


        setContentView(R.layout.activity_home_screen);
        // Above Android 9 (P) only read access is requested. On SDK 28 and below the array holds
        // both write and read, so for example a device on 28 asks for two permissions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,};
        }

        // The builder only sets the titles of the info and warning dialogs that
        // PermissionHelper.check shows.
        permissionBuilder = new PermissionHelper.PermissionRequestBuilder()
                .setInfoTitle("Info")
                .setWarningTitle("Warning");

        privacyButton = findViewById(R.id.btnPrivacyPolicy);
        newButton = findViewById(R.id.btnNew);
        myCreationButton = findViewById(R.id.btnMycreation);
        moreButton = findViewById(R.id.btnMore);
        shareButton = findViewById(R.id.btnShare);
        rateButton = findViewById(R.id.btnRateus);
        privacyButton.setOnClickListener(this);
        myCreationButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);

        final View adContainer = findViewById(R.id.ntv);
        final NativeAdView nativeAdView = (NativeAdView) adContainer;
        if (AdManager.isNetworkAvailable(this)) {
            // A cached ad is shown at once. Otherwise a local AdLoader loads one, reveals the
            // container when it arrives, and sends a new request when an ad is closed.
            if (AdManager.nativeAd != null) {
                /* show native ad */
                {
                    AdManager.populateNativeAdView(HomeScreen.this, AdManager.nativeAd, nativeAdView);
                    adContainer.setVisibility(View.VISIBLE);
                }
            } else {
                adLoader = new AdLoader.Builder(this, this.getResources().getString(R.string.nid)).forNativeAd((new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        adContainer.setVisibility(View.VISIBLE);
                        AdManager.populateNativeAdView(HomeScreen.this, ad, nativeAdView);
                    }
                })).withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }).build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            // Called whether or not a cached ad was shown here.
            AdManager.loadNativeAd(this);

        } else {
            // Without a network connection the ad container is hidden and no request is made.
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes this activity first, then opens WelcomeActivity, so back leads to the welcome
     * screen.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent openHome = new Intent(HomeScreen.this, WelcomeActivity.class);
        startActivity(openHome);
    }

    @Override
    public void onClick(View view) {

        if (view == privacyButton) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://apps.example/p/movie-maker-privacy-policy.html"));
            startActivity(browserIntent);
        } else if (view == newButton) {

            // When access is denied, only a short toast appears and nothing is launched.
            PermissionHelper.check(this, permissions, storageMessage, permissionBuilder, new PermissionCallback() {

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    Toast.makeText(context, "We Need Storage Permissions to access your photos to make Slideshow Video!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onGranted() {
                    // runStartupTask runs only after every requested permission has been granted,
                    // and just before the picker opens.
                    runStartupTask();
                    Intent intent = new Intent(getApplicationContext(), ImagesSelectorActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

        } else if (view == myCreationButton) {
            // Same gate as the new button, but on grant it opens MyVideoListActivity.
            PermissionHelper.check(this, permissions, storageMessage, permissionBuilder, new PermissionCallback() {

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    Toast.makeText(context, "We Need Storage & Camera Permissions to access your photos to make Slideshow Video!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onGranted() {
                    runStartupTask();
                    Intent intent = new Intent(getApplicationContext(), MyVideoListActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else if (view == moreButton) {
            // Tries the store app's market: scheme first. If no activity can handle it,
            // ActivityNotFoundException switches to the store's web page.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Sample Developer")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample Developer&hl=en")));
            }
        } else if (view == shareButton) {
            // The shared text ends with this app's own package name, so the link points to
            // whichever build is installed.
            String packageName = getPackageName();
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "Share Application");
            send.putExtra(Intent.EXTRA_TEXT, "Download Movie Maker from https://play.google.com/store/apps/details?id=" +
                    packageName +
                    "&hl=en");
            Intent intent = Intent.createChooser(send, "Share Application");
            startActivity(intent);
        } else if (view == rateButton) {
            // Same fallback as the more button: the market: details page first, then the web page
            // if that throws ActivityNotFoundException.
            String packageName = getPackageName();
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                startActivity(rateIntent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&hl=en"));
                startActivity(rateIntent);
            }
        }
    }
}
