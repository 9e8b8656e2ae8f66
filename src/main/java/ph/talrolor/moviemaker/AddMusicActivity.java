/*
 * Lists MP3 files from the device media store in a searchable list and plays a chosen track in a
 * full-screen dialog with a seek bar. LoadMusicTask runs the first, unfiltered query off the main
 * thread and attaches the adapter it builds. Later text changes re-query by name prefix and swap
 * the list inside that same adapter. playTrack replaces the MediaPlayer, stores the track location
 * in AdManager.musicFilePath and starts a 100 ms progress loop; pause, close and onDestroy stop
 * that loop. When the network is available, a native ad is shown from AdManager's cache or loaded
 * fresh.
 */
package ph.talrolor.moviemaker;

import android.app.Dialog;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.IOException;
import java.util.ArrayList;

import ph.talrolor.moviemaker.adapter.MusicAdapter;
import ph.talrolor.moviemaker.model.MusicItem;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.WrapContentLinearLayoutManager;

public class AddMusicActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Holds the most recently created activity so other classes can reach it statically.
     */
    public static AddMusicActivity instance;
    EditText searchEdit;
    ImageView backButton, clearButton;
    RecyclerView recyclerView;
    MusicAdapter adapter;
    Handler handler = new Handler();
    TextView currentTimeView, totalTimeView;
    SeekBar seekBar;
    Dialog dialog;
    /**
     * Replaced on every playTrack call; released there and in onDestroy.
     */
    private MediaPlayer player;
    /**
     * False until the first text change; it decides whether loadMusic builds a new adapter or
     * refills the existing one.
     */
    boolean searching = false;
    AdLoader adLoader;

    /**
     * Left-pads values below 10 with one zero: 7 gives "07", 42 stays "42" and 123 stays "123".
     */
    public static String padTwo(int number) {
        if (number < 10) {
            return "0" + String.valueOf(number);
        }
        return String.valueOf(number);
    }

    /**
     * Splits whole seconds into minutes and seconds and drops the millisecond remainder: 75400 ms
     * gives 75 s, so min is 1 and sec is 15, printed "01:15". Minutes do not roll over into hours,
     * so 3725000 ms gives "62:05".
     */
    public static String formatTime(long milliseconds) {
        int seconds = (int) milliseconds / 1000;
        int sec = seconds % 60;
        int min = seconds / 60;

        return padTwo(min) + ":" + padTwo(sec);
    }

    /**
     * Builds the player dialog once; every playTrack call reuses it and shows it, and the close
     * button hides it. currentTimeView, totalTimeView and seekBar point into this dialog, so it
     * must exist before playTrack or progressRunnable run. Back cannot dismiss it because it is
     * not cancelable.
     */
    void showPlayerDialog() {
        dialog = new Dialog(AddMusicActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.player_forground_dialog);
        Button closeButton = dialog.findViewById(R.id.btnClosePDialog);
        currentTimeView = dialog.findViewById(R.id.curr_time);
        totalTimeView = dialog.findViewById(R.id.total_time);
        ImageView playPauseButton = dialog.findViewById(R.id.playpuse);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        // Stopping the loop while paused keeps the seek bar and time label still.
                        handler.removeCallbacks(progressRunnable);
                        playPauseButton.setImageResource(R.drawable.pause_ic);
                    } else {
                        player.start();
                        // Restarts the progress loop, which then reposts itself every 100 ms.
                        handler.postDelayed(progressRunnable, 100);
                        playPauseButton.setImageResource(R.drawable.play_ic);
                    }
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset returns the player to its idle state but keeps the object; the next
                // playTrack releases it and builds a new one.
                player.reset();
                handler.removeCallbacks(progressRunnable);
                dialog.dismiss();
            }
        });
        seekBar = dialog.findViewById(R.id.sldFMpPlayer);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Queries audio whose display name starts with selection and whose file path ends in .mp3,
     * newest additions first. For "ab" the arguments become "ab%" and "%.mp3"; an empty string
     * matches every name. LoadMusicTask calls this off the main thread, and onTextChanged calls it
     * on the main thread.
     */
    void loadMusic(String selection) {
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " LIKE ? ",
                new String[]{selection + "%", "%.mp3"},
                MediaStore.Audio.Media.DATE_ADDED + " DESC"
        );
        ArrayList<MusicItem> list = new ArrayList<>();
        // A null cursor or zero rows leaves the list empty instead of failing.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()){
                    // Each row supplies the id, display name, file path and duration in
                    // milliseconds.
                    list.add(new MusicItem(
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
                            true
                    ));
                }
            }
            cursor.close();
        }
        // Before the first search, the new adapter is only stored, and onPostExecute attaches it
        // to the RecyclerView. Once searching, the attached adapter gets the new list, because
        // replacing the adapter here would leave the view showing the old one.
        if (searching) {
            adapter.setMusicList(list);
        } else {
            adapter = new MusicAdapter(getApplicationContext(), list);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (adapter == null) {
            // still loading: LoadMusicTask applies the text once the list is there
            return;
        }
        // From here on, loadMusic refills the attached adapter.
        searching = true;
        if (searchEdit.length() > 0) {
            clearButton.setImageResource(R.drawable.close_ic);
            clearButton.setClickable(true);
        } else if (searchEdit.length() == 0) {
            clearButton.setImageResource(R.drawable.search);
            clearButton.setClickable(false);
        }
        // Re-queries synchronously, using the full current text as the prefix.
        loadMusic(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onBackPressed() {
        // Cancelling tells the caller that no track was confirmed.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == clearButton) {
            // Emptying the text fires onTextChanged, which reloads the unfiltered list and resets
            // the clear icon.
            searchEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_add_music);
        instance = this;
        // The dialog is built before any track can play, because playTrack and progressRunnable
        // use its views.
        showPlayerDialog();
        player = new MediaPlayer();
        // Started before the views below are looked up. This works because onPostExecute is posted
        // to the main thread and so runs only after onCreate returns.
        new LoadMusicTask().execute();
        View nativeAdContainer = findViewById(R.id.ntv);
        // The R.id.ntv view must be a NativeAdView, or this cast throws.
        NativeAdView nativeAdView = (NativeAdView) nativeAdContainer;
        if (AdManager.isNetworkAvailable(AddMusicActivity.this)){
            // Uses an ad already cached in AdManager; otherwise loads one here and shows the
            // container only once it arrives.
            if (AdManager.nativeAd != null){
                AdManager.populateNativeAdView(AddMusicActivity.this, AdManager.nativeAd, nativeAdView);
                nativeAdContainer.setVisibility(View.VISIBLE);
            }else {
                adLoader = new AdLoader.Builder(this, getResources().getString(R.string.nid))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                                nativeAdContainer.setVisibility(View.VISIBLE);
                                AdManager.populateNativeAdView(AddMusicActivity.this, nativeAd, nativeAdView);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // Closing the ad requests a replacement for the same view.
                                adLoader.loadAd(new AdRequest.Builder().build());
                            }
                        })
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            // Called in both branches, after any cached ad has been placed.
            AdManager.loadNativeAd(AddMusicActivity.this);

        } else {
            // When offline, the ad slot takes no space.
            nativeAdContainer.setVisibility(View.GONE);
        }

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        clearButton = findViewById(R.id.btnClear);
        clearButton.setOnClickListener(this);
        searchEdit = findViewById(R.id.edtMname);
        searchEdit.addTextChangedListener(this);
        recyclerView = findViewById(R.id.rcMusicList);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loop first so it cannot read the released player.
        handler.removeCallbacks(progressRunnable);
        player.release();
    }

    /**
     * Shows the dialog and plays item from the start, replacing any earlier player. The old player
     * is released; a new one gets listeners, a source and a synchronous prepare, then starts. On
     * IOException the dialog closes, a toast appears and nothing plays. The seek bar max is the
     * duration in ms, so a 3-minute track gives 180000, and each progress value is a position in
     * ms.
     */
    public void playTrack(MusicItem item) {
        // Skips showing a dialog on an activity that is already closing.
        if (!isFinishing()) {
            dialog.show();
            player.release();
            player = new MediaPlayer();
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // At the end, playback stops and the position returns to 0; the progress loop
                    // keeps running and shows 00:00.
                    mediaPlayer.seekTo(0);
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    return true;
                }
            });
            try {
                // For media-store items on Android 10 and above (SDK above P), the content URI is
                // used instead of the raw file path. The chosen string stays in the static
                // AdManager.musicFilePath after the activity finishes.
                if (item.fromMediaStore && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    AdManager.musicFilePath = item.getUri().toString();
                    player.setDataSource(this, Uri.parse(AdManager.musicFilePath));
                } else {
                    AdManager.musicFilePath = item.path;
                    player.setDataSource(AdManager.musicFilePath);
                }
                player.prepare();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.seekTo(100);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                dialog.dismiss();
                Toast.makeText(this, "Something went wrong. Please Try Again!", Toast.LENGTH_SHORT).show();
                return;
            }
            player.start();
            seekBar.setMax(player.getDuration());
            handler.postDelayed(progressRunnable, 100);
        }
    }

    public void confirmSelection() {
        // Reports success without an intent; the picked track is whatever playTrack last stored in
        // AdManager.musicFilePath.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags cause a seek. The fromUser check ignores setProgress calls from
        // progressRunnable, which would otherwise seek the player to its own position ten times a
        // second.
        if (seekBar == this.seekBar && fromUser) {
            player.seekTo(progress);
        }
    }

    /**
     * Copies the player position into the time label and seek bar, then reposts itself 100 ms
     * later. It runs until pause, close or onDestroy calls removeCallbacks.
     */
    Runnable progressRunnable = new Runnable() {
        public void run() {
            currentTimeView.setText(formatTime(player.getCurrentPosition()));
            seekBar.setProgress(player.getCurrentPosition());
            handler.postDelayed(progressRunnable, 100);
        }
    };

    /**
     * Runs the first unfiltered query off the main thread, then attaches the adapter that query
     * produced.
     */
    class LoadMusicTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            loadMusic("");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            recyclerView.setAdapter(adapter);
            // Replays the current text as a change, so the filter and clear icon match whatever
            // was typed during loading.
            if (searchEdit.length() > 0) {
                onTextChanged(searchEdit.getText(), 0, 0, searchEdit.length());
            }
        }
    }
}
