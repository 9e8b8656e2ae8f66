/*
 * Shows progress while a movie is made, then saves it. A Runnable checks
 * ImageCreatorService.isFinished once a second; when it is set, createVideoFile writes a list of
 * frame paths and RxFFmpeg runs the arguments in AdManager.ffmpegArgs. When ffmpeg finishes,
 * SaveVideoTask clears the temp folder, registers the video with the media store and, on Android
 * 10 and later, copies it into AdManager.mediaUri. finishRunnable then resets the shared AdManager
 * and ExApplication state and opens VideoPreviewActivity. A failure at any stage goes through
 * showFailure to HomeScreen, and back presses are ignored throughout.
 */
package ph.talrolor.moviemaker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.wang.avi.AVLoadingIndicatorView;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import ph.talrolor.moviemaker.Service.ImageCreatorService;
import ph.talrolor.moviemaker.theme.ThemeType;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.StorageHelper;

public class StoryCreateActivity extends AppCompatActivity {
    AdLoader nativeAdLoader;
    private static final String TAG = StoryCreateActivity.class.getSimpleName();
    Handler handler;
    AdView adView;
    AVLoadingIndicatorView primaryLoader, secondaryLoader;
    ExApplication app;
    // polls until the image service has finished, then builds the video
    Runnable checkServiceRunnable = new Runnable() {
        @Override
        public void run() {

            Log.d("continue ", "call");
            // removeCallbacks drops any other queued copy of this poll before the video is built,
            // and no new check is posted after that.
            if (ImageCreatorService.isFinished) {
                handler.removeCallbacks(checkServiceRunnable);
                createVideoFile();
            } else {
                handler.postDelayed(checkServiceRunnable, 1000);
            }
        }
    };

    private void createVideoFile() {
        Log.d("Create", "Video");
        // createNewFile leaves an existing video.txt as it is, and each frame path is appended as
        // a line in the form file '<path>', reopening the file for every line. A failed write
        // skips only that frame's line.
        File listFile = new File(StorageHelper.tempDir, "video.txt");
        try {
            listFile.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < app.framePaths.size(); i++) {
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(listFile, true));
                bw.append(String.format("file '%s'", app.framePaths.get(i)));
                bw.newLine();
                bw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Catching UnsatisfiedLinkError and NoClassDefFoundError covers the native library failing
        // to load on this device, as well as ordinary exceptions.
        try {
            runFfmpegCommand();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError | Exception e) {
            showFailure("Your Device Not Supported Internal Library!\nWe apologize this incontinence!");
            return;
        }
    }


    private void runFfmpegCommand() {
        // When ffmpeg completes, SaveVideoTask starts; a cancel or an error goes to showFailure
        // instead.
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(AdManager.ffmpegArgs)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        new SaveVideoTask().execute();

                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        // progressTime is divided by 1000 and cut to an integer before it is
                        // multiplied by 100, and the result is then divided by movieSeconds ×
                        // 1000. For example, 5,000,000 with movieSeconds 10 gives 500000 / 10000 =
                        // 50 %. When movieSeconds is zero, an ArithmeticException is thrown, and
                        // the catch shows 99 %.
                        int per = (int) (progressTime / 1000.0) * 100;
                        try {
                            int percent = per / (AdManager.movieSeconds * 1000);
                            ((TextView) (findViewById(R.id.perTxt))).setText(percent + " %");
                        } catch (Exception e) {
                            ((TextView) (findViewById(R.id.perTxt))).setText("99 %");
                        }
                    }

                    @Override
                    public void onCancel() {
                        showFailure("Something went wrong. Please Try Again!");
                    }

