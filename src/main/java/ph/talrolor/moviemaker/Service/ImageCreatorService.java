/*
 * Each start takes a new run number and spawns a worker thread that runs createFrames, then stops
 * the service for that start id. createFrames fits each photo with fitSlide and picks its
 * transition with transitionFor. It draws the transition frames into one reused bitmap with
 * drawTransition and writes the still frames from a single JPEG encoding per slide. Runs share
 * currentRun, isFinished and the framePaths list, which is added to only under its own lock.
 * isCancelled is polled before each slide, before each frame and inside that lock, so a superseded
 * run stops within one frame.
 */
package ph.talrolor.moviemaker.Service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import ph.talrolor.moviemaker.ExApplication;
import ph.talrolor.moviemaker.theme.ThemeType;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.ImageUtils;
import ph.talrolor.moviemaker.utils.StorageHelper;
import quanomex.h.ImageItem;

/**
 * Renders the frames of the slideshow for the theme in the extra "selected_theme": 30 square
 * JPEGs per slide of AdManager.slides, in order, into the theme's folder under
 * StorageHelper.tempDir. Each frame's path is appended to ExApplication.framePaths as soon as
 * it is written, so the preview can play the frames while they arrive. The first TRANSITION_FRAMES
 * frames of a slide move from the previous slide to this one with the theme's transition; the
 * rest show the slide alone. A newer start, a change of ExApplication's theme (both on a theme
 * change) or ExApplication.isCancelled (cancel) stops a run under way.
 */
public class ImageCreatorService extends Service {

    private static final String TAG = "ImageCreatorService";
    /**
     * Every slide yields this many files, so slide i's frames are numbered i×30 to i×30+29; slide
     * 2 starts at img_00060.
     */
    private static final int FRAMES_PER_SLIDE = 30;
    /**
     * Only slides after the first get transition frames; of their 30 files, 12 are transitions and
     * 18 are stills.
     */
    private static final int TRANSITION_FRAMES = 12;

    /**
     * Set false by each start and true only by a run that ends uncancelled; a failed or cancelled
     * run leaves it false.
     */
    public static boolean isFinished = false;

