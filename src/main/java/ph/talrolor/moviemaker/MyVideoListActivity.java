/*
 * Lists the movies this app has saved, newest first, read from the device media store album "Movie
 * Maker", and lets the user delete one or start a new one. onCreate builds the layout, loads a
 * banner ad and a native ad, binds the views, fills videos and hands it to VideoListAdapter.
 * deleteVideo is public and takes the item to delete; selectedVideo carries that item across the
 * permission prompt so onActivityResult can retry the delete. Back, a finished delete and the
 * error dialog each leave through onBackPressed, which opens HomeScreen and finishes this screen.
 */
package ph.talrolor.moviemaker;

import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.util.ArrayList;

import quanomex.ImagesSelectorActivity;

import ph.talrolor.moviemaker.adapter.VideoListAdapter;
import ph.talrolor.moviemaker.model.VideoItem;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.WrapContentLinearLayoutManager;

public class MyVideoListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate and reset in onDestroy only while it still points at this screen, so an
     * older screen closing does not wipe a newer screen's reference.
     */
    public static MyVideoListActivity instance;
    ArrayList<VideoItem> videos;
    RecyclerView recyclerView;
    Button createButton;
    ImageView backButton;
    LinearLayout addStoryLayout;
    /**
     * Kept by deleteVideo so that the retry in onActivityResult deletes the same item once the
     * user grants access.
     */
    VideoItem selectedVideo;
    AdLoader nativeAdLoader;


    /**
     * The banner width in dp is the screen width in pixels divided by density, truncated; for
     * example, 1080 px at density 2.75 gives 392 dp. The ads library then picks an adaptive height
     * for the current orientation.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The ad view is created in code and placed in the adaptiveBanner container; its unit id and
     * size are set before loadAd is called.
     */
    private void loadBannerAd() {
        LinearLayout adContainer = findViewById(R.id.adaptiveBanner);
        BaseAdView adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdUnitId(getString(R.string.bid));
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(createAdSize());
        adView.loadAd(adRequest);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK leaves for the home
     * screen.
     */
    private void showErrorDialog(CharSequence errorMsg) {
        new AlertDialog.Builder(this).setTitle("Error").setMessage(errorMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                MyVideoListActivity.this.onBackPressed();
            }
        }).setCancelable(false).show();
    }


    void bindViews() {
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        createButton = findViewById(R.id.btnCreateStory);
        createButton.setOnClickListener(this);

        addStoryLayout = findViewById(R.id.addStoryLayout);

        recyclerView = findViewById(R.id.list);
        // A fixed size lets the list skip re-measuring itself when its content changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
    }

    /**
     * Returns only rows whose album name is exactly "Movie Maker", with all columns, sorted newest
     * DATE_ADDED first. The caller must close the cursor.
     */
    protected Cursor queryVideos() {
        return getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? ", new String[]{"Movie Maker"}, MediaStore.Video.Media.DATE_ADDED + " DESC");
    }

    /**
     * Appends one VideoItem per row to videos, built from the media id, the file path in DATA and
     * the duration, so videos must already exist. With zero rows, the list is hidden and the
     * add-story prompt is shown instead; a null cursor leaves the list empty and the visibility
     * unchanged.
     */
    void loadVideoList() {
        Cursor cursor = queryVideos();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    videos.add(new VideoItem(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))));

                }
                Log.d("Video Count", "" + videos.size());
                Log.d("folder Count", "" + cursor.getCount());
                cursor.close();
            } else {
                recyclerView.setVisibility(View.GONE);
                addStoryLayout.setVisibility(View.VISIBLE);
                cursor.close();
            }
        }
    }

    /**
     * On Android 10 and later, the item is deleted through the content resolver by its uri. On
     * older versions, the file is deleted by path and AdManager.refreshMediaStore is given the
     * file. Success on either path leaves the screen instead of updating the list.
     */
    public void deleteVideo(VideoItem video) {

        selectedVideo = video;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

                try {

                    Uri contentUri = video.getUri();
                    getContentResolver().delete(contentUri, null, null);
                    Toast.makeText(this, "Video Deleted!", Toast.LENGTH_SHORT).show();
                    this.onBackPressed();

                } catch (SecurityException e) {
                    // Any SecurityException that is not recoverable is rethrown unchecked.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    if (!(e instanceof RecoverableSecurityException)) {
                        throw new RuntimeException(e.getMessage(), e);
                    }

                    // ask the user for permission to delete, retried in onActivityResult
                    RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
                    // This is the system prompt that asks the user to allow the deletion; request
                    // code 221 ties its result to onActivityResult.
                    IntentSender intentSender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();

                    try {
                        this.startIntentSenderForResult(intentSender, 221, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendIntentException) {
                        sendIntentException.printStackTrace();
                    }

                } catch (NullPointerException e) {
                    // A NullPointerException during the delete leaves the screen without any
                    // message.
                    this.onBackPressed();
                }
            } else {
                File videoFile = null;
                try {
                    videoFile = new File(video.path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // delete returns false when the file could not be removed, for example when it
                // does not exist; the error dialog then takes the user home.
                boolean deleted = videoFile.delete();
                if (!deleted) {
                    showErrorDialog("Error in deleting file");
                    return;
                } else {
                    Toast.makeText(this, "Video Deleted!", Toast.LENGTH_SHORT).show();
                    AdManager.refreshMediaStore(this, videoFile, "video/*");
                }

                this.onBackPressed();
            }
        }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an approved prompt retries the delete; a cancelled prompt leaves the video in place
        // and the screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 221:

                    deleteVideo(selectedVideo); //try again
                    break;
            }
        }
    }

    /**
     * Replaces the default back behaviour: it always starts HomeScreen and finishes, so this
     * screen never returns to whatever opened it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeScreen.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == createButton) {
            // Starting a new movie replaces this screen.
            startActivity(new Intent(getApplicationContext(), ImagesSelectorActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video_list);
        instance = this;
        loadBannerAd();
        final View nativeAdContainer = findViewById(R.id.ntv);

        // The ntv view must be a NativeAdView in the layout, or this cast throws
        // ClassCastException.
        final NativeAdView nativeAdView = (NativeAdView) nativeAdContainer;


        if (AdManager.isNetworkAvailable(this)) {
            // A native ad already held in AdManager.nativeAd is shown at once. Otherwise one is
            // loaded here and shown when it arrives, and closing it starts another load.
            // AdManager.loadNativeAd is called after either branch.
            if (AdManager.nativeAd != null) {
                AdManager.populateNativeAdView(this, AdManager.nativeAd, nativeAdView);
                nativeAdContainer.setVisibility(View.VISIBLE);
            } else {
                nativeAdLoader = new AdLoader.Builder(this, getResources().getString(R.string.nid)).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                nativeAdContainer.setVisibility(View.VISIBLE);
                                AdManager.populateNativeAdView(MyVideoListActivity.this, ad, nativeAdView);
                            }
                        }).withAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                nativeAdLoader.loadAd(new AdRequest.Builder().build());
                            }
                        }).build();
                nativeAdLoader.loadAd(new AdRequest.Builder().build());
            }
            AdManager.loadNativeAd(this);
        } else {
            nativeAdContainer.setVisibility(View.GONE);
        }

        // The order matters: videos must exist before loadVideoList fills it, and bindViews must
        // run first because the empty case changes the visibility of recyclerView and
        // addStoryLayout.
        videos = new ArrayList<>();
        bindViews();
        loadVideoList();
        VideoListAdapter adapter = new VideoListAdapter(this, videos);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
