/*
 * Previews a slideshow before export and collects the export settings: slide length, an overlay
 * frame, a theme, and a music track with a start offset. onCreate clears app.framePaths, starts
 * ImageCreatorService with the current theme and builds the views. A PlaybackTimer posted on
 * handler then calls updatePlayback every frameIntervalMillis, showing entries of app.framePaths
 * as their count grows. Playback state is shared through currentSlide, slideDuration,
 * frameIntervalMillis, hasMusic and one MediaPlayer, and across screens through static AdManager
 * and ExApplication fields. Saving asks for a name, sets AdManager.videoPath, builds
 * AdManager.ffmpegArgs in startVideoCreation and opens StoryCreateActivity.
 */
package ph.talrolor.moviemaker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import ph.talrolor.moviemaker.Service.ImageCreatorService;
import ph.talrolor.moviemaker.adapter.SlideThumbAdapter;
import ph.talrolor.moviemaker.adapter.ThemeAdapter;
import ph.talrolor.moviemaker.theme.ThemeType;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.ScreenUtils;
import ph.talrolor.moviemaker.utils.StorageHelper;
import ph.talrolor.moviemaker.utils.WrapContentLinearLayoutManager;

/**
 * Handles clicks for every button and panel in one onClick, and listens to the music start slider
 * through the seek-bar callbacks.
 */