    /** Bumped by every start; a run whose number is no longer current stops. */
    private static volatile int currentRun = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        ThemeType theme = ThemeType.Mix;
        if (intent != null && intent.getStringExtra("selected_theme") != null) {
            // The extra must be the exact name of a ThemeType constant, since valueOf throws
            // IllegalArgumentException otherwise; a missing intent or extra falls back to Mix.
            theme = ThemeType.valueOf(intent.getStringExtra("selected_theme"));
        }
        final ThemeType selectedTheme = theme;
        // The number this thread captures is compared with currentRun at each check, so the
        // previous run's thread sees a mismatch and returns.
        final int run = ++currentRun;
        isFinished = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    createFrames(selectedTheme, run);
                } finally {
                    // stopSelf with the start id stops the service only if no later start has
                    // arrived, so a superseded run that ends does not stop the newer one.
                    stopSelf(startId);
                }
            }
        }.start();
        return START_NOT_STICKY;
    }

    private static boolean isCancelled(int run, ThemeType theme) {
        return run != currentRun || ExApplication.isCancelled || theme != ExApplication.getInstance().theme;
    }

    private void createFrames(ThemeType theme, int run) {
        ExApplication app = ExApplication.getInstance();
        // libx264 with yuv420p needs an even size
        int side = ExApplication.screenWidth - ExApplication.screenWidth % 2;
        File dir = new File(StorageHelper.tempDir, theme.toString());
        dir.mkdirs();
        // A copy, so slides added to or removed from AdManager.slides during the run don't change
        // this loop's count or order.
        ArrayList<ImageItem> slides = new ArrayList<>(AdManager.slides);

        // One bitmap serves every transition frame; each frame is cleared, drawn over and written
        // before the next, so no frame keeps pixels of an earlier one.
        Bitmap frame = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Null for the first slide, so all its 30 frames are stills; afterwards it holds the last
        // fitted slide until that slide has served as this slide's transition source.
        Bitmap previous = null;
        int frameIndex = 0;
        try {
            for (int i = 0; i < slides.size(); i++) {
                if (isCancelled(run, theme)) {
                    return;
                }
                Bitmap current = fitSlide(slides.get(i).path, side);
                ThemeType transition = transitionFor(theme, i);
                // Encoded at most once per slide, on the first still frame, and then written
                // unchanged to each remaining still file.
                byte[] stillJpeg = null;
                for (int f = 0; f < FRAMES_PER_SLIDE; f++) {
                    if (isCancelled(run, theme)) {
                        return;
                    }
                    File out = new File(dir, String.format(Locale.US, "img_%05d.jpg", frameIndex++));
                    if (previous != null && f < TRANSITION_FRAMES) {
                        // Runs from 1/13 to 12/13, about 0.077 to 0.923, so every transition frame
                        // shows both slides and the still frames supply the end state.
                        float progress = (f + 1) / (float) (TRANSITION_FRAMES + 1);
                        drawTransition(canvas, paint, transition, previous, current, progress, side);
                        writeJpeg(frame, out);
                    } else {
                        if (stillJpeg == null) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            current.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                            stillJpeg = bytes.toByteArray();
                        }
                        writeBytes(stillJpeg, out);
                    }
                    // Re-checking inside the lock means a path is listed only if the run was still
                    // current at that moment.
                    synchronized (app.framePaths) {
                        if (isCancelled(run, theme)) {
                            return;
                        }
                        app.framePaths.add(out.getAbsolutePath());
                    }
                }
                if (previous != null) {
                    // The old slide is freed only after all of this slide's transition frames have
                    // used it.
                    previous.recycle();
                }
                previous = current;
            }
            if (!isCancelled(run, theme)) {
                // Only a run that rendered every slide without being cancelled marks the frames
                // finished; an empty slide list finishes at once with no frames.
                isFinished = true;
            }
        } catch (IOException e) {
            // A write failure ends the run where it stands; paths already added stay in framePaths
            // and isFinished stays false.
            Log.e(TAG, "frame not written", e);
        }
    }

    /** The photo fitted into a side×side square over a blurred, centre-cropped copy of itself. */
    private static Bitmap fitSlide(String path, int side) {
        Bitmap photo = ImageUtils.loadBitmapFromPath(path);
        // A photo that fails to load becomes a black square, so the slide still gets its full
        // frame count and the later numbering holds.
        if (photo == null) {
            Bitmap black = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            black.eraseColor(Color.BLACK);
            return black;
        }
        Bitmap background = ImageUtils.centerCrop(photo, side, side);
        // If centerCrop handed back the photo itself, a mutable copy is taken so background and
        // photo are distinct bitmaps for the fit and for the recycling below.
        if (background == photo) {
            background = photo.copy(Bitmap.Config.ARGB_8888, true);
        }
        Bitmap fitted = ImageUtils.fitWithBlurredBackground(photo, background, side, side);
        // The fitted result may be the background itself, which must then stay alive to be
        // returned.
        if (background != fitted) {
            background.recycle();
        }
        photo.recycle();
        return fitted;
    }

    /** The transition into slide index; Mix takes the other themes in turn. */
    private static ThemeType transitionFor(ThemeType theme, int index) {
        if (theme != ThemeType.Mix) {
            return theme;
        }
        ArrayList<ThemeType> others = new ArrayList<>();
        for (ThemeType type : ThemeType.values()) {
            if (type != ThemeType.Mix) {
                others.add(type);
            }
        }
        // Index 0 and 1 map to the same theme, but slide 0 has no transition, so slide 1 uses the
        // first non-Mix theme, slide 2 the second, wrapping by the modulo; index 3 takes
        // others.get(2 % others.size()).
        return others.get(Math.max(index - 1, 0) % others.size());
    }

    /** progress runs from 0 (only from shows) to 1 (only to shows). */
    private static void drawTransition(Canvas canvas, Paint paint, ThemeType transition,
                                       Bitmap from, Bitmap to, float progress, int side) {
        float half = side / 2.0f;
        // Clearing to black leaves black wherever neither slide is drawn, such as around the
        // shrunken new slide in Zoom.
        canvas.drawColor(Color.BLACK);
        switch (transition) {
            case Slide:
                // Both slides move left together; with side 1080 and progress 0.5 the old one sits
                // at x = -540 and the new one at x = 540.
                canvas.drawBitmap(from, -progress * side, 0, paint);
                canvas.drawBitmap(to, side - progress * side, 0, paint);
                break;
            case Fade:
                canvas.drawBitmap(from, 0, 0, paint);
                // At progress 0.5 the alpha is 128; it is set back to 255 because the same paint
                // draws every later frame.
                paint.setAlpha(Math.round(255 * progress));
                canvas.drawBitmap(to, 0, 0, paint);
                paint.setAlpha(255);
                break;
            case Zoom:
                canvas.drawBitmap(from, 0, 0, paint);
                canvas.save();
                canvas.scale(progress, progress, half, half);
                canvas.drawBitmap(to, 0, 0, paint);
                canvas.restore();
                break;
            case Wipe:
                canvas.drawBitmap(from, 0, 0, paint);
                canvas.save();
                // The new slide is revealed left to right; at progress 0.25 and side 1080 the
                // first 270 pixels show it.
                canvas.clipRect(0, 0, progress * side, side);
                canvas.drawBitmap(to, 0, 0, paint);
                canvas.restore();
                break;
            case Circle:
                canvas.drawBitmap(from, 0, 0, paint);
                Path circle = new Path();
                // the radius reaches the corners (half × √2) at the end
                circle.addCircle(half, half, progress * half * 1.4143f, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(circle);
                canvas.drawBitmap(to, 0, 0, paint);
                canvas.restore();
                break;
            case Drop:
            default:
                canvas.drawBitmap(from, 0, 0, paint);
                // The new slide falls from above: at progress 0.25 and side 1080 its top is at y =
                // -810. Any theme without its own case also lands here.
                canvas.drawBitmap(to, 0, progress * side - side, paint);
                break;
        }
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void writeBytes(byte[] bytes, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
