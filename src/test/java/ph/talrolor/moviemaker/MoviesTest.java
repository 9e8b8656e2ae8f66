/*
 * Exercises the movie preview, the my-movies list and the rating prompt with real mp4 files.
 * addMovie renders a clip with an external ffmpeg, registers it through AdManager.addToMediaStore,
 * copies the bytes to the file behind the new MediaStore entry, and backdates DATE_ADDED so list
 * order can be controlled. Preview tests open VideoPreviewActivity with the entry's URI and drive
 * the VideoView and media player shadows by hand. Prompt tests count preview launches and advance
 * the looper clock past the prompt's delay, while deletions are checked by counting rows through
 * the content resolver.
 */
package ph.talrolor.moviemaker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.StorageHelper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Watch, share and delete a movie; my movies; the rate-or-feedback prompt. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** A real mp4 of the given length, saved as StoryCreateActivity saves a movie, dated minutesAgo. */
    private Uri addMovie(int seconds, int minutesAgo) throws Exception {
        File mp4 = new File(app.getCacheDir(), "movie" + seconds + ".mp4");
        // ffmpeg's lavfi source renders a solid 64x64 clip of the given length; the binary must
        // exist at /usr/bin/ffmpeg, and a non-zero exit fails the assertion below.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=red:s=64x64:d=" + seconds, "-pix_fmt", "yuv420p", mp4.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // The list rows later show this duration, for example 5 s as 00:00:05.
        AdManager.movieSeconds = seconds;
        AdManager.addToMediaStore(app, mp4, "video/mp4");
        // The clip is copied to the file that StorageHelper maps the new URI to, after its folder
        // is created, so anything reading the URI finds real video data.
        File entry = StorageHelper.getFileFromUri(app, AdManager.mediaUri);
        entry.getParentFile().mkdirs();
        Files.copy(mp4.toPath(), entry.toPath());
        ContentValues date = new ContentValues();
        // DATE_ADDED is in seconds, so a minutesAgo of 60 places the entry 3600 s before now.
        date.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - minutesAgo * 60);
        app.getContentResolver().update(AdManager.mediaUri, date, null, null);
        // AdManager.mediaUri holds the most recent insert, so it must be read before another
        // addMovie call replaces it.
        return AdManager.mediaUri;
    }

    private VideoPreviewActivity preview(Uri movie) {
        // The preview takes the movie URI as a string extra named videopath.
        Intent intent = new Intent(app, VideoPreviewActivity.class).putExtra("videopath", movie.toString());
        return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
    }

    private int rows(Uri uri) {
        // Returns how many rows the URI still matches, which is zero after a delete.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void watchPlaysPausesAndSeeks() throws Exception {
        Uri movie = addMovie(5, 0);
        VideoPreviewActivity activity = preview(movie);
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        View box = activity.findViewById(R.id.videoLayout);
        // The video box is square, with the display width as its side.
        assertEquals(width, box.getLayoutParams().width);
        assertEquals(width, box.getLayoutParams().height);
        VideoView video = activity.findViewById(R.id.videoview);
        assertEquals(movie.toString(), shadowOf(video).getVideoURIString());
        // The shadow player needs media info, here 5000 ms, registered for the data source before
        // create can prepare it; the prepared callback is then fired by hand.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, movie), new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(video).getOnPreparedListener().onPrepared(MediaPlayer.create(activity, movie));
        // 5000 ms is shown as 00:00:05 in the right-hand label.
        assertEquals("00:00:05", text(root, R.id.tvRightSeek));

        activity.findViewById(R.id.btnPlayContent).performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlay).getVisibility());
        video.seekTo(1200); // the movie plays on
        // Advancing 100 ms lets the activity's progress updater run, copying the 1200 ms position
        // to the bar and to the left label as 00:00:01.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        assertEquals(1200, bar.getProgress());
        assertEquals("00:00:01", text(root, R.id.tvLeftSeek));

        activity.findViewById(R.id.btnPlayContent).performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
        // A user drag on the paused player seeks the video to 3400 ms and updates the left label.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3400, true);
        assertEquals(3400, video.getCurrentPosition());
        assertEquals("00:00:03", text(root, R.id.tvLeftSeek));
    }

    @Test
    public void shareOffersTheMovie() throws Exception {
        Uri movie = addMovie(2, 0);
        VideoPreviewActivity activity = preview(movie);
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The shared stream is the MediaStore URI itself, with MIME type video/mp4 and text that
        // names the package.
        assertEquals(movie, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }

    @Test
    public void deleteAsksThenDeletes() throws Exception {
        Uri movie = addMovie(2, 0);
        VideoPreviewActivity activity = preview(movie);
        activity.findViewById(R.id.btnDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btnno).performClick();
        assertNull(shadowOf(activity).getDialogById(1)); // removeDialog(1); Robolectric's leaves it showing
        // Answering no leaves the entry in place.
        assertEquals(1, rows(movie));

        activity.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnyes).performClick();
        // Answering yes removes the row, shows a toast, finishes the preview and returns to
        // HomeScreen.
        assertEquals(0, rows(movie));
        assertEquals("Video Deleted!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(HomeScreen.class.getName(), started(activity));
    }

    @Test
    public void previewBackReturnsHome() throws Exception {
        VideoPreviewActivity activity = preview(addMovie(2, 0));
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(HomeScreen.class.getName(), started(activity));
    }

    /** Opens the preview three times; the prompt comes 1.5 s after the third. */
    private VideoPreviewActivity launchThrice(Uri movie) {
        VideoPreviewActivity activity = null;
        for (int i = 0; i < 3; i++) {
            activity = preview(movie);
            // The check comes before idling on every launch, so it also proves that the third
            // launch shows nothing until 1.5 s of looper time has passed.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        }
        return activity;
    }

    @Test
    public void promptAfterLaunchesUntilAnswered() throws Exception {
        Uri movie = addMovie(2, 0);
        VideoPreviewActivity activity = launchThrice(movie);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        int primary = app.getColor(R.color.colorPrimary), dark = app.getColor(R.color.colorPrimaryDark);
        ViewGroup header = (ViewGroup) shadowOf(prompt).getCustomTitleView();
        // In the custom title view the first child is the header strip in the dark primary colour
        // and the second is the title text.
        assertEquals(dark, ((ColorDrawable) header.getChildAt(0).getBackground()).getColor());
        TextView title = (TextView) header.getChildAt(1);
        assertEquals("Rate Movie Maker", title.getText().toString());
        assertEquals(dark, title.getCurrentTextColor());
        assertNull(title.getBackground()); // readable: not on the header's colour
        assertEquals(dark, ((TextView) prompt.findViewById(android.R.id.message)).getCurrentTextColor());
        assertEquals(primary, prompt.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        // The negative button sends feedback by mail through ACTION_SENDTO instead of rating.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());

        // A later launch shows no new prompt, because the latest alert dialog is still the one
        // already answered.
        preview(movie);
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promptLaterAsksAgainRateOpensMarket() throws Exception {
        Uri movie = addMovie(2, 0);
        launchThrice(movie);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button postpones: the next launch builds a fresh prompt, and its positive
        // button opens the market details page for this package.
        later.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        VideoPreviewActivity activity = preview(movie);
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(later, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateWithoutMarketOpensWebPage() throws Exception {
        Uri movie = addMovie(2, 0);
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        // With checkActivities on and only the web URL resolvable, the market intent fails, so
        // rating falls back to the web details page.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                new android.content.pm.ResolveInfo());
        VideoPreviewActivity activity = launchThrice(movie);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private MyVideoListActivity myMovies() throws Exception {
        // Grants storage read access up front so the list screen finds the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btnMycreation).performClick();
        // The list is built from the intent that was started, then idled so that its loading work
        // has run.
        MyVideoListActivity list = (MyVideoListActivity) TestSupport.next(home);
        TestSupport.idle();
        return list;
    }

    private static View row(MyVideoListActivity list, int position) {
        // Works only for positions the RecyclerView has laid out; for any other position the view
        // holder is null and this throws.
        return ((RecyclerView) list.findViewById(R.id.list)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void myMoviesListsNewestFirst() throws Exception {
        // The older movie is dated an hour back, so newest-first order puts the 5 s clip at row 0.
        addMovie(3, 60);
        Uri newer = addMovie(5, 0);
        MyVideoListActivity list = myMovies();
        assertEquals(View.VISIBLE, list.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.addStoryLayout).getVisibility());
        // The banner container holds an ad view as its first child.
        assertTrue(((ViewGroup) list.findViewById(R.id.adaptiveBanner)).getChildAt(0)
                instanceof com.google.android.gms.ads.AdView);
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals("00:00:05", text(row(list, 0), R.id.video_row_duration));
        assertEquals("00:00:03", text(row(list, 1), R.id.video_row_duration));
        ImageView thumb = row(list, 0).findViewById(R.id.video_row_thumb);
        // Thumbnails load asynchronously, so this polls up to 300 times with 10 ms sleeps, about
        // three seconds, before asserting.
        for (int i = 0; i < 300 && thumb.getDrawable() == null; i++) {
            TestSupport.idle();
            Thread.sleep(10);
        }
        assertNotNull("Glide's thumbnail needs surefire's --add-opens java.base/java.io", thumb.getDrawable());

        // Tapping the first row opens the preview on the newer movie.
        row(list, 0).performClick();
        VideoPreviewActivity preview = (VideoPreviewActivity) TestSupport.next(list);
        assertEquals(newer.toString(), shadowOf((VideoView) preview.findViewById(R.id.videoview)).getVideoURIString());
    }

    @Test
    public void myMoviesDeleteOne() throws Exception {
        Uri older = addMovie(3, 60);
        Uri newer = addMovie(5, 0);
        MyVideoListActivity list = myMovies();
        // Deleting row 0 removes only the newer entry while the older row remains; the list then
        // finishes and returns home.
        row(list, 0).findViewById(R.id.video_row_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, rows(newer));
        assertEquals(1, rows(older));
        assertEquals("Video Deleted!", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
        assertEquals(HomeScreen.class.getName(), started(list));
    }

    @Test
    public void myMoviesEmptyOffersPicker() throws Exception {
        MyVideoListActivity list = myMovies();
        // With no movies the empty layout replaces the list, and its button starts the image
        // selector.
        assertEquals(View.VISIBLE, list.findViewById(R.id.addStoryLayout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.list).getVisibility());
        list.findViewById(R.id.btnCreateStory).performClick();
        assertEquals(quanomex.ImagesSelectorActivity.class.getName(), started(list));
    }

    @Test
    public void myMoviesBackReturnsHome() throws Exception {
        MyVideoListActivity list = myMovies();
        list.findViewById(R.id.btnBack).performClick();
        assertTrue(list.isFinishing());
        assertEquals(HomeScreen.class.getName(), started(list));
    }
}
