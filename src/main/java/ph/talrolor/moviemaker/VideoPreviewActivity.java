/*
 * Plays one video from a content URI in a square view, with a seek bar, delete, share and back
 * controls, and shows a feedback prompt and a native ad. onCreate finds the ad view, then
 * bindViews wires views and prepareVideo loads the URI; this order matters because prepareVideo's
 * listeners use the views bindViews finds. While playing, progressUpdater reposts itself on the
 * shared handler and is removed on every pause path. Delete and back both end in onBackPressed,
 * which opens HomeScreen and finishes this activity.
 */
package ph.talrolor.moviemaker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.RecoverableSecurityException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;

import ph.talrolor.moviemaker.feedback.AssetInstaller;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.ScreenUtils;
import ph.talrolor.moviemaker.utils.StorageHelper;

public class VideoPreviewActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    AdLoader adLoader;
    private VideoView videoView;
    String fromActivity;
    ImageView deleteButton;
    ImageView shareButton;
    RelativeLayout playContentLayout;
    ImageView playButton;
    SeekBar seekBar;
    RelativeLayout videoLayout;
    Dialog dialog;
    ImageView backButton;
    private TextView leftTimeText;
    private TextView rightTimeText;
    Handler handler = new Handler();
    Uri videoUri;

    /**
     * Runs every 100 ms while playback is active by reposting itself, copying the player position
     * into the seek bar and left time label; every pause path must remove it or it keeps running.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            int pos = videoView.getCurrentPosition();
            seekBar.setProgress(pos);
            leftTimeText.setText(formatTime(pos, true));
            handler.postDelayed(this, 100);
        }
    };

    private void showDeleteDialog() {
        showDialog(1);
    }
    private AssetInstaller buildContactConfig() {
        int primaryColor = getResources().getColor(R.color.colorPrimary);
        int primaryDarkColor = getResources().getColor(R.color.colorPrimaryDark);
        return new AssetInstaller.ContactConfigBuilder().setHeaderColor(primaryDarkColor).setAccentColor(primaryColor).setTitleTextColor(primaryDarkColor).setButtonColor(primaryColor).setAppName(getResources().getString(R.string.app_name)).setMessageTextColor(primaryDarkColor).setFeedbackEmail("support@mail.example").build();
    }
    /**
     * Splits milliseconds into h:mm:ss, e.g. 3725000 gives hours 1, minutes 62-60=2, seconds
     * 3725-3600-120=5, so "01:02:05" with includeHours true and "1:02:05" with it false.
     */
    public static String formatTime(int ms, boolean includeHours) {
        int dHours = ms / 3600000;
        int dMinutes = (ms / 60000) - (dHours * 60);
        int dSeconds = ((ms / 1000) - ((dHours * 60) * 60)) - (dMinutes * 60);
        StringBuilder stringBuilder = new StringBuilder();
        // With includeHours false the hour is never padded, so the hours field is always printed,
        // only without a leading zero.
        stringBuilder.append((!includeHours || dHours >= 10) ? "" : "0");
        stringBuilder.append(dHours);
        stringBuilder.append(":");
        stringBuilder.append(dMinutes < 10 ? "0" : "");
        stringBuilder.append(dMinutes % 60);
        stringBuilder.append(":");
        stringBuilder.append(dSeconds < 10 ? "0" : "");
        stringBuilder.append(dSeconds);
        return stringBuilder.toString();
    }

    /**
     * Reads the "videopath" extra only when no URI is held yet; a missing extra makes Uri.parse
     * throw NullPointerException, which is caught to show a toast and leave the screen.
     */
    private void prepareVideo() {
        try {
            if (videoUri == null) {
                videoUri = Uri.parse(getIntent().getStringExtra("videopath"));
            }
            videoView.setVideoURI(videoUri);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Duration is known only once prepared, so the seek bar range and total time label
                // are set here; seeking to 100 ms shows a frame instead of a blank view.
                public void onPrepared(MediaPlayer mp) {
                    int duration = mp.getDuration();
                    rightTimeText.setText(formatTime(duration, true));
                    videoView.seekTo(100);
                    seekBar.setMax(duration);
                    seekBar.setProgress(100);
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // At the end the player rewinds to the same 100 ms start point used after
                // preparing, and the play button comes back so the user can start again.
                public void onCompletion(MediaPlayer mp) {
                    handler.removeCallbacks(progressUpdater);
                    videoView.pause();
                    seekBar.setProgress(100);
                    videoView.seekTo(100);
                    leftTimeText.setText(formatTime(seekBar.getProgress(), true));
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        } catch (NullPointerException e) {
            Toast.makeText(this, "Try Again to select video!", Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    /**
     * Toggles playback; starting schedules the updater 100 ms later and pausing removes it so only
     * one copy of it runs.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            handler.removeCallbacks(progressUpdater);
            playButton.setVisibility(View.VISIBLE);
            return;
        }
        videoView.start();
        playButton.setVisibility(View.GONE);
        handler.postDelayed(progressUpdater, 100);
    }
    private void showError(CharSequence errMsg) {
        // Not cancelable, so the only way out is OK, which returns to the home screen.
        new AlertDialog.Builder(this).setTitle("Error").setMessage(errMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onBackPressed();
            }
        }).setCancelable(false).show();
    }

    /**
     * Sends the video as a stream plus a text line through a chooser, granting read access to the
     * URI so the receiving app can open it; failures are caught and do not crash the screen.
     */
    public void shareVideo() {
        try {
            String shareText = "Download Movie Maker from https://play.google.com/store/apps/details?id="+getPackageName()+"&hl=en";

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            shareIntent.setData(videoUri);
            shareIntent.setType("video/mp4");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share Video..."));
        }
        catch (Exception e){}
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

    void bindViews() {
        ViewGroup.LayoutParams params;
        videoLayout = findViewById(R.id.videoLayout);
        params = videoLayout.getLayoutParams();
        // Both sides take the screen width, so the video area is a square as wide as the screen.
        params.height = ScreenUtils.getScreenWidth(this);
        params.width = ScreenUtils.getScreenWidth(this);
        videoLayout.setLayoutParams(params);


        backButton = findViewById(R.id.btnBack);
        deleteButton = findViewById(R.id.btnDelete);
        shareButton = findViewById(R.id.btnShare);
        playButton = findViewById(R.id.btnPlay);
        playContentLayout = findViewById(R.id.btnPlayContent);

        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // The play overlay and the whole video area both route to togglePlayback through onClick.
        playContentLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);



        videoView = findViewById(R.id.videoview);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        leftTimeText = findViewById(R.id.tvLeftSeek);
        rightTimeText = findViewById(R.id.tvRightSeek);
    }
    /**
     * On API 29 and above the ContentResolver deletes the item; if the system raises
     * RecoverableSecurityException, a consent screen is launched with request code 221 and
     * onActivityResult retries on approval.
     */
    public void deleteVideo(Uri contentUri) {
        File videoFile = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            try {
                getContentResolver().delete(contentUri, null, null);

                Toast.makeText(this, "Video Deleted!", Toast.LENGTH_SHORT).show();
                onBackPressed();
                return;
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    throw new RuntimeException(e.getMessage(), e);
                } else if (e instanceof RecoverableSecurityException) {
                    // Ask the user to allow deleting a media item this app does not own
                    try {
                        // The exception carries the system's consent action; its IntentSender is
                        // started for a result instead of failing.
                        IntentSender intentSender = ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
                        startIntentSenderForResult(intentSender, 221, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                    }
                    return;
                } else {
                    throw new RuntimeException(e.getMessage(), e);
                }
            } catch (NullPointerException e2) {}
        } else {

            try {
                // Below API 29 the URI is resolved to a File through StorageHelper and deleted
                // directly; a null result is treated like a failed delete.
                videoFile = StorageHelper.getFileFromUri(this, contentUri);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            if (videoFile != null && videoFile.delete()) {
                Toast.makeText(this, "Video Deleted!", Toast.LENGTH_SHORT).show();
                // Passes the deleted file and a video MIME type to AdManager.refreshMediaStore.
                AdManager.refreshMediaStore(this, videoFile, "video/*");
            } else {
                // Returns here so the error dialog stays up; its OK button does the navigation
                // instead.
                showError("Error in deleting file");
                return;
            }
        }
        onBackPressed();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 221 matches the consent request in deleteVideo; only an approved result retries the
        // delete on the same URI.
        if (requestCode == 221 && resultCode == RESULT_OK) {
            deleteVideo(videoUri);
        }
    }

    @Override
    public void onBackPressed() {
        // Playback is paused and the updater removed before leaving, so no callback runs against a
        // finishing activity.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
            handler.removeCallbacks(progressUpdater);
        }
        // Instead of the default back behaviour, it always opens HomeScreen and finishes this
        // screen.
        Intent i = new Intent(getApplicationContext(), HomeScreen.class);
        startActivity(i);
        finish();
    }
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            if (this.videoView != null && this.videoView.isPlaying()) {
                this.videoView.pause();
                // Clearing videoView makes the null check in onBackPressed skip a second pause.
                this.videoView = null;
                handler.removeCallbacks(this.progressUpdater);
            }
            onBackPressed();
        } else if (v == deleteButton) {
            // Delete and share each pause first, so playback does not continue behind the dialog
            // or chooser.
            if (this.videoView != null && this.videoView.isPlaying()) {
                this.videoView.pause();
                playButton.setVisibility(View.VISIBLE);
                handler.removeCallbacks(this.progressUpdater);
            }
            showDeleteDialog();
        } else if (v == shareButton) {
            if (this.videoView != null && this.videoView.isPlaying()) {
                this.videoView.pause();
                playButton.setVisibility(View.VISIBLE);
                handler.removeCallbacks(this.progressUpdater);
            }
            shareVideo();
        } else if (v == playContentLayout || v == videoLayout) {
            togglePlayback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        fromActivity = getIntent().getStringExtra("fromactivity");
        AssetInstaller contactConfig = buildContactConfig();
        // Launch tracking runs at once; the prompt itself is deferred 1.5 s and skipped if the
        // activity is already finishing.
        contactConfig.trackLaunch(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!VideoPreviewActivity.this.isFinishing()) {
                    buildContactConfig().showIfNeeded(VideoPreviewActivity.this);
                }
            }
        }, 1500);
        final View ntv = findViewById(R.id.ntv);
        final NativeAdView nativeAdView = (NativeAdView) ntv;
        if (AdManager.isNetworkAvailable(this)) {
            // A native ad cached in AdManager is shown at once; otherwise one is loaded here and
            // shown on arrival, and a closed ad triggers a new load.
            NativeAd cachedAd = AdManager.nativeAd;
            if (cachedAd != null) {
                AdManager.populateNativeAdView(this, cachedAd, nativeAdView);
                ntv.setVisibility(View.VISIBLE);
            } else {
                adLoader = new AdLoader.Builder(this, getResources().getString(R.string.nid)).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        ntv.setVisibility(View.VISIBLE);
                        AdManager.populateNativeAdView(VideoPreviewActivity.this, nativeAd, nativeAdView);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }).build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            // Runs whenever the network is available, cached ad or not, so AdManager can fill its
            // cache for a later screen.
            AdManager.loadNativeAd(this);
        } else {
            ntv.setVisibility(View.GONE);
        }
        // Must run before prepareVideo, whose listeners use videoView, seekBar and the time
        // labels.
        bindViews();
        prepareVideo();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the delete confirmation for id 1; any other id returns whatever this.dialog
        // already holds.
        if (id == 1) {
            this.dialog = new Dialog(this);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            this.dialog.setContentView(R.layout.aalertdialog);
            this.dialog.setCancelable(true);
            TextView yesButton = this.dialog.findViewById(R.id.btnyes);
            TextView noButton = this.dialog.findViewById(R.id.btnno);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        deleteVideo(videoUri);
                    }
                    catch (Exception e){
                        // If deleting throws, the screen still returns home rather than leaving
                        // the dialog open.
                        onBackPressed();
                    }
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Removing rather than dismissing discards the dialog, so the next
                    // showDialog(1) calls this method again and builds a fresh one.
                    removeDialog(1);
                }
            });
        }
        return this.dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here keeps video and the updater from running while the activity is in the
        // background; the user resumes with the play button.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
            handler.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Only user drags seek the player; the updater's own setProgress calls arrive with
        // fromUser false, so they do not feed back into seekTo.
        if (fromUser) {
            this.videoView.seekTo(progress);
            this.leftTimeText.setText(formatTime(progress, true));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }
}