public class SlideMakerActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = SlideMakerActivity.class
            .getSimpleName();
    /**
     * Assigned to the running activity in onCreate, after the service is started; the error Toasts
     * in onCreate use it as their context.
     */
    public static SlideMakerActivity instance;
    ImageView backButton;
    Bitmap frameBitmap;
    Button addMusicButton;
    Button frameButton;
    Button musicButton;
    Button playButton;
    Button saveButton;
    Button stopButton;
    Button timerButton;
    View currentView;
    /**
     * Request code for AddMusicActivity. onActivityResult acts only on this code, so returning
     * from the settings screen, which is opened with code 0 from the storage dialog, is ignored.
     */
    static int musicRequestCode = 1;
    /**
     * Set by loadFrameImage for any index but 0; it selects the FFmpeg argument sets that add
     * framePath as an overlay input.
     */
    boolean hasFrameImage;
    /**
     * True between a successful music pick and a tap on remove; it gates the MediaPlayer calls in
     * playback and adds the audio input in startVideoCreation.
     */
    boolean hasMusic;
    LinearLayout addMusicLayout;
    LinearLayout buttonLayout;
    LinearLayout closeFrameLayout;
    LinearLayout closeMusicLayout;
    LinearLayout closeThemeLayout;
    LinearLayout closeTimerLayout;
    LinearLayout frameButtonLayout;
    LinearLayout frameListLayout;
    LinearLayout mainPlayerLayout;
    LinearLayout musicButtonLayout;
    LinearLayout musicLayout;
    LinearLayout musicPlayerLayout;
    LinearLayout removeMusicLayout;
    LinearLayout themeButtonLayout;
    LinearLayout themeLayout;
    LinearLayout timerButtonLayout;
    LinearLayout timerLayout;
    RecyclerView frameRecyclerView;
    RecyclerView themeRecyclerView;
    /**
     * Asset URIs of the overlay frames, built once by FrameLoadTask and kept for later openings of
     * the frame panel; loadFrameImage indexes it directly.
     */
    ArrayList<String> frameImagePaths;
    SlideThumbAdapter frameAdapter;
    ThemeAdapter themeAdapter;
    Dialog dialog;
    /**
     * Non-cancelable spinner built by createProgressDialog. updatePlayback and resumeMusic call
     * isShowing on it, so it must exist before the first tick.
     */
    Dialog progressDialog;
    AdLoader nativeAdLoader;
    FrameLayout contentFrame;
    SeekBar musicSeekBar;
    ImageView imageOne;
    ImageView imageTwo;
    ImageView imageThree;
    ImageView imageFour;
    TextView musicNameText;
    TextView startDurationText;
    TextView slideDurationText;
    TextView movieLengthText;
    TextView leftSeekText;
    TextView rightSeekText;
    ImageView frameOverlayImage;
    ImageView previewImage;
    private ExApplication app;
    /**
     * Path of the PNG written by loadFrameImage; passed to FFmpeg as the second input when
     * hasFrameImage is true.
     */
    String framePath;
    /**
     * Movie length in whole seconds, slides times seconds per slide; startVideoCreation turns it
     * into milliseconds to compare it with the music left.
     */
    int movieLength;
    int slideSeconds;
    /**
     * Music milliseconds left after startPosition, computed in startVideoCreation.
     */
    int remainingDuration;
    /**
     * Music start offset in milliseconds, set by dragging musicSeekBar; FFmpeg receives it as
     * whole seconds.
     */
    int startPosition;
    /**
     * Track length in milliseconds from MediaPlayer.getDuration, also used as the music slider's
     * maximum.
     */
    int musicDuration;
    SeekBar playerSeekBar;
    private RequestManager glideRequestManager;
    Handler uiHandler = new Handler();
    /**
     * Tick counter and index into app.framePaths. The player seek bar's maximum is slides × 30, so
     * 30 ticks make one slide; for example, 5 slides end at tick 150.
     */
    int currentSlide = 0;
    /**
     * While true, ticks advance currentSlide without moving playerSeekBar.
     */
    boolean isSeekingFlag = false;
    /**
     * Created with the constructing thread's Looper, the main thread for an activity, so
     * PlaybackTimer ticks and updatePlayback run there.
     */
    Handler handler = new Handler();
    /**
     * Clears AdManager.imageItems and opens the preview for the file at AdManager.videoPath. Any
     * other pending post of this runnable is removed first, so it cannot fire again after finish.
     */
    Runnable finishRunnable = new Runnable(){
        @Override
        public void run() {
            if(AdManager.imageItems.size() > 0){
                AdManager.imageItems.clear();
            }
            handler.removeCallbacks(finishRunnable);
            Intent intent = new Intent(SlideMakerActivity.this, VideoPreviewActivity.class);
            intent.putExtra("videopath", AdManager.videoPath);
            intent.putExtra("fromactivity", "Slide");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            SlideMakerActivity.this.finish();
        }
    };
    /**
     * A single runnable instance, so handler.removeCallbacks(playbackTimer) cancels its pending
     * tick; play, restartPreview, onDestroy and the exit dialog rely on that.
     */
    private PlaybackTimer playbackTimer = new PlaybackTimer();
    private MediaPlayer mediaPlayer;
    /**
     * Slide length in milliseconds; only the constructor and setSlideDuration write it.
     */
    private float slideDurationMillis;
    /**
     * Slide length in seconds, used for the time labels and the FFmpeg input rate.
     */
    private float slideDuration;
    /**
     * Delay between ticks, a thirtieth of a slide rounded: 2000 ms gives 66.7, so 67 ms, and 3000
     * ms gives exactly 100 ms.
     */
    private long frameIntervalMillis;

    /**
     * Defaults to 2 s slides and a 67 ms tick; onCreate then reads slideDuration from the
     * application object.
     */
    public SlideMakerActivity() {
        hasMusic = false;
        hasFrameImage = false;
        slideDuration = 2.0f;
        slideDurationMillis = 2.0F * 1000;
        frameIntervalMillis = Math.round(slideDurationMillis / 30.0F);
    }

    /**
     * Free space on the data partition in MiB. Block count and block size are cast to long before
     * multiplying so large volumes do not overflow int. For example, 500,000 free blocks of 4096
     * bytes are 2,048,000,000 bytes, and dividing by 1,048,576 gives 1953. Saving needs more than
     * 100.
     */
    private static long getAvailableStorageMb()
    {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return (long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize() / 1048576;
    }

    /**
     * Both branches build the same dialog; only devices above Lollipop get the custom style. The
     * settings screen is opened with request code 0, which onActivityResult does not act on.
     */
    private void showInsufficientStorageDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(SlideMakerActivity.this, R.style.MyAlertDialogStyle);
            builder.setTitle("Insufficient Storage !");
            builder.setMessage("This device does not have enough space to create this video. Consider deleting apps or content you no longer need and try again.");
            builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(i, 0);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder = new AlertDialog.Builder(SlideMakerActivity.this);
            builder.setTitle("Insufficient Storage !");
            builder.setMessage("This device does not have enough space to create this video. Consider deleting apps or content you no longer need and try again.");
            builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(i, 0);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Runs on every tick, on the handler's thread. When currentSlide reaches the seek bar maximum
     * it rewinds to 0 and stops. stop() ends up in PlaybackTimer.pause, so the paused flag keeps
     * run() from posting again. The method is synchronized on the activity.
     */
    private synchronized void updatePlayback() {
        try {
            if (currentSlide >= playerSeekBar.getMax()) {
                currentSlide = 0;
                playbackTimer.stop();
                Log.d("Stop", "here");
            } else {
                // The spinner is dismissed once the first entry has been shown, and music starts
                // at that moment; this is why resumeMusic holds off while the spinner is visible.
                if (currentSlide > 0 && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                }
                // Secondary progress is the number of entries now in app.framePaths. The
                // preview advances only while the progress is below that count, so it holds on the
                // last frame until more entries arrive and never indexes past the list.
                playerSeekBar.setSecondaryProgress(app.framePaths.size());
                if (playerSeekBar.getProgress() < playerSeekBar
                        .getSecondaryProgress()) {

                    previewImage.setImageURI(Uri.parse(app.framePaths.get(currentSlide)));

                    currentSlide++;

                    if (!isSeekingFlag) {
                        playerSeekBar.setProgress(currentSlide);
                    }

                    // circle text start time
                    // Elapsed time is ticks divided by 30 (ticks per slide), times the seconds per
                    // slide. For example, tick 45 with 2 s slides gives 45 / 30 = 1.5, and 1.5 × 2
                    // = 3.0 s, shown as "00:03".
                    float slidesShown = (float) currentSlide / 30.0f;
                    float elapsedSeconds = slidesShown * slideDuration;
                    int minutes = (int) (elapsedSeconds / 60.0f);
                    int seconds = (int) elapsedSeconds % 60;
                    leftSeekText.setText(String.format(
                            "%02d:%02d", minutes, seconds));

                    // circle text end time

                    int movieTime = (int) (AdManager.slides.size() * slideDuration);
                    int movieMinutes = movieTime / 60;
                    int movieSeconds = movieTime % 60;
                    rightSeekText.setText(String.format("%02d:%02d",
                            movieMinutes, movieSeconds));



                }
            }
        } catch (IllegalArgumentException i) {
            // An IllegalArgumentException from the calls above rebuilds the Glide request manager.
            // Every exception listed here is caught, so run() still posts the next tick; null and
            // index errors simply drop that tick.
            glideRequestManager = Glide.with(SlideMakerActivity.this);
        } catch (NullPointerException n) {
        } catch(ArrayIndexOutOfBoundsException error) {
        } catch (ArithmeticException ae){
            // An arithmetic error is logged, and the handler's thread, the main thread, sleeps 500
            // ms before the tick returns.
            ae.printStackTrace();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats milliseconds as h:mm:ss. Hours are always included; displayHours only pads hours
     * below 10 with a zero. 3,725,000 ms gives 1 hour, 62 total minutes and 5 seconds, so the
     * result is "01:02:05" with padding and "1:02:05" without.
     */
    public static String formatTime(final long millis,
                                    final boolean displayHours) {
        long mHours = millis / (60 * 60 * 1000);
        long mMinutes = millis / (60 * 1000);
        long mSeconds = (millis - mMinutes * 60 * 1000) / 1000;

        String result = displayHours && (mHours < 10) ? "0" : "";
        result += mHours + ":";
        result += mMinutes % 60 < 10 ? "0" + mMinutes % 60 : mMinutes % 60;
        result += ":";
        result += mSeconds < 10 ? "0" + mSeconds : mSeconds;
        return result;
    }

    /**
     * Pauses only a player that is playing, so it does nothing when no track is loaded.
     */
    private void pauseMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Leaves the music off while the spinner shows; updatePlayback starts it when it dismisses the
     * spinner.
     */
    private void resumeMusic() {
        if (!progressDialog.isShowing()) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Must run before the first tick and before any resumeMusic call, since both read
     * progressDialog.
     */
    void createProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.circle_progress_dialog);
    }

    /**
     * Needs setContentView to have run. The seek bar maximum and the movie length come from
     * AdManager.slides. An empty list gives a maximum of 0, and the first tick then stops at once
     * because 0 ≥ 0.
     */
    void initViews() {
            imageOne = findViewById(R.id.one);
            imageTwo = findViewById(R.id.two);
            imageThree = findViewById(R.id.three);
            imageFour = findViewById(R.id.four);
        backButton = findViewById(R.id.btnBack);
            saveButton = findViewById(R.id.btnSave);
            ViewGroup.LayoutParams layoutParams;
            imageOne.setOnClickListener(this);
            imageTwo.setOnClickListener(this);
            imageThree.setOnClickListener(this);
            imageFour.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            backButton.setOnClickListener(this);
            contentFrame = findViewById(R.id.contentFrame);
            layoutParams = contentFrame.getLayoutParams();
            frameOverlayImage = findViewById(R.id.idframe);
            previewImage = findViewById(R.id.previewImageView);
            // Width and height get the same value, so the preview area is square.
            layoutParams.width = ScreenUtils.getScreenSize(this);
            layoutParams.height = ScreenUtils.getScreenSize(this);
            contentFrame.setLayoutParams(layoutParams);
            leftSeekText = findViewById(R.id.tvLeftSeek);
            rightSeekText = findViewById(R.id.tvRightSeek);
            slideDurationText = findViewById(R.id.txtSlideDuration);
            movieLengthText = findViewById(R.id.txtMovieLength);
            playerSeekBar = findViewById(R.id.seekBarplayer);
            // 30 ticks per slide; for example, 8 slides give a maximum of 240, which
            // updatePlayback treats as the end.
            playerSeekBar.setMax(AdManager.slides.size()*30);
            // Seconds, truncated to int: 8 slides of 2 s give 16, shown as 00:16 and stored in
            // AdManager.movieSeconds.
            int movieTime = (int) (AdManager.slides.size() * slideDuration);
            movieLength = movieTime;
            AdManager.movieSeconds = movieLength;
            movieLengthText.setText("Movie Length : "+movieLength+" Sec.");
            int minutes = movieTime / 60;
            int seconds = movieTime % 60;
            rightSeekText.setText(String.format("%02d:%02d", minutes, seconds));
            playButton = findViewById(R.id.btnPlay);
            stopButton = findViewById(R.id.btnstop);
            playButton.setOnClickListener(this);
            stopButton.setOnClickListener(this);
            musicNameText = findViewById(R.id.txtMName);
            startDurationText = findViewById(R.id.txtStartDuration);
            frameButton = findViewById(R.id.btnFrame);
            musicButton = findViewById(R.id.btnMusic);
            timerButton = findViewById(R.id.btnTimer);
            addMusicButton = findViewById(R.id.btnAddMusic);
            musicLayout = findViewById(R.id.musicLayout);
            closeFrameLayout = findViewById(R.id.closeframe);
            closeMusicLayout = findViewById(R.id.closemusic);
            closeThemeLayout = findViewById(R.id.closetheme);
            closeTimerLayout = findViewById(R.id.closetime);
            closeFrameLayout.setOnClickListener(this);
            closeMusicLayout.setOnClickListener(this);
            closeThemeLayout.setOnClickListener( this);
            closeTimerLayout.setOnClickListener(this);
            timerLayout = findViewById(R.id.timerLayout);
            addMusicLayout = findViewById(R.id.llAddmusic);
            musicSeekBar = findViewById(R.id.sldMpPlayer);
            musicSeekBar.setOnSeekBarChangeListener(this);
            musicPlayerLayout = findViewById(R.id.llMusicPlayerLayout);
            frameListLayout = findViewById(R.id.frameLayout);
            themeLayout = findViewById(R.id.thmeLayout);
            musicButtonLayout = findViewById(R.id.lbtnMusic);
            timerButtonLayout = findViewById(R.id.lbtnTimer);
            themeButtonLayout = findViewById(R.id.lbtnTheme);
            frameButtonLayout = findViewById(R.id.lbtnFrame);
            buttonLayout = findViewById(R.id.buttonlayout);
            removeMusicLayout = findViewById(R.id.llremoveMusic);
            mainPlayerLayout = findViewById(R.id.mainplayerlayout);
            frameRecyclerView = findViewById(R.id.rcFrame);
            themeRecyclerView = findViewById(R.id.rctheme);
            frameRecyclerView.setLayoutManager(new
                    WrapContentLinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
            themeRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
            themeButtonLayout.setOnClickListener(this);
            frameButtonLayout.setOnClickListener(this);
            timerButtonLayout.setOnClickListener(this);
            musicButtonLayout.setOnClickListener(this);
            addMusicButton.setOnClickListener(this);
            removeMusicLayout.setOnClickListener(this);
            slideDurationText.setText("Slide Change Duration : 2 Sec.");
            // A cached AdManager.nativeAd is shown directly. Otherwise a new loader is built, and
            // its onAdClosed() override issues another loadAd on the same loader. Without a network the ad
            // view is hidden.
            View adContainer = findViewById(R.id.ntv);
            // The R.id.ntv view is cast to NativeAdView; a view of another type would throw
            // ClassCastException, which onCreate's catch clauses do not cover.
            NativeAdView adView = (NativeAdView) adContainer;
            if (AdManager.isNetworkAvailable(this)) {
                if (AdManager.nativeAd != null) {
                    AdManager.populateNativeAdView(this, AdManager.nativeAd, adView);
                    adContainer.setVisibility(View.VISIBLE);
                } else {
                    nativeAdLoader = new AdLoader.Builder(this,
                            getResources().getString(R.string.nid))
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                                @Override
                                public void onNativeAdLoaded(NativeAd loadedAd) {
                                    adContainer.setVisibility(View.VISIBLE);
                                    AdManager.populateNativeAdView(SlideMakerActivity.this, loadedAd, adView);
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    nativeAdLoader.loadAd(new AdRequest.Builder().build());
                                }
                            }).build();
                    nativeAdLoader.loadAd(new AdRequest.Builder().build());
                }

                // Called whenever a network is available, whether a cached ad was shown or a new
                // loader was started.
                AdManager.loadNativeAd(this);
            } else {
                adContainer.setVisibility(View.GONE);
            }
    }

    /**
     * Glide.get(...).clearDiskCache() runs on its own thread. restartPreview makes the clearMemory() call on the main
     * thread itself.
     */
    class ClearCacheThread extends Thread {
        @Override
        public void run() {
            Glide.get(SlideMakerActivity.this).clearDiskCache();
        }
    }

    /**
     * doInBackground does no work. The adapter is built on the main thread in onPostExecute, once
     * for each opening of the theme panel, and the close paths set it back to null.
     */
    @SuppressLint("StaticFieldLeak")
    class ThemeLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            themeAdapter = new ThemeAdapter(getApplicationContext());
            themeRecyclerView.setAdapter(themeAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * The asset list is built on the background thread only while frameImagePaths is still null,
     * so later openings reuse it. AsyncTask runs onPostExecute on the main thread after
     * doInBackground, and a new adapter is attached there.
     */
    @SuppressLint("StaticFieldLeak")
    class FrameLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            if (frameImagePaths == null) {
                frameImagePaths = new ArrayList<>();
                loadFrameAssets();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            frameAdapter = new SlideThumbAdapter(getApplicationContext(),frameImagePaths);
            frameRecyclerView.setAdapter(frameAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Only the number of entries under assets/frame is used. Names are generated as f1.png to
     * fN.png, so the assets must be named that way: three entries give f1, f2 and f3. A listing
     * error is logged and leaves the list unchanged.
     */
    void loadFrameAssets() {
        try {
            String[] frameDirPaths = getAssets().list("frame");
            for (int i = 0; i < frameDirPaths.length; i++) {
                frameImagePaths.add("file:///android_asset/frame/f" + (i + 1) + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one of six FFmpeg argument arrays from hasMusic, hasFrameImage and whether the music
     * left covers the movie. It stores the array in AdManager.ffmpegArgs, clears the picked music
     * and opens StoryCreateActivity. AdManager.videoPath must already be set, because every array
     * ends with it.
     */
    void startVideoCreation() {
        // FFmpeg's concat demuxer reads this file as input 0 in every argument set. An existing
        // copy is deleted here, so the list has to be written again before these arguments run.
        File txtFile = new File(StorageHelper.tempDir, "video.txt");
        if (txtFile.exists()) {
            txtFile.delete();
        }
        // Build the FFmpeg arguments for the chosen music and frame options
        if (hasMusic) {
            // Compared in milliseconds. A 180,000 ms track started at 30,000 ms leaves 150,000 ms,
            // which covers a 20 s movie (20,000 ms). The -shortest branch is then taken, and the
            // output ends with the video.
            int movieTime = movieLength * 1000;
            remainingDuration = musicDuration - startPosition;
            Log.d("StartAudioduration", "" + startPosition);
            if (AdManager.ffmpegArgs != null) {
                AdManager.ffmpegArgs = null;
            }
            // When the music left is shorter than the movie, -shortest is left out so that the
            // video is not cut to the length of the audio.
            if (remainingDuration < movieTime) {
                if (hasFrameImage) {
                    // An input rate of 30 / slideDuration makes 30 images fill one slide: 2 s
                    // slides read the list at 15 fps, so 30 images last 2 s, and the output is
                    // resampled to 30 fps. The inputs are the list, the frame PNG overlaid at 0:0,
                    // and the music seeked to startPosition in whole seconds (30,500 ms gives 30).
                    AdManager.ffmpegArgs = new String[]{
                            "-y",
                            "-r", String.valueOf(30.0f / slideDuration),
                            "-f", "concat",
                            "-safe", "0",
                            "-i", txtFile.getAbsolutePath(),
                            "-i", framePath,
                            "-filter_complex", "overlay=0:0",
                            "-ss", "" + startPosition / 1000,
                            "-i", AdManager.musicFilePath,
                            "-map", "0:0",
                            "-map", "1:0",
                            "-map", "2:0",
                            "-vcodec", "libx264",
                            "-acodec", "aac",
                            "-r", "30",
                            "-pix_fmt", "yuv420p",
                            "-strict", "experimental",
                            "-preset", "ultrafast",
                            AdManager.videoPath
                    };
                } else {
                    // Same as the overlay case without the frame input, so the music becomes input
                    // 1 and is mapped as 1:0.
                    AdManager.ffmpegArgs = new String[]{
                            "-y",
                            "-r", String.valueOf(30.0f / slideDuration),
                            "-f", "concat",
                            "-safe", "0",
                            "-i", txtFile.getAbsolutePath(),
                            "-ss", "" + startPosition / 1000,
                            "-i", AdManager.musicFilePath,
                            "-map", "0:0",
                            "-map", "1:0",
                            "-vcodec", "libx264",
                            "-acodec", "aac",
                            "-r", "30",
                            "-pix_fmt", "yuv420p",
                            "-strict", "experimental",
                            "-preset", "ultrafast",
                            AdManager.videoPath
                    };
                }
            } else {
                if (hasFrameImage) {
                    // Same inputs as the first overlay case plus -shortest, because here the music
                    // outlasts the movie.
                    AdManager.ffmpegArgs = new String[]{
                            "-y",
                            "-r", String.valueOf(30.0f / slideDuration),
                            "-f", "concat",
                            "-safe", "0",
                            "-i", txtFile.getAbsolutePath(),
                            "-i", framePath,
                            "-filter_complex", "overlay=0:0",
                            "-ss", "" + startPosition / 1000,
                            "-i", AdManager.musicFilePath,
                            "-map", "0:0",
                            "-map", "1:0",
                            "-map", "2:0",
                            "-vcodec", "libx264",
                            "-acodec", "aac",
                            "-r", "30",
                            "-pix_fmt", "yuv420p",
                            "-strict", "experimental",
                            "-shortest",
                            "-preset", "ultrafast",
                            AdManager.videoPath
                    };
                } else {
                    // No frame, music longer than the movie: two inputs, with -shortest ending the
                    // output at the video's end.
                    AdManager.ffmpegArgs = new String[]{
                            "-y",
                            "-r", String.valueOf(30.0f / slideDuration),
                            "-f", "concat",
                            "-safe", "0",
                            "-i", txtFile.getAbsolutePath(),
                            "-ss", "" + startPosition / 1000,
                            "-i", AdManager.musicFilePath,
                            "-map", "0:0",
                            "-map", "1:0",
                            "-vcodec", "libx264",
                            "-acodec", "aac",
                            "-r", "30",
                            "-pix_fmt", "yuv420p",
                            "-strict", "experimental",
                            "-shortest",
                            "-preset", "ultrafast",
                            AdManager.videoPath
                    };
                }
            }
        } else {
            // Without music only the image inputs are given, and no audio codec or mapping is set.
            if (hasFrameImage) {
                Log.d("With Frame No music", "With Frame No music");
                AdManager.ffmpegArgs = new String[]{
                        "-y",
                        "-r", String.valueOf(30.0f / slideDuration),
                        "-f", "concat",
                        "-safe", "0",
                        "-i", txtFile.getAbsolutePath(),
                        "-i", framePath,
                        "-filter_complex", "overlay=0:0",
                        "-vcodec", "libx264","-r","30",
                        "-pix_fmt", "yuv420p",
                        "-preset", "ultrafast",
                        AdManager.videoPath
                };
            } else {
                AdManager.ffmpegArgs = new String[]{
                        "-y",
                        "-r", String.valueOf(30.0f / slideDuration),
                        "-f", "concat",
                        "-safe", "0",
                        "-i", txtFile.getAbsolutePath(),
                        "-vcodec", "libx264", "-r","30",
                        "-pix_fmt", "yuv420p",
                        "-preset", "ultrafast",
                        AdManager.videoPath
                };
            }
        }
        // The strings are already in the argument array, so clearing the music selection here does
        // not change the array.
        AdManager.musicTitle = null;
        AdManager.musicFilePath = null;
        // finish() removes this screen from the back stack after StoryCreateActivity starts.
        Intent intent = new Intent(SlideMakerActivity.this, StoryCreateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Callbacks are removed before stop() so that no queued tick runs after the reset.
     * app.framePaths is cleared, so the preview waits for new entries.
     */
    public void restartPreview() {
        ExApplication.isCancelled = false;
        app.framePaths.clear();
        handler.removeCallbacks(playbackTimer);
        playbackTimer.stop();
        Glide.get(SlideMakerActivity.this).clearMemory();
        ClearCacheThread clearCacheThread = new ClearCacheThread();
        clearCacheThread.start();
        glideRequestManager = Glide.with(SlideMakerActivity.this);
        // play() inside resumePlayback resets currentSlide and reposts the tick, so the preview
        // restarts from tick 0 against the emptied list.
        resumePlayback();
    }

    /**
     * Shows the play button, hides the player and stops ticking through pause(), which rewinds
     * currentSlide to 0. Music is sought back to the start chosen on musicSeekBar, so the next
     * play restarts both video and audio from the beginning.
     */
    void pausePlayback() {
        playButton.setVisibility(View.VISIBLE);
        mainPlayerLayout.setVisibility(View.GONE);
        playbackTimer.pause();
        if (hasMusic) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(musicSeekBar.getProgress());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void loadFrameImage(final int index) {
        if (index == 0) {
            hasFrameImage = false;
            frameOverlayImage.setImageBitmap(null);
        } else {
            hasFrameImage = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // get() blocks this background thread until Glide decodes the bitmap at
                        // screen width by screen width; createScaledBitmap then forces that exact
                        // square size.
                        frameBitmap = Glide.with(SlideMakerActivity.this).asBitmap()
                        .load(Uri.parse(frameImagePaths.get(index)))
                        .apply(new RequestOptions()
                        .override(AdManager
                        .getScreenWidth(getApplicationContext()),
                        AdManager.getScreenWidth(getApplicationContext()))).submit(-1, -1).get();
                        frameBitmap = Bitmap
                        .createScaledBitmap(
                        frameBitmap,
                        AdManager
                        .getScreenWidth(getApplicationContext()),
                        AdManager
                        .getScreenWidth(getApplicationContext()),
                        true);
                    } catch (InterruptedException | ExecutionException e) {
                        return null;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void step) {
                    // onPostExecute already runs on the main thread, so runOnUiThread executes
                    // this at once, before removeDialog below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frameOverlayImage.setImageBitmap(frameBitmap);
                            framePath = StorageHelper.tempMusicDir.getAbsolutePath() + "/frames.png";
                            File frameFile = new File(framePath);
                            try {
                                try (FileOutputStream frameOut = new FileOutputStream(frameFile)) {
                                    // PNG is lossless, so the quality value 80 is ignored.
                                    frameBitmap.compress(Bitmap.CompressFormat.PNG, 80, frameOut);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    Intent mediaScanIntent = new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    mediaScanIntent.setData(Uri
                                            .fromFile(frameFile));
                                    sendBroadcast(mediaScanIntent);
                                } else {
                                    sendBroadcast(new Intent(
                                            Intent.ACTION_MEDIA_MOUNTED,
                                            Uri.fromFile(frameFile)));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Removing rather than dismissing dialog 0 makes the next showDialog(0) build
                    // a new one.
                    removeDialog(0);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showDialog(0);
                }
            }.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == musicRequestCode) {
            if (resultCode == RESULT_OK) {
                hasMusic = true;
                musicPlayerLayout.setVisibility(View.VISIBLE);
                addMusicLayout.setVisibility(View.GONE);
                removeMusicLayout.setVisibility(View.VISIBLE);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                if (AdManager.musicFilePath.contains("content://")) {
                                    StorageHelper.copyMusicToTemp(
                                            SlideMakerActivity.this, Uri.parse(AdManager.musicFilePath));
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        try {
                            // If the source cannot be opened, the user sees a Toast, and the
                            // remove-music click resets the player and brings back the add-music
                            // view.
                            mediaPlayer.setDataSource(AdManager.musicFilePath);
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(SlideMakerActivity.this, "Something went wrong. Please Try Again!", Toast.LENGTH_SHORT).show();
                            removeMusicLayout.performClick();
                            return;
                        }
                        // The slider's range becomes the track length in milliseconds, so its
                        // progress is a start offset in ms; setMin is only available from API 26.
                        musicSeekBar.setProgress(mediaPlayer
                                .getCurrentPosition());
                        musicDuration = mediaPlayer.getDuration();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            musicSeekBar.setMin(0);
                        }
                        musicSeekBar.setMax(musicDuration);
                        startDurationText.setText(formatTime(
                                mediaPlayer.getCurrentPosition(), true));
                        musicNameText.setText(AdManager.musicTitle);
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (musicLayout.getVisibility() == View.VISIBLE) {
            Log.d("musiclayout", "musiclayout");
            musicLayout.setVisibility(View.GONE);
        } else if (themeLayout.getVisibility() == View.VISIBLE) {
            Log.d("frame", "themelayout");
            themeRecyclerView.removeAllViews();
            themeAdapter = null;
            themeLayout.setVisibility(View.GONE);
        } else if (frameListLayout.getVisibility() == View.VISIBLE) {
            Log.d("frame", "framelayout");
            frameRecyclerView.removeAllViews();
            frameAdapter = null;
            frameListLayout.setVisibility(View.GONE);
        } else if (timerLayout.getVisibility() == View.VISIBLE) {
            Log.d("timer", "timerlayout");
            timerLayout.setVisibility(View.GONE);
        } else {
            if (mainPlayerLayout.getVisibility()==View.VISIBLE) {
                pausePlayback();
                return;
            }
            Log.d("backpressed", "backpressed");
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(
                        SlideMakerActivity.this, R.style.MyAlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(SlideMakerActivity.this);
            }
            builder.setCancelable(false);
            builder.setTitle("Warning!");
            builder.setMessage("Do you want to cancel movie creation ?");
            builder.setPositiveButton("Yes, Exit!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    currentView = null;
                    ExApplication.isCancelled = true;
                    handler.removeCallbacks(playbackTimer);
                    app.theme = ThemeType.Mix;
                    app.setCurrentTheme(app.theme.toString());
                    AdManager.themeIndex = 1;
                    startActivity(new Intent(
                            getApplicationContext(), HomeScreen.class));
                    finish();
                }
            });
            builder.setNegativeButton("Opps!, No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }
        buttonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == timerButtonLayout) {
            buttonLayout.setVisibility(View.GONE);
            timerLayout.setVisibility(View.VISIBLE);
        } else if (v == themeButtonLayout) {
            themeLayout.setVisibility(View.VISIBLE);
            new ThemeLoadTask().execute();
            buttonLayout.setVisibility(View.GONE);
        } else if (v == frameButtonLayout) {
            frameListLayout.setVisibility(View.VISIBLE);
            new FrameLoadTask().execute();
            buttonLayout.setVisibility(View.GONE);
        } else if (v == addMusicButton) {
            // Music is paused before the picker opens; a new pick is applied through
            // onActivityResult.
            if (hasMusic) {
                mediaPlayer.pause();
            }
            startActivityForResult(new Intent(
                    getApplicationContext(), AddMusicActivity.class),
                    musicRequestCode);
        } else if (v == removeMusicLayout) {
            // reset() returns the player to its idle state, so a later pick can set a new data
            // source.
            hasMusic = false;
            mediaPlayer.reset();
            musicPlayerLayout.setVisibility(View.GONE);
            addMusicLayout.setVisibility(View.VISIBLE);
            removeMusicLayout.setVisibility(View.GONE);
        } else if (v == backButton) {
            onBackPressed();
        } else if (v == playButton) {
            playButton.setVisibility(View.GONE);
            mainPlayerLayout.setVisibility(View.VISIBLE);
            playbackTimer.play();
            if (hasMusic) {
                mediaPlayer.start();
            }
        } else if (v == stopButton) {
            pausePlayback();
        } else if (v == saveButton) {
            // Saving needs more than 100 MiB free. Playback pauses, the name prompt (dialog 2)
            // opens and the keyboard is forced up; the prompt's OK button starts the export.
            if(getAvailableStorageMb()>100) {
                pausePlayback();
                showDialog(2);
                InputMethodManager ims = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (ims != null) {
                    ims.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
            else{
                showInsufficientStorageDialog();
            }
        } else if (v == musicButtonLayout) {
            musicLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            if (hasMusic) {
                removeMusicLayout.setVisibility(View.VISIBLE);
                addMusicLayout.setVisibility(View.GONE);
                musicPlayerLayout.setVisibility(View.VISIBLE);
            } else {
                musicPlayerLayout.setVisibility(View.GONE);
                addMusicLayout.setVisibility(View.VISIBLE);
                removeMusicLayout.setVisibility(View.GONE);
            }
        } else if (v == closeTimerLayout || v == closeMusicLayout) {
            if (v == closeMusicLayout) {
                musicLayout.setVisibility(View.GONE);
            } else {
                timerLayout.setVisibility(View.GONE);
            }
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            if (v == closeFrameLayout) {
                frameRecyclerView.removeAllViews();
                frameAdapter = null;
                frameListLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
            } else if (v == closeThemeLayout) {
                themeRecyclerView.removeAllViews();
                themeAdapter = null;
                themeLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
            } else if (v == imageOne) {
                // Each duration image sets its length in seconds and switches to its drawable with
                // the p suffix, while the other three return to their plain drawables.
                setSlideDuration(1);
                imageOne.setImageResource(R.drawable.onep);
                imageTwo.setImageResource(R.drawable.two);
                imageThree.setImageResource(R.drawable.three);
                imageFour.setImageResource(R.drawable.four);
            } else if (v == imageTwo) {
                setSlideDuration(2);
                imageOne.setImageResource(R.drawable.one);
                imageTwo.setImageResource(R.drawable.twop);
                imageThree.setImageResource(R.drawable.three);
                imageFour.setImageResource(R.drawable.four);
            } else if (v == imageThree) {
                setSlideDuration(3);
                imageOne.setImageResource(R.drawable.one);
                imageTwo.setImageResource(R.drawable.two);
                imageThree.setImageResource(R.drawable.threep);
                imageFour.setImageResource(R.drawable.four);
            } else if (v == imageFour) {
                setSlideDuration(4);
                imageOne.setImageResource(R.drawable.one);
                imageTwo.setImageResource(R.drawable.two);
                imageThree.setImageResource(R.drawable.three);
                imageFour.setImageResource(R.drawable.fourp);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_maker);
        try {
            createProgressDialog();
            glideRequestManager = Glide.with(this);
            app = ExApplication.getInstance();
            slideDuration = app.getSlideDuration();
            app.framePaths.clear();
            ExApplication.isCancelled = false;
            Intent serviceCall = new Intent(getApplicationContext(), ImageCreatorService.class);
            serviceCall.putExtra("selected_theme", app.getCurrentTheme());
            app.startService(serviceCall);
            Log.d("Video Images Size", "" + app.framePaths.size());
            instance = this;
            mediaPlayer = new MediaPlayer();
            initViews();
            glideRequestManager.load(AdManager.slides.get(0).path)
                    .into(previewImage);
        } catch (IndexOutOfBoundsException ec) {
            Toast.makeText(instance, "Something went wrong. Please Try Again!", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException k) {
            Toast.makeText(instance, "Something went wrong. Please Try Again!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drives the preview by reposting itself on handler every frameIntervalMillis for as long as
     * it is not paused.
     */
    class PlaybackTimer implements Runnable {

        boolean paused = false;

        public boolean isPaused() {
            return paused;
        }

        /**
         * Pausing rewinds currentSlide to 0, so the preview always resumes from the start.
         */
        public void pause() {
            paused = true;
            currentSlide = 0;
            Log.d("Runnable", "pause");
            if (hasMusic) {
                pauseMusic();
            }
        }

        public void play() {
            paused = false;
            // play() sets the player views itself, so it behaves the same when called from
            // restartPreview as from the play button.
            playButton.setVisibility(View.GONE);
            mainPlayerLayout.setVisibility(View.VISIBLE);
            if (hasMusic) {
                resumeMusic();
            }
            Log.d("Runnable", "Play");
            currentSlide = 0;
            // Removing pending posts first keeps a single chain of ticks, so repeated play taps do
            // not make the preview run faster.
            handler.removeCallbacks(playbackTimer);
            handler.postDelayed(playbackTimer, frameIntervalMillis);
            if (hasMusic) {
                mediaPlayer.start();
            }
        }

        /**
         * Goes through pausePlayback, which calls pause(), so the paused flag stops run() from
         * reposting.
         */
        public void stop() {
            pausePlayback();
            playerSeekBar.setProgress(0);
        }

        /**
         * updatePlayback runs first, so a tick that reaches the end sets paused before the check,
         * and no new post is made.
         */
        @Override
        public void run() {
            updatePlayback();
            if (!isPaused()) {
                handler.postDelayed(playbackTimer, frameIntervalMillis);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.circle_progress_dialog);
                break;
            case 2:
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.input_dialog);
                EditText editText = dialog
                        .findViewById(R.id.edtInput);
                TextView charCount = dialog
                        .findViewById(R.id.txtCharCount);
                editText.addTextChangedListener(new TextWatcher() {

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Shows the length over 30, padded to two digits: 7 characters give 07/30,
                        // and 12 give 12/30.
                        charCount
                                .setText((editText.getText().length() >= 10 ? ""
                                        : "0")
                                        + editText.getText().length()
                                        + "/30");
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                TextView okButton = dialog
                        .findViewById(R.id.btnOk);
                TextView cancelButton = dialog
                        .findViewById(R.id.btnCancle);
                okButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // An empty name only turns the hint red, and only when the hint is one of
                        // the two known texts.
                        if (editText.getText().length() > 0) {
                            // The prompt is removed rather than dismissed, so a later save builds
                            // a fresh, empty one.
                            removeDialog(2);
                            // AdManager.videoPath is the output file.
                            // For example, the name "trip" gives baseDirPath + "/trip.mp4". It
                            // must be set before startVideoCreation, which puts it last in the
                            // arguments.
                            AdManager.videoPath = AdManager.baseDirPath + "/" + editText.getText() + ".mp4";
                            startVideoCreation();
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            }
                        } else if (editText.getHint().equals("Enter Music Name") || editText.getHint().equals("Plase enter the project name")) {
                            editText.setHint("Plase enter the project name");
                            editText.setHintTextColor(Color.RED);
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        removeDialog(2);
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    }
                });
                break;
            case 3:
                // This local variable shadows the progressDialog field, which stays untouched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage("Loading Data ...");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(false);
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(playbackTimer);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (seekBar == musicSeekBar && fromUser) {
            Log.d("new value", "" + progress);
            mediaPlayer.seekTo(progress);
            startPosition = progress;
            startDurationText.setText("Start : "
                    + formatTime(progress, true));

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies a slide length from 1 to 4 s: 3 s with 12 slides gives a 36 s movie, 3000 ms slides
     * and a 100 ms tick. Other values update the labels but keep the previous millisecond length.
     * The seek bar maximum stays slides × 30, since the number of ticks per slide does not change.
     */
    public void setSlideDuration(int duration) {
        slideSeconds = duration;
        slideDurationText.setText("Slide Change Duration : " + slideSeconds + " Sec.");
        movieLength = slideSeconds * AdManager.slides.size();
        AdManager.movieSeconds = movieLength;
        movieLengthText.setText("Movie Length : " + movieLength + " Sec.");
        slideDuration = slideSeconds;
        if (slideDuration == 1) {
            slideDurationMillis = 1 * 1000;
        } else if (slideDuration == 2) {
            slideDurationMillis = 2 * 1000;
        } else if (slideDuration == 3) {
            slideDurationMillis = 3 * 1000;
        } else if (slideDuration == 4) {
            slideDurationMillis = 4 * 1000;
        }
        frameIntervalMillis = Math.round(slideDurationMillis / 30.0F);
    }

    /**
     * Starts the music, then play(), which restarts the tick chain from tick 0.
     */
    public void resumePlayback() {
        if (hasMusic) {
            mediaPlayer.start();
        }
        playbackTimer.play();
    }
}
