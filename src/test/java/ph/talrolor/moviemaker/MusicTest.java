/*
 * Robolectric tests drive the music picker and the slideshow editor through their views, then
 * check the static AdManager fields, the shadow MediaPlayer state and the toasts. setUp clears the
 * chosen track and records the shadow of each new MediaPlayer into player, so a test sees
 * whichever player the code under test created last. addTrack writes a silent mp3 into a temp
 * directory shared by the whole class, inserts it as a MediaStore audio row and gives
 * ShadowMediaPlayer its duration. openPicker waits until the list has an adapter, and rows and
 * texts lay out the RecyclerView to read its row views.
 */
package ph.talrolor.moviemaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import quanomex.h.ImageItem;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.StorageHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Picking a track in AddMusicActivity and using it in SlideMakerActivity. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Static, so the temp directory and the mp3 files in it are made once and reused by every test
     * in the class.
     */
    private static File dir;
    private Context ctx;
    private ShadowMediaPlayer player;
    private Uri calm, brave;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        ctx = RuntimeEnvironment.getApplication();
        // Cleared because the AdManager fields are static, and an earlier test's pick would
        // otherwise satisfy a later test's assertions.
        AdManager.musicTitle = null;
        AdManager.musicFilePath = null;
        // Each MediaPlayer created after this replaces player, so once the code makes a second
        // player the field no longer refers to the first.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        if (dir == null) {
            dir = Files.createTempDirectory("music").toFile();
        }
    }

    // A real mp3 of the given length (made once), added to MediaStore's audio as the scanner would.
    private Uri addTrack(String name, int seconds, long dateAdded) throws Exception {
        File file = new File(dir, name);
        if (!file.exists()) {
            // Encodes a silent mono track of the requested length. It is skipped when the file is
            // already there from an earlier test, because dir is static.
            Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                    "anullsrc=r=8000:cl=mono", "-t", "" + seconds, "-b:a", "8k", file.getPath()).inheritIO().start();
            // Exit code 0 means the encoder wrote the file.
            assertEquals(0, p.waitFor());
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        // Duration is in milliseconds. For example, 75 seconds is stored as 75000, which the list
        // shows as 00:01:15.
        values.put(MediaStore.Audio.Media.DURATION, seconds * 1000L);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        Uri uri = ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Without this MediaInfo the shadow player cannot prepare the track's content Uri. The
        // duration given here becomes the max of the player dialog's seek bar.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), new MediaInfo(seconds * 1000, 0));
        return uri;
    }

    /**
     * The dates added are 100, 300 and 200, so newest first gives Beat, Brave, Calm. Later tests
     * rely on row 1 being Brave and row 2 being Calm.
     */
    private void addTracks() throws Exception {
        calm = addTrack("Calm.mp3", 3, 100);
        addTrack("Beat.mp3", 75, 300);
        brave = addTrack("Brave.mp3", 5, 200);
        // This row has a non-mp3 path and no display name. The list test expects it to be left out
        // even though it is the newest (400).
        ContentValues other = new ContentValues();
        other.put(MediaStore.Audio.Media.DATA, new File(dir, "Voice.m4a").getPath());
        other.put(MediaStore.Audio.Media.DURATION, 4000L);
        other.put(MediaStore.Audio.Media.DATE_ADDED, 400L);
        ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, other);
    }

    // Opens the picker with the Intent SlideMakerActivity's "Add Music" starts and waits for its list.
    private AddMusicActivity openPicker(Intent intent) throws Exception {
        AddMusicActivity picker = Robolectric.buildActivity(AddMusicActivity.class, intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.rcMusicList);
        // Polls up to 500 times at 10 ms, about five seconds, because the list is filled off the
        // main thread. Idling on each round lets the posted result reach the adapter.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        return picker;
    }

    private AddMusicActivity openPicker() throws Exception {
        addTracks();
        return openPicker(new Intent(ctx, AddMusicActivity.class));
    }

    private static List<View> rows(Activity picker) {
        RecyclerView list = picker.findViewById(R.id.rcMusicList);
        // Measuring and laying out at a fixed 480 by 1600 creates the row views; without it
        // getChildCount stays 0. Only rows that fit are returned, which is every row for these
        // short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> texts(Activity picker, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(picker)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void listShowsMp3TracksNewestFirstWithDurations() throws Exception {
        AddMusicActivity picker = openPicker();
        assertEquals(Arrays.asList("Beat.mp3", "Brave.mp3", "Calm.mp3"), texts(picker, R.id.txtMname));
        // Durations are shown as hours:minutes:seconds, so 75000 ms appears as 00:01:15.
        assertEquals(Arrays.asList("00:01:15", "00:00:05", "00:00:03"), texts(picker, R.id.txtMdurattion));
    }

    @Test
    public void searchFiltersByStartOfNameAndClearBringsAllBack() throws Exception {
        addTracks();
        // typed while the list still loads: applied once it has
        List<Runnable> loads = new ArrayList<>();
        // Queues the background load instead of running it, so the search text is set before any
        // tracks exist. The queued runnables are then run by hand.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        AddMusicActivity picker = Robolectric.buildActivity(AddMusicActivity.class).setup().get();
        TextView search = picker.findViewById(R.id.edtMname);
        search.setText("b");
        loads.forEach(Runnable::run);
        TestSupport.idle();
        // The text typed before loading is applied when the tracks arrive. Only names beginning
        // with it remain, so Calm is dropped.
        assertEquals(Arrays.asList("Beat.mp3", "Brave.mp3"), texts(picker, R.id.txtMname));
        ImageView clear = picker.findViewById(R.id.btnClear);
        search.setText("br");
        assertEquals(Arrays.asList("Brave.mp3"), texts(picker, R.id.txtMname));
        // The clear button shows the close icon while there is text, and the search icon again
        // once the text is empty.
        assertEquals(R.drawable.close_ic, shadowOf(clear.getDrawable()).getCreatedFromResId());
        clear.performClick();
        assertEquals("", text(search));
        assertEquals(R.drawable.search, shadowOf(clear.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Beat.mp3", "Brave.mp3", "Calm.mp3"), texts(picker, R.id.txtMname));
    }

    @Test
    public void listenPlaysTrackInPlayerDialog() throws Exception {
        AddMusicActivity picker = openPicker();
        // Row 1 is Brave (5 s), so the dialog's seek bar max is 5000.
        rows(picker).get(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(ctx, brave), player.getDataSource());
        SeekBar bar = dialog.findViewById(R.id.sldFMpPlayer);
        assertEquals(5000, bar.getMax());
        // Advancing the main looper just past two seconds lets the dialog's periodic update show
        // 00:02 (minutes:seconds). Progress is checked with >= because the clock may run slightly
        // past.
        ShadowLooper.idleMainLooper(2050, TimeUnit.MILLISECONDS);
        assertEquals("00:02", text(dialog.findViewById(R.id.curr_time)));
        assertTrue(bar.getProgress() >= 2000);
        dialog.findViewById(R.id.playpuse).performClick();
        assertEquals(State.PAUSED, player.getState());
        dialog.findViewById(R.id.playpuse).performClick();
        assertEquals(State.STARTED, player.getState());
        dialog.findViewById(R.id.btnClosePDialog).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog returns the player to IDLE, so the next open sets a fresh data
        // source.
        assertEquals(State.IDLE, player.getState());

        // Playing through the play button of row 2 (Calm, 3 s) reuses the same dialog object.
        rows(picker).get(2).findViewById(R.id.btnMPlay).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(DataSource.toDataSource(ctx, calm), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        assertEquals(3000, ((SeekBar) dialog.findViewById(R.id.sldFMpPlayer)).getMax());

        // a track that can't be opened closes the player and says so
        dialog.findViewById(R.id.btnClosePDialog).performClick();
        // From here on, preparing Brave throws IOException, so the dialog closes and the generic
        // toast appears instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ctx, brave), new IOException("unreadable"));
        rows(picker).get(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Something went wrong. Please Try Again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addReturnsTrackAndBackCancels() throws Exception {
        AddMusicActivity picker = openPicker();
        // Row 2 is Calm. Its add button stores the name and the content Uri in AdManager and
        // finishes the picker with RESULT_OK.
        rows(picker).get(2).findViewById(R.id.btnAMusic).performClick();
        assertEquals("Calm.mp3", AdManager.musicTitle);
        assertEquals(calm.toString(), AdManager.musicFilePath);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());

        // Opens a fresh picker; the tracks are still in MediaStore, so addTracks is not called
        // again.
        AddMusicActivity other = openPicker(new Intent(ctx, AddMusicActivity.class));
        other.findViewById(R.id.btnBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }

    @Test
    public void slideshowUsesPickedTrack() throws Exception {
        File photos = new File(ctx.getFilesDir(), "photos");
        TestSupport.addPhoto(ctx, photos, "p0.jpg", 400, 400);
        AdManager.slides.add(new ImageItem("p0.jpg", new File(photos, "p0.jpg").getPath(), 1, 1));
        // Constructed before StorageHelper.tempMusicDir is read below.
        new StorageHelper(ctx);
        // 3930 seconds is 65 minutes 30 seconds, so the editor's bar max is 3930000 ms and a
        // minute count over 60 can be checked.
        Uri track = addTrack("Mix.mp3", 3930, 500);
        // The editor is expected to copy the picked track to tempMusicDir as music_ plus the row
        // id plus .mp3. MediaInfo is registered for that path so the copy can be prepared.
        File copy = new File(StorageHelper.tempMusicDir, "music_" + track.getLastPathSegment() + ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(3930000, 0));
        SlideMakerActivity maker = Robolectric.buildActivity(SlideMakerActivity.class).setup().get();
        // Kept now because opening the picker later may create more players and overwrite player.
        ShadowMediaPlayer makerPlayer = player;

        maker.findViewById(R.id.lbtnMusic).performClick();
        maker.findViewById(R.id.btnAddMusic).performClick();
        // The editor started the picker for a result. The same Intent is passed to openPicker and
        // later to receiveResult.
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        AddMusicActivity picker = openPicker(pick);
        rows(picker).get(0).findViewById(R.id.btnAMusic).performClick();
        // The result data is null because the track comes back through AdManager, not through the
        // result Intent.
        shadowOf(maker).receiveResult(pick, shadowOf(picker).getResultCode(), null);
        TextView name = maker.findViewById(R.id.txtMName);
        // Copying runs off the main thread, so this polls for up to about five seconds until the
        // track name appears.
        for (int i = 0; i < 500 && name.length() == 0; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        assertEquals("Mix.mp3", text(name));
        assertEquals(copy.getPath(), AdManager.musicFilePath);
        assertEquals(new File(dir, "Mix.mp3").length(), copy.length());
        assertEquals(State.PREPARED, makerPlayer.getState());
        SeekBar bar = maker.findViewById(R.id.sldMpPlayer);
        assertEquals(3930000, bar.getMax());
        // 3900000 ms is 65 minutes, which is shown as 01:05:00 in hours:minutes:seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3900000, true);
        assertEquals("Start : 01:05:00", text(maker.findViewById(R.id.txtStartDuration)));

        maker.findViewById(R.id.btnPlay).performClick();
        assertEquals(State.STARTED, makerPlayer.getState());
        // Removing the music resets the player to IDLE and switches the layout back from the
        // player to the add button.
        maker.findViewById(R.id.llremoveMusic).performClick();
        assertEquals(State.IDLE, makerPlayer.getState());
        assertEquals(View.VISIBLE, maker.findViewById(R.id.llAddmusic).getVisibility());
        assertEquals(View.GONE, maker.findViewById(R.id.llMusicPlayerLayout).getVisibility());
    }
}
