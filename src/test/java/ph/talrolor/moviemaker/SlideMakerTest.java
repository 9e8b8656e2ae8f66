/*
 * Robolectric tests of SlideMakerActivity, reached as a user would: open puts two photos, one
 * landscape and one portrait, into AdManager and presses Next on ArrangeImageScreen. The tests
 * then run ImageCreatorService directly from the intent the screen started. They step the main
 * looper's clock to play the preview, click through the theme, frame and timer panels, and check
 * the back and save flows. ExApplication's framePaths list is shared by the screen, the service
 * and the tests, and frames are written off the test thread, so waitFor mixes looper steps with
 * real sleeps.
 */
package ph.talrolor.moviemaker;

import android.app.*;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.Callable;

import ph.talrolor.moviemaker.Service.ImageCreatorService;
import ph.talrolor.moviemaker.model.SelectedImage;
import ph.talrolor.moviemaker.theme.ThemeType;
import ph.talrolor.moviemaker.utils.*;
import quanomex.h.ImageItem;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideMakerTest {

    private Application app;
    /**
     * Set by open, which every test calls first.
     */
    private SlideMakerActivity activity;

    @Before
    public void setUp() {
        // Clears static hand-over state so slides from an earlier test are not added to this
        // one's.
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        new StorageHelper(app);
    }

    /** Two photos picked (a landscape one first), then ArrangeImageScreen's Next. */
    private void open() throws Exception {
        File dir = new File(app.getFilesDir(), "DCIM");
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            boolean first = name.equals("a.jpg");
            // a.jpg is 400x300 and b.jpg is 300x400, so the preview test can tell the first slide
            // by its shape.
            long id = ContentUris.parseId(TestSupport.addPhoto(app, dir, name, first ? 400 : 300, first ? 300 : 400));
            String path = new File(dir, name).getAbsolutePath();
            AdManager.slides.add(new ImageItem(name, path, 0, id));
            AdManager.imageItems.add(new SelectedImage(id, path));
        }
        Activity arrange = Robolectric.buildActivity(ArrangeImageScreen.class).setup().get();
        arrange.findViewById(R.id.btnNext).performClick();
        activity = (SlideMakerActivity) TestSupport.next(arrange);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds of 10 ms looper time plus a 10 ms sleep, about 10 s of real time;
        // the final assert fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(10, MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Steps the main looper's clock n times by ms. */
    private static void ticks(int n, long ms) {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper(ms, MILLISECONDS);
        }
    }

    private static void runService(Intent intent) {
        // Each call builds a fresh service instance and runs one start command with start id 1.
        Robolectric.buildService(ImageCreatorService.class, intent).create().startCommand(0, 1);
    }

    private Intent serviceStarted() {
        // Takes the next started-service intent off the queue, so each call sees a later start.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service the screen started, to the end. */
    private void render() throws Exception {
        runService(serviceStarted());
        waitFor(() -> ImageCreatorService.isFinished);
    }

    private ArrayList<String> paths() {
        return ExApplication.getInstance().framePaths;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int seek() {
        return ((SeekBar) view(R.id.seekBarplayer)).getProgress();
    }

    private int art(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private static File themeDir(String theme) {
        // Frames are written into a folder under tempDir that carries the theme's name.
        return new File(StorageHelper.tempDir, theme);
    }

    @Test
    public void framesAreRenderedForTheCurrentThemeAndOvertakenRunsStop() throws Exception {
        open();
        Intent intent = serviceStarted();
        assertEquals(ImageCreatorService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Mix", intent.getStringExtra("selected_theme"));
        runService(intent);
        waitFor(() -> ImageCreatorService.isFinished);
        assertEquals(60, paths().size());
        for (int i = 0; i < 60; i++) {
            // Frame names count up from img_00000.jpg with five-digit zero padding.
            assertEquals(new File(themeDir("Mix"), String.format("img_%05d.jpg", i)).getAbsolutePath(), paths().get(i));
        }
        // Frames are square, with the side of the preview's content frame.
        int side = ((View) view(R.id.contentFrame)).getLayoutParams().width;
        Bitmap frame = BitmapFactory.decodeFile(paths().get(59));
        assertEquals(side + "x" + side, frame.getWidth() + "x" + frame.getHeight());

        // holding the list keeps a run from adding frames until a newer start, a theme change or a cancel
        ExApplication application = ExApplication.getInstance();
        // Clearing the list first means every path counted afterwards comes from the runs below.
        paths().clear();
        // With the lock held, the Fade run is overtaken by the Zoom start before it can add
        // anything, so all 60 paths after release are Zoom frames.
        synchronized (paths()) {
            application.theme = ThemeType.Fade;
            runService(new Intent(intent).putExtra("selected_theme", "Fade"));
            application.theme = ThemeType.Zoom;
            runService(new Intent(intent).putExtra("selected_theme", "Zoom"));
        }
        waitFor(() -> ImageCreatorService.isFinished);
        assertEquals(60, paths().size());
        for (String path : paths()) {
            assertTrue(path, path.startsWith(themeDir("Zoom").getPath()));
        }
        // ThemeAdapter sets the new theme and restartPreview clears the list before the new start runs
        synchronized (paths()) {
            // This run asks for Zoom, but the application theme is Circle by the time the run can
            // add frames, so it adds none and never sets isFinished.
            runService(new Intent(intent).putExtra("selected_theme", "Zoom"));
            application.theme = ThemeType.Circle;
            paths().clear();
        }
        // A real pause gives the service's worker time to act on the change before the checks run.
        Thread.sleep(300);
        assertFalse(ImageCreatorService.isFinished);
        assertTrue(paths().isEmpty());
        // Wipe is made current before the start, so only isCancelled, set while the lock is held,
        // can stop this run.
        application.theme = ThemeType.Wipe;
        synchronized (paths()) {
            runService(new Intent(intent).putExtra("selected_theme", "Wipe"));
            ExApplication.isCancelled = true;
        }
        Thread.sleep(300);
        assertFalse(ImageCreatorService.isFinished);
        assertTrue(paths().isEmpty());
    }

    @Test
    public void previewShowsFirstSlidePlaysFramesAndStopRewinds() throws Exception {
        open();
        ImageView preview = view(R.id.previewImageView);
        // The first slide is shown as a photo bitmap before any frame is rendered; wider than tall
        // means it is a.jpg.
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
        Bitmap first = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertTrue(first.getWidth() > first.getHeight());
        // Two slides at the 2 s per slide the screen starts with give 4 s.
        assertEquals("Movie Length : 4 Sec.", text(R.id.txtMovieLength));
        render();

        // the preview's own clock only: redraws don't move time on
        ShadowChoreographer.setPaused(true);
        view(R.id.btnPlay).performClick();
        assertEquals(View.VISIBLE, view(R.id.mainplayerlayout).getVisibility());
        // 60 frames over 4 s is 15 per second, so each 67 ms tick shows one frame: 45 ticks reach
        // frame 45, which is 00:03.
        ticks(45, 67);
        assertEquals(45, seek());
        assertEquals("00:03", text(R.id.tvLeftSeek));
        assertEquals("00:04", text(R.id.tvRightSeek));
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Playback shows the square rendered frames, not the landscape photo.
        assertEquals(shown.getWidth(), shown.getHeight());

        // the tick already queued shows the first frame again, then the timer ends
        view(R.id.btnstop).performClick();
        assertEquals(View.VISIBLE, view(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, view(R.id.mainplayerlayout).getVisibility());
        // Fifteen further ticks show that the timer has stopped: the bar stays where the last
        // queued tick left it.
        ticks(15, 67);
        assertEquals(1, seek());
        view(R.id.btnPlay).performClick();
        // Playing again starts from the beginning: 16 ticks reach frame 16, which at 15 per second
        // is 00:01.
        ticks(16, 67);
        assertEquals(16, seek());
        assertEquals("00:01", text(R.id.tvLeftSeek));
        // the end of the movie stops the preview
        ticks(50, 67);
        // Fifty more ticks pass frame 60, so the bar returns to 0 and Play shows again.
        assertEquals(0, seek());
        assertEquals(View.VISIBLE, view(R.id.btnPlay).getVisibility());
    }

    private RecyclerView panel(int button, int list) throws Exception {
        view(button).performClick();
        RecyclerView rv = view(list);
        // The panel's list binds its items on the looper, so the test waits until a cell exists.
        waitFor(() -> rv.getChildCount() > 0);
        return rv;
    }

    private static View cell(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound view, so
        // callers ask only for laid-out cells.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int colour(RecyclerView rv, int position) {
        // A cell's highlight is read from its plain colour background.
        return ((ColorDrawable) cell(rv, position).getBackground()).getColor();
    }

    /**
     * The w640dp width gives the theme list room to lay out its cells, and the loop below reads a
     * cell for every theme.
     */
    @Test
    @Config(qualifiers = "w640dp")
    public void choosingAThemeDeletesOldFramesAndRestartsServiceAndPreview() throws Exception {
        open();
        render();
        RecyclerView rv = panel(R.id.lbtnTheme, R.id.rctheme);
        ThemeType[] themes = ThemeType.values();
        assertEquals(themes.length, rv.getAdapter().getItemCount());
        for (int i = 0; i < themes.length; i++) {
            ImageView thumb = cell(rv, i).findViewById(R.id.mcThummb);
            waitFor(() -> thumb.getDrawable() != null);   // assets/theme/<name>.png
            // The chosen theme's cell is green and every other cell grey; Mix is the theme chosen
            // at the start.
            assertEquals(themes[i] == ThemeType.Mix ? 0xff159453 : 0xff6b6363, colour(rv, i));
        }

        // Cells follow ThemeType's order, so a theme's ordinal is its position.
        cell(rv, ThemeType.Fade.ordinal()).performClick();
        // The click deletes the old theme's frame folder, starts the service for Fade and clears
        // the frame list; the wait lets the deletion finish.
        waitFor(() -> !themeDir("Mix").exists());
        assertEquals("Fade", serviceStarted().getStringExtra("selected_theme"));
        assertEquals("Fade", ExApplication.getInstance().getCurrentTheme());
        assertTrue(paths().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.mainplayerlayout).getVisibility());
        // Running queued looper work lets the adapter rebind, so the highlight moves to Fade.
        TestSupport.idle();
        assertEquals(0xff159453, colour(rv, ThemeType.Fade.ordinal()));
        assertEquals(0xff6b6363, colour(rv, ThemeType.Mix.ordinal()));
    }

    @Test
    public void choosingAFrameOverlaysItAndWritesFramesPng() throws Exception {
        open();
        RecyclerView rv = panel(R.id.lbtnFrame, R.id.rcFrame);
        // The list has one cell per file in the frame asset folder.
        assertEquals(app.getAssets().list("frame").length, rv.getAdapter().getItemCount());
        ImageView overlay = view(R.id.idframe);
        File png = new File(StorageHelper.tempMusicDir, "frames.png");
        // Position 2 sets an overlay; position 0, clicked below, removes it.
        cell(rv, 2).performClick();
        waitFor(() -> png.exists() && overlay.getDrawable() != null);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        Bitmap written = BitmapFactory.decodeFile(png.getPath());
        // frames.png is a square as wide as the display, the same width as the bitmap shown over
        // the preview.
        assertEquals(width + "x" + width, written.getWidth() + "x" + written.getHeight());
        assertEquals(width, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getWidth());

        cell(rv, 0).performClick();
        TestSupport.idle();
        // Position 0 leaves a BitmapDrawable with no bitmap rather than no drawable.
        assertNull(((BitmapDrawable) overlay.getDrawable()).getBitmap());
    }

    @Test
    public void slideTimeUpdatesLabelsLengthTickAndHighlight() throws Exception {
        open();
        render();
        view(R.id.lbtnTimer).performClick();
        assertEquals(View.VISIBLE, view(R.id.timerLayout).getVisibility());
        // three sets 3 s per slide, so the two slides make a 6 s movie.
        view(R.id.three).performClick();
        assertEquals("Slide Change Duration : 3 Sec.", text(R.id.txtSlideDuration));
        assertEquals("Movie Length : 6 Sec.", text(R.id.txtMovieLength));
        // The chosen button shows its highlighted art and the others their plain art.
        assertEquals(R.drawable.threep, art(R.id.three));
        assertEquals(R.drawable.two, art(R.id.two));

        ShadowChoreographer.setPaused(true);
        view(R.id.btnPlay).performClick();
        // 60 frames over 6 s is 100 ms per frame, so 30 ticks of 100 ms reach frame 30, which is
        // 00:03.
        ticks(30, 100);
        assertEquals(30, seek());
        assertEquals("00:03", text(R.id.tvLeftSeek));
        assertEquals("00:06", text(R.id.tvRightSeek));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a button of the latest appcompat alert dialog, then runs the main-looper work the
     * click queued.
     */
    private static void click(int button) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void backClosesPanelThenPausesThenAsksToCancel() throws Exception {
        open();
        view(R.id.lbtnTheme).performClick();
        // Back first closes an open panel and does nothing else.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.thmeLayout).getVisibility());

        view(R.id.btnPlay).performClick();
        // Back during playback pauses it and shows no dialog.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.btnPlay).getVisibility());
        assertNull(dialog());

        // With no panel open and nothing playing, back asks whether to cancel; No keeps the screen
        // open.
        activity.onBackPressed();
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals("Do you want to cancel movie creation ?", message.getText().toString());
        click(Dialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        ExApplication.getInstance().theme = ThemeType.Zoom;   // as a theme choice leaves it
        ExApplication.getInstance().setCurrentTheme("Zoom");
        // Yes goes home, finishes the screen and resets the current theme to Mix, even after
        // another theme was chosen.
        activity.onBackPressed();
        click(Dialog.BUTTON_POSITIVE);
        assertEquals(HomeScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("Mix", ExApplication.getInstance().getCurrentTheme());
    }

    @Test
    public void saveAsksForANameOrTellsOfTooLittleStorage() throws Exception {
        open();
        File data = Environment.getDataDirectory();
        // 25600 free blocks are refused, and 25856 are accepted below, so the storage threshold
        // lies between them.
        ShadowStatFs.registerStats(data, 100000, 25600, 25600);
        view(R.id.btnSave).performClick();
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Insufficient Storage !", title.getText().toString());

        ShadowStatFs.registerStats(data, 100000, 25856, 25856);
        view(R.id.btnSave).performClick();
        Dialog input = dialog();
        EditText name = input.findViewById(R.id.edtInput);
        name.setText("my trip");
        // "my trip" is 7 characters, shown against the 30-character limit with two-digit zero
        // padding.
        assertEquals("07/30", ((TextView) input.findViewById(R.id.txtCharCount)).getText().toString());
        name.setText("");
        input.findViewById(R.id.btnOk).performClick();
        // An empty name turns the hint red and leaves the dialog open.
        assertEquals(0xffff0000, name.getCurrentHintTextColor());
        assertTrue(input.isShowing());

        name.setText("trip");
        input.findViewById(R.id.btnOk).performClick();
        // The movie path is the name plus .mp4 in baseDirPath, and it is the last ffmpeg argument.
        String out = AdManager.baseDirPath + "/trip.mp4";
        assertEquals(out, AdManager.videoPath);
        String[] args = AdManager.ffmpegArgs;
        assertEquals(out, args[args.length - 1]);
        // The input after -i is the frame list video.txt in tempDir.
        assertEquals(new File(StorageHelper.tempDir, "video.txt").getAbsolutePath(), args[Arrays.asList(args).indexOf("-i") + 1]);
        assertEquals(StoryCreateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
