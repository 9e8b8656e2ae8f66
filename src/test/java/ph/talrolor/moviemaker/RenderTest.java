/*
 * Robolectric tests of the step from the slide screen to the finished movie. Each test builds a
 * SlideMakerActivity over two generated photos and, when frames are needed, runs
 * ImageCreatorService to write them. It then saves under a name through the dialog and steps
 * StoryCreateActivity's main looper until that screen starts the next one. Real ffmpeg and ffprobe
 * on the host are run by the app, whose binary the rxffmpeg.binary system property can redirect,
 * and by the helpers, which probe the saved file. Static state in AdManager, ImageCreatorService
 * and ExApplication carries data between screens, so setUp resets it before each test.
 */
package ph.talrolor.moviemaker;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import ph.talrolor.moviemaker.Service.ImageCreatorService;
import ph.talrolor.moviemaker.model.SelectedImage;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.StorageHelper;
import quanomex.h.ImageItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // isFinished is static, so a true left by an earlier test would let renderFrames return
        // before this test's frames exist.
        ImageCreatorService.isFinished = false;
        // The instance is discarded; it is built only for its constructor's side effects on the
        // app's storage setup.
        new StorageHelper(app);
        // Reports ample free space on the data directory so the save passes its storage check;
        // SlideMakerTest shows 25600 free blocks being refused.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // Clears the property even when the test that sets it fails before clearing it itself.
        System.clearProperty("rxffmpeg.binary");
    }

    @Test
    public void waitsForTheFramesAndBackOnlyWarns() throws Exception {
        // No frames are rendered in this test, so the movie job has nothing to list and must stay
        // at its first label.
        StoryCreateActivity story = save(slideMaker(), "trip");
        assertEquals(AdManager.baseDirPath + "/trip.mp4", AdManager.videoPath);
        // Five seconds of looper time pass with the frame service never run; video.txt, the frame
        // list given to ffmpeg, is still absent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("10 %", label(story));
        assertFalse(new File(StorageHelper.tempDir, "video.txt").exists());
        // Back while the movie is being made only shows a toast, and neither finishes this screen
        // nor starts another.
        story.onBackPressed();
        assertEquals("Wait untill your video will be complete", ShadowToast.getTextOfLatestToast());
        assertFalse(story.isFinishing());
        assertNull(shadowOf(story).peekNextStartedActivity());
    }

    @Test
    public void listsTheFramesRunsFfmpegAndShowsPercent() throws Exception {
        SlideMakerActivity maker = slideMaker();
        renderFrames();
        StoryCreateActivity story = save(maker, "trip");
        // Once all frames exist, one second of looper time is enough for the list file to be
        // written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> lines = Files.readAllLines(new File(StorageHelper.tempDir, "video.txt").toPath());
        List<String> frames = ExApplication.getInstance().framePaths;
        assertEquals(60, lines.size());
        // Each line uses ffmpeg's concat-list form "file 'path'", in framePaths order; 60 frames
        // over the 2 s movie is 30 per second.
        for (int i = 0; i < 60; i++) {
            assertEquals("file '" + frames.get(i) + "'", lines.get(i));
        }
        finish(story);
        // ffmpeg's last progress is the last frame's time (1.97 s of 2 s)
        int percent = Integer.parseInt(label(story).replace(" %", ""));
        assertTrue(label(story), percent >= 90 && percent <= 100);
    }

    @Test
    public void savesTheMovieToMediaStoreAndOpensThePreview() throws Exception {
        SlideMakerActivity maker = slideMaker();
        renderFrames();
        StoryCreateActivity story = save(maker, "trip");
        File work = new File(AdManager.videoPath);
        // finish waits until the job hands over to the preview; by then both temp folders are
        // empty and the working file at videoPath is gone.
        Intent preview = finish(story);
        assertEquals(0, StorageHelper.tempDir.list().length);
        assertEquals(0, StorageHelper.tempMusicDir.list().length);
        assertFalse(work.exists());
        // The saved movie is looked up by its "Movie Maker" bucket name, and exactly one such row
        // is expected.
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? ", new String[]{"Movie Maker"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("trip.mp4", c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
            // The file the row points to has bytes, so the movie's content outlived the deleted
            // working file.
            assertTrue(new File(c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))).length() > 0);
            assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
            // Column 0 is read as the row id; the preview gets the content URI built from it as a
            // string extra, not a file path.
            assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0)).toString(),
                    preview.getStringExtra("videopath"));
        }
        // The slide list is emptied once the movie is saved.
        assertTrue(AdManager.slides.isEmpty());
    }

    @Test
    public void moviesWithoutMusicLastTheSlidesWithOrWithoutTheFrame() throws Exception {
        // describe lists the video size and seconds, then the container length, then whether the
        // first pixel is red; without music, both forms last the 2 s of slides.
        assertEquals("video 160x160 2.0 length 2.0 plain", describe(movie("plain", false, null, 0, 0)));
        assertEquals("video 160x160 2.0 length 2.0 framed", describe(movie("framed", true, null, 0, 0)));
    }

    @Test
    public void musicStartsAtTheChosenPointAndNeverChangesTheLength() throws Exception {
        File shortTrack = new File(app.getCacheDir(), "short.mp3"), longTrack = new File(app.getCacheDir(), "long.mp3");
        // The two tracks come from ffmpeg's lavfi sine source, 4 s and 10 s long.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=4", shortTrack.getPath());
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=10", longTrack.getPath());
        // 4 s from 3 s leaves 1 s of music; 10 s from 0 is cut at the movie's 2 s
        assertEquals("video 160x160 2.0 audio 1.0 length 2.0 plain", describe(movie("m1", false, shortTrack, 4000, 3000)));
        assertEquals("video 160x160 2.0 audio 1.0 length 2.0 framed", describe(movie("m2", true, shortTrack, 4000, 3000)));
        assertEquals("video 160x160 2.0 audio 2.0 length 2.0 plain", describe(movie("m3", false, longTrack, 10000, 0)));
        assertEquals("video 160x160 2.0 audio 2.0 length 2.0 framed", describe(movie("m4", true, longTrack, 10000, 0)));
    }

    @Test
    public void anFfmpegThatCannotStartOrFailsSendsTheUserHome() throws Exception {
        // With the binary path pointing nowhere, ffmpeg cannot start, and the screen reports it
        // with the unsupported-device toast before going home.
        System.setProperty("rxffmpeg.binary", "/nonexistent");
        SlideMakerActivity maker = slideMaker();
        renderFrames();
        StoryCreateActivity story = save(maker, "trip");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Your Device Not Supported Internal Library!\nWe apologize this incontinence!",
                ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreen.class.getName(), shadowOf(story).getNextStartedActivity().getComponent().getClassName());
        assertTrue(story.isFinishing());

        // ffmpeg can't write a name with a slash in it (no such folder)
        System.clearProperty("rxffmpeg.binary");
        // Unlike the start failure above, this failure arrives only after ffmpeg runs, so finish
        // must step the clock until the screen reacts.
        StoryCreateActivity failed = save(slideMaker(), "a/b");
        assertEquals(HomeScreen.class.getName(), finish(failed).getComponent().getClassName());
        assertEquals("Something went wrong. Please Try Again!", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    /** SlideMakerActivity over two 200x150 photos, 1 s per slide, frames 160 px square. */
    private SlideMakerActivity slideMaker() throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "DCIM");
        for (int i = 0; i < 2; i++) {
            String name = "p" + i + ".jpg";
            // The MediaStore id of the inserted row is kept with each slide and selected image,
            // next to its file path.
            long id = ContentUris.parseId(TestSupport.addPhoto(app, dir, name, 200, 150));
            AdManager.slides.add(new ImageItem(name, new File(dir, name).getPath(), 0, id));
            AdManager.imageItems.add(new SelectedImage(id, new File(dir, name).getPath()));
        }
        // screenWidth sets the frame side; 160 gives the 160x160 video that describe expects.
        ExApplication.screenWidth = 160;
        SlideMakerActivity maker = Robolectric.buildActivity(SlideMakerActivity.class).setup().get();
        // The R.id.one button sets 1 s per slide, so the two slides make a 2 s movie.
        maker.findViewById(R.id.one).performClick();
        return maker;
    }

    /** Runs the ImageCreatorService that SlideMakerActivity started, until all frames are written. */
    private void renderFrames() throws Exception {
        // The service is built from the intent the slide screen started, and one start command
        // runs with start id 1.
        Robolectric.buildService(ImageCreatorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // A zero step leaves the clock still; the real sleep inside until gives the service's work
        // time to finish.
        until(() -> ImageCreatorService.isFinished, 0);
    }

    /** Save → name dialog → OK: the StoryCreateActivity it starts. */
    private static StoryCreateActivity save(SlideMakerActivity maker, String name) throws Exception {
        maker.findViewById(R.id.btnSave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtInput)).setText(name);
        dialog.findViewById(R.id.btnOk).performClick();
        StoryCreateActivity story = (StoryCreateActivity) TestSupport.next(maker);
        // Every movie job shows 10 % before ffmpeg reports any progress.
        assertEquals("10 %", label(story));
        return story;
    }

    /** Runs the main looper (its clock too) until the screen starts the next one. */
    private static Intent finish(Activity story) throws Exception {
        // Each turn moves the looper clock on 100 ms so that delayed main-thread work can run
        // while ffmpeg works in its own process.
        until(() -> shadowOf(story).peekNextStartedActivity() != null, 100);
        // Unlike the peek above, this call takes the intent off the queue.
        return shadowOf(story).getNextStartedActivity();
    }

    /** Waits (60 s at most) for done, running the main looper and moving its clock on by ms each turn. */
    private static void until(BooleanSupplier done, long ms) throws Exception {
        // The loop is bounded by wall-clock time, because the looper's clock steps do not move
        // System time.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            Thread.sleep(10);
        }
    }

    private static String label(Activity story) {
        return ((TextView) story.findViewById(R.id.perTxt)).getText().toString();
    }

    /** The saved movie of two slides with a frame (a red square) or not, and music or not. */
    private File movie(String name, boolean frame, File music, int musicMs, int startMs) throws Exception {
        SlideMakerActivity maker = slideMaker();
        renderFrames();
        if (frame) {
            // framePath is frames.png in tempMusicDir, the file that the frame panel writes in
            // SlideMakerTest.
            maker.framePath = new File(StorageHelper.tempMusicDir, "frames.png").getPath();
            // A solid red 160x160 PNG covers the whole frame, so the first pixel of a framed movie
            // reads as red.
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=red:s=160x160", "-frames", "1", maker.framePath);
            maker.hasFrameImage = true;
        }
        if (music != null) {
            AdManager.musicFilePath = music.getPath();
            // The shadow player has no decoder, so the track is registered to report a duration of
            // musicMs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(musicMs, 0));
            // Calls the screen's result handler as if a pick had returned with request code 1; the
            // wait below confirms that it loaded the track's duration.
            maker.onActivityResult(1, Activity.RESULT_OK, new Intent());
            until(() -> maker.musicDuration == musicMs, 0);
            // the start point the music bar sets (the shadow player seeks only later)
            maker.startPosition = startMs;
        }
        finish(save(maker, name));
        // mediaUri is the row this save wrote, and its DATA column gives the file to probe.
        try (Cursor c = app.getContentResolver().query(AdManager.mediaUri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return new File(c.getString(0));
        }
    }

    /** Streams (size, seconds), the length, and whether the first frame is red. */
    private static String describe(File movie) throws Exception {
        StringBuilder text = new StringBuilder();
        // csv=p=0 prints one line per stream, then one for the format; the code reads 4 fields as
        // video (type, width, height, duration), 2 as audio, and 1 as the length.
        for (String line : run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,width,height,duration",
                "-of", "csv=p=0", movie.getPath()).trim().split("\n")) {
            String[] f = line.split(",");
            // The last field is the duration, rounded to tenths: 1.97 gives Math.round(19.7) = 20,
            // and 20 / 10.0 = 2.0.
            text.append(f.length == 4 ? "video " + f[1] + "x" + f[2] : f.length == 2 ? "audio" : "length")
                    .append(' ').append(Math.round(Double.parseDouble(f[f.length - 1]) * 10) / 10.0).append(' ');
        }
        // Scaling the first frame down to one pixel averages it, and rgb24 raw output gives three
        // bytes.
        String pixel = run("ffmpeg", "-v", "error", "-i", movie.getPath(), "-frames:v", "1", "-vf", "scale=1:1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        // ISO-8859-1 decoding maps each byte to a char of the same value, so charAt reads red and
        // green as 0 to 255; strong red with little green counts as framed.
        return text.append(pixel.charAt(0) > 200 && pixel.charAt(1) < 60 ? "framed" : "plain").toString();
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot block on a full pipe; stderr is
        // merged in to appear in failure messages.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        // A non-zero exit fails the test and shows the tool's output.
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