                    @Override
                    public void onError(String message) {
                        showFailure("Something went wrong. Please Try Again!");
                    }

                });


    }

    /** The movie could not be made or saved: says so and returns to the home screen. */
    private void showFailure(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        startActivity(new Intent(StoryCreateActivity.this, HomeScreen.class));
        finish();
    }

    /**
     * Runs last, on the main thread. It empties the shared slides and imageItems, resets the theme
     * to Mix and themeIndex to 1, and opens VideoPreviewActivity with AdManager.mediaUri as text,
     * so mediaUri must be non-null here.
     */
    Runnable finishRunnable = new Runnable() {


        @Override
        public void run() {


            if (AdManager.slides.size() > 0) {
                AdManager.slides.clear();
            }
            if (AdManager.imageItems.size() > 0) {
                AdManager.imageItems.clear();
            }
            finishHandler.removeCallbacks(finishRunnable);
            app.theme = ThemeType.Mix;
            app.setCurrentTheme(app.theme.toString());
            AdManager.themeIndex = 1;
            Intent intent = new Intent(StoryCreateActivity.this, VideoPreviewActivity.class);
            intent.putExtra("videopath", AdManager.mediaUri.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        }
    };
    /**
     * Created on the main thread along with the activity, so finishRunnable runs on the main
     * looper.
     */
    Handler finishHandler = new Handler();

    /**
     * Back is swallowed with a message, so the user cannot leave while the movie is being built.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(getApplicationContext(), "Wait untill your video will be complete", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_story_create);
        app = ExApplication.getInstance();
        adView = findViewById(R.id.publisherAdView);
        final View nativeAdContainer = findViewById(R.id.ntv);

        final NativeAdView nativeAdView = (NativeAdView) nativeAdContainer;


        // Shows a cached AdManager.nativeAd or loads a new one, and reloads after it is closed;
        // offline, the container is hidden.
        if (AdManager.isNetworkAvailable(this)) {
            if (AdManager.nativeAd != null) {
                AdManager.populateNativeAdView(this, AdManager.nativeAd, nativeAdView);
                nativeAdContainer.setVisibility(View.VISIBLE);
            } else {
                nativeAdLoader = new AdLoader.Builder(this, getResources().getString(R.string.nid)).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                nativeAdContainer.setVisibility(View.VISIBLE);
                                AdManager.populateNativeAdView(StoryCreateActivity.this, ad, nativeAdView);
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

        primaryLoader = findViewById(R.id.avi1);
        secondaryLoader = findViewById(R.id.avi);
        // The network is checked again to choose a loader. Online, the secondary loader and the
        // banner show and the banner loads; offline, the primary loader shows and both ads are
        // hidden.
        if (AdManager.isNetworkAvailable(this)) {
            nativeAdContainer.setVisibility(View.VISIBLE);
            primaryLoader.setVisibility(View.GONE);
            secondaryLoader.setVisibility(View.VISIBLE);
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            nativeAdContainer.setVisibility(View.GONE);
            primaryLoader.setVisibility(View.VISIBLE);
            secondaryLoader.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
        }
        // handler must exist before the first check is posted; that check runs one second after
        // creation, and the label starts at 10 %.
        handler = new Handler();
        ((TextView) findViewById(R.id.perTxt)).setText("10 %");
        handler.postDelayed(checkServiceRunnable, 1000);
    }


    /**
     * Runs after ffmpeg finishes. doInBackground clears the temp folder, ignores any error and
     * always returns TRUE; onPostExecute then starts a second task that does the saving. copied
     * records whether the copy into the media store uri completed.
     */
    @SuppressLint("StaticFieldLeak")
    class SaveVideoTask extends AsyncTask<Void, Void, Boolean> {
        boolean copied;

        // The movie file is deleted only once its copy is complete.
        private final void copyVideoToUri(Uri to) {
            // The copy runs only when StorageHelper.tempMusicDir is set; otherwise copied stays
            // false. Bytes move 1024 at a time and are flushed after each chunk. copied is set
            // only after the output stream closes without error, so any IOException leaves it
            // false.
            File from = new File(AdManager.videoPath);
            try (FileInputStream is = new FileInputStream(from)) {

                if (StorageHelper.tempMusicDir != null) {

                    try (OutputStream os = getContentResolver().openOutputStream(to)) {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os);

                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = bufferedInputStream.read(buffer)) > 0) {
                            bufferedOutputStream.write(buffer, 0, len);
                            bufferedOutputStream.flush();
                        }
                        bufferedOutputStream.close();
                    }
                    copied = true;
                    StorageHelper.deletePath(AdManager.videoPath);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                StorageHelper.clearTemp();
            } catch (Exception e) {
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Clearing ffmpegArgs keeps a later movie from reusing this command.
            if (AdManager.ffmpegArgs != null)
                AdManager.ffmpegArgs = null;
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    // The file is registered with the media store first. On Android 10 and later,
                    // it is then copied into AdManager.mediaUri, and any exception in that copy
                    // leaves copied false.
                    AdManager.addToMediaStore(StoryCreateActivity.this, new File(AdManager.videoPath), "video/mp4");

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        try {
                            copyVideoToUri(AdManager.mediaUri);
                        } catch (Exception e) {
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // videoPath is cleared for the next movie, whatever the outcome.
                    AdManager.videoPath = null;
                    // Only Android 10 and later depend on the copy; older versions go straight on
                    // to the preview.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !copied) {
                        // not saved: the empty entry goes, the movie file stays in baseDirPath
                        if (AdManager.mediaUri != null) {
                            getContentResolver().delete(AdManager.mediaUri, null, null);
                        }
                        showFailure("Something went wrong. Please Try Again!");
                        return;
                    }
                    // Half a second later, finishRunnable opens the preview.
                    finishHandler.postDelayed(finishRunnable, 500);
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing a pending check stops createVideoFile from running after the screen is gone;
        // the banner is released as well.
        handler.removeCallbacks(checkServiceRunnable);
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is paused and resumed along with the screen.
        if (adView != null)
            adView.resume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }
}
