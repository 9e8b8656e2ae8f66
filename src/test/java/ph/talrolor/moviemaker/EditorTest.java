/*
 * Drives the image editor end to end under Robolectric. Each test seeds two 400x300 photos as
 * slides in AdManager's static lists, opens the editor on the second slide through
 * ArrangeImageScreen's edit icon, and polls until the editor has its bitmap and filter list.
 * Helpers dispatch raw touch events, lay views out at fixed sizes, and read back the photo's
 * colour matrix and on-screen rectangle, which the tests compare with values derived from the
 * screen width w. The helpers share ctx, w and e, and e is set only once openEditor or waitFor has
 * run.
 */
package ph.talrolor.moviemaker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.TypedArray;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import quanomex.h.ImageItem;
import ph.talrolor.moviemaker.customview.StickerView;
import ph.talrolor.moviemaker.model.DrawPath;
import ph.talrolor.moviemaker.model.SelectedImage;
import ph.talrolor.moviemaker.utils.AdManager;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Editing a slide's photo in ImageEditingActivity, opened from ArrangeImageScreen's edit icon. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private Context ctx;
    /**
     * Screen width in pixels as AdManager reports it; the editor's square frame and every expected
     * photo rectangle are sized from it.
     */
    private int w;
    /**
     * The editor under test, set by waitFor; click, vis, art, matrix and shown all read it, so
     * they must not run before openEditor or waitFor.
     */
    private ImageEditingActivity e;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        ctx = RuntimeEnvironment.getApplication();
        w = AdManager.getScreenWidth(ctx);
        // Sets the GL ES version in the device configuration of the shadowed ActivityManager
        // before any activity is built, so code that queries getDeviceConfigurationInfo sees this
        // value rather than the default.
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        // Two landscape slides; openEditor edits the one at index 1, and the tall-photo test adds
        // a third at index 2.
        addSlide("p0.jpg", 400, 300);
        addSlide("p1.jpg", 400, 300);
    }

    /**
     * Writes a photo file through TestSupport and registers it in both AdManager lists under one
     * id taken from the list size, so with two slides already present tall.jpg gets id 3 at index
     * 2.
     */
    private void addSlide(String name, int width, int height) throws Exception {
        File dir = new File(ctx.getFilesDir(), "photos");
        TestSupport.addPhoto(ctx, dir, name, width, height);
        String path = new File(dir, name).getAbsolutePath();
        int id = AdManager.slides.size() + 1;
        AdManager.slides.add(new ImageItem(name, path, id, id));
        AdManager.imageItems.add(new SelectedImage(id, path));
    }

    /** Taps the edit icon of the second slide in ArrangeImageScreen; waits for the photo and the filter list. */
    private void openEditor() throws Exception {
        ArrangeImageScreen arrange = Robolectric.buildActivity(ArrangeImageScreen.class).setup().get();
        RecyclerView list = arrange.findViewById(R.id.dynamic_rview);
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // this findViewHolderForAdapterPosition(1) returns null and the next line throws.
        layout(list, 1080, 1920);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgedit).performClick();
        // TestSupport.next builds the activity the click started; the cast fails if anything other
        // than the editor was launched.
        waitFor((ImageEditingActivity) TestSupport.next(arrange));
    }

    private void waitFor(ImageEditingActivity editor) throws InterruptedException {
        e = editor;
        // The photo and filters load asynchronously, so the test polls until both the filter
        // adapter and the decoded bitmap exist.
        waitUntil(() -> e.filterAdapter != null && e.photoBitmap != null);
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms between checks, so it gives
     * up after about five seconds without failing; callers assert on the state afterwards. The
     * final idle runs work posted once the condition became true.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            TestSupport.idle();
            Thread.sleep(10);
        }
        TestSupport.idle();
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void touch(View view, int action, float x, float y) {
        // Builds a single-pointer event with zero down and event times, in the view's own
        // coordinates; dispatchTouchEvent delivers it synchronously.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * One stroke from (x, x) to (x+40, x+30) as down, move and up, so while drawing is active each
     * call adds exactly one path.
     */
    private void stroke(float x) {
        touch(e.drawView, ACTION_DOWN, x, x);
        touch(e.drawView, ACTION_MOVE, x + 40, x + 30);
        touch(e.drawView, ACTION_UP, x + 40, x + 30);
    }

    /**
     * Idles after the click so any work the handler posts has run before the test asserts.
     */
    private void click(int id) {
        e.findViewById(id).performClick();
        TestSupport.idle();
    }

    private int vis(int id) {
        return e.findViewById(id).getVisibility();
    }

    /**
     * Returns the drawable resource the background was created from, which tells the active and
     * inactive button images apart.
     */
    private int art(int id) {
        return shadowOf(e.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The photo's colour filter. */
    private float[] matrix() {
        ColorMatrix cm = new ColorMatrix();
        ((ColorMatrixColorFilter) e.photoView.getColorFilter()).getColorMatrix(cm);
        // ColorMatrix uses a 4x5 row-major layout, so index 4 is the red row's additive term and
        // indices 0, 6 and 12 are the red, green and blue scales.
        return cm.getArray();
    }

    /** The brightness offset of the photo's colour filter. */
    private float offset() {
        return matrix()[4];
    }

    private RectF shown() {
        // Maps the bitmap's full bounds through the view's image matrix, giving where the photo
        // lands in view pixels.
        RectF rect = new RectF(0, 0, e.photoBitmap.getWidth(), e.photoBitmap.getHeight());
        e.photoView.getImageMatrix().mapRect(rect);
        return rect;
    }

    @Test
    public void openShowsPhotoInSquareFrame() throws Exception {
        openEditor();
        // shown, then removed when the photo came (Robolectric's removeDialog forgets it without dismissing)
        assertTrue(ShadowDialog.getShownDialogs().contains(e.loadingDialog));
        assertNull(shadowOf(e).getDialogById(0));
        // The frame around the photo is square, w by w.
        ViewGroup.LayoutParams frame = e.findViewById(R.id.llimgEdit).getLayoutParams();
        assertEquals(w, frame.width);
        assertEquals(w, frame.height);
        assertSame(e.photoBitmap, ((BitmapDrawable) e.photoView.getDrawable()).getBitmap());
        // A 400x300 photo fitted to width scales by w/400 and is 0.75w tall, so it is centred with
        // top margin (w − 0.75w)/2 = 0.125w.
        assertEquals(new RectF(0, w * 0.125f, w, w * 0.875f), shown());
    }

    @Test
    public void tallPhotoFitsTheFrameHeight() throws Exception {
        addSlide("tall.jpg", 300, 400);
        // Sets editPosition directly to open the third slide without going through
        // ArrangeImageScreen.
        AdManager.editPosition = 2;
        waitFor(Robolectric.buildActivity(ImageEditingActivity.class).setup().get());
        // A 300x400 photo fits by height instead: it is 0.75w wide, leaving a 0.125w margin on the
        // left and right.
        assertEquals(new RectF(w * 0.125f, 0, w * 0.875f, w), shown());
    }

    @Test
    public void adjustSwitchesSliderAndKeepsOrDropsValues() throws Exception {
        openEditor();
        click(R.id.btnAdjustment);
        assertEquals(View.VISIBLE, vis(R.id.llAdjustment));
        TextView label = e.findViewById(R.id.txtAdjustment);
        SeekBar slider = e.findViewById(R.id.sldAdjustment);
        click(R.id.btnSaturation);
        assertEquals("Saturation", label.getText().toString());
        // The saturation slider spans 0 to 512 and starts at the midpoint, 256.
        assertEquals(512, slider.getMax());
        assertEquals(256, slider.getProgress());
        assertEquals(R.drawable.moon_active, art(R.id.btnSaturation));
        click(R.id.btnBrightness);
        assertEquals("Brightness", label.getText().toString());
        // Choosing another adjustment swaps the button art, and the previous one returns to its
        // inactive image.
        assertEquals(R.drawable.moon_inactive, art(R.id.btnSaturation));
        assertEquals(R.drawable.sunny_active, art(R.id.btnBrightness));
        // Calls the listener directly with fromUser true; for brightness, progress 50 appears as
        // an offset of 50 in the matrix.
        e.onProgressChanged(slider, 50, true);
        assertEquals(50f, offset(), 0);
        // Save hides the panel and keeps the brightness applied.
        click(R.id.btnSaveEdit);
        assertEquals(View.GONE, vis(R.id.llAdjustment));
        assertEquals(50f, offset(), 0);
        click(R.id.btnAdjustment);
        click(R.id.btnBrightness);
        // On reopening, the brightness slider shows the saved 50, not its starting position.
        assertEquals(50, slider.getProgress());
        // The unsaved 80 is dropped by Close, and the filter returns to the saved 50.
        e.onProgressChanged(slider, 80, true);
        click(R.id.btnCloseEdit);
        assertEquals(50f, offset(), 0);
        // a later change keeps the kept brightness, not the dropped one
        click(R.id.btnAdjustment);
        click(R.id.btnSaturation);
        e.onProgressChanged(slider, 256, true);
        assertEquals(50f, offset(), 0);
        // reopened, the slider is the last chosen one's
        click(R.id.btnSaveEdit);
        click(R.id.btnAdjustment);
        assertEquals(512, slider.getMax());
        assertEquals(256, slider.getProgress());
        // contrast scales the three colours alike
        click(R.id.btnContrast);
        e.onProgressChanged(slider, 40, true);
        float[] m = matrix();
        // Equal values at indices 0, 6 and 12 mean the same scale was applied to red, green and
        // blue.
        assertEquals(m[0], m[6], 0);
        assertEquals(m[0], m[12], 0);
    }

    @Test
    public void drawPaintsWithChosenColourAndEraserAndKeepsOrDrops() throws Exception {
        openEditor();
        click(R.id.btnDraw);
        // Opens the draw panel, then the colour picker dialog.
        click(R.id.lldrawcolorbtn);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker wheel is the first child of the dialog's custom view container.
        ColorPickerView wheel = (ColorPickerView) ((ViewGroup) picker.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // The wheel is laid out at 240x120 so that the release at (85, 45) lands on the colour the
        // assertion below expects, GREEN.
        layout(wheel, 240, 120);
        touch(wheel, ACTION_UP, 85, 45);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The chosen colour tints the picker button using SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP), e.colorPickerButton.getColorFilter());
        // Stroke width is set through the listener; each DrawPath records the pen and eraser
        // widths in force when it was drawn.
        e.onProgressChanged(e.findViewById(R.id.sldStrock), 35, true);
        stroke(10);
        // Eraser strokes are stored with a transparent colour and the eraser width, here 60.
        click(R.id.btnErase);
        e.onProgressChanged(e.findViewById(R.id.sldErase), 60, true);
        stroke(20);
        // btnColor switches back to the pen, which keeps the green chosen earlier.
        click(R.id.btnColor);
        stroke(30);
        ArrayList<DrawPath> strokes = e.drawView.getPathArr();
        assertEquals(3, strokes.size());
        assertEquals(Color.GREEN, strokes.get(0).color);
        assertEquals(35, strokes.get(0).colorStroke);
        assertEquals(Color.TRANSPARENT, strokes.get(1).color);
        assertEquals(60, strokes.get(1).eraserStroke);
        assertEquals(Color.GREEN, strokes.get(2).color);
        click(R.id.btnSaveEdit);
        // Save copies the three strokes into the editor's paths list.
        assertEquals(3, e.paths.size());
        stroke(40); // not drawing: ignored
        click(R.id.btnDraw);
        // The stroke at 50 is drawn, then Close drops it, leaving only the three saved strokes and
        // hiding the panel.
        stroke(50);
        click(R.id.btnCloseEdit);
        assertEquals(View.GONE, vis(R.id.drawPanel));
        assertEquals(3, e.drawView.getPathArr().size());
    }

    @Test
    public void filtersListThirteenAndTapAppliesThatFilter() throws Exception {
        openEditor();
        click(R.id.btnaddfilter);
        assertEquals(View.VISIBLE, vis(R.id.llFilter));
        RecyclerView list = e.findViewById(R.id.rcFilter);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Thirteen filters, each of which must bind a thumbnail bitmap.
        assertEquals(13, adapter.getItemCount());
        for (int i = 0; i < 13; i++) {
            // createViewHolder and bindViewHolder are called directly so every row is bound, not
            // only the rows that fit in the 300-pixel-high layout below.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            assertNotNull(((BitmapDrawable) ((ImageView) holder.itemView.findViewById(R.id.filter_row_thumb)).getDrawable()).getBitmap());
        }
        // The layout is needed before findViewHolderForAdapterPosition can return row 2.
        layout(list, 1080, 300);
        try {
            list.findViewHolderForAdapterPosition(2).itemView.performClick();
        } catch (LinkageError noEgl) {
            // GPUImage can't render without EGL; the filter is set before it renders
        }
        // Reads the GPUImage instance's filter field by reflection to confirm that row 2's filter
        // was handed over.
        assertSame(e.filters.get(2), ReflectionHelpers.getField(e.gpuImage, "filter"));
    }

    @Test
    public void textAddsStickerThatCanBeMovedAndDeleted() throws Exception {
        openEditor();
        click(R.id.btnAddText);
        // Reads the editor's own dialog field directly rather than looking up the latest dialog.
        Dialog dialog = e.textDialog;
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        // Lays out the dialog's decor view so the font list creates its child rows and getChildAt
        // works.
        layout(root, 320, 470);
        RecyclerView fonts = dialog.findViewById(R.id.rcfont);
        assertEquals(4, fonts.getAdapter().getItemCount());
        assertEquals("arvo", ((TextView) fonts.getChildAt(0)).getText().toString());
        fonts.getChildAt(2).performClick();
        EditText text = dialog.findViewById(R.id.txtSticker);
        // ShadowLegacyTypeface records the asset path the typeface was created from, which here is
        // the third font.
        assertEquals("font/gigi.ttf", ((ShadowLegacyTypeface) Shadow.extract(text.getTypeface())).getFontDescription().getFamilyName());
        dialog.findViewById(R.id.btnChangeTextColor).performClick();
        // The colour button hides the font list and shows the colour bar, so the root is laid out
        // again before the bar's width is read.
        assertEquals(View.GONE, fonts.getVisibility());
        layout(root, 320, 470);
        View bar = dialog.findViewById(R.id.colorText);
        // A touch at the bar's right edge picks the last entry of R.array.colors.
        touch(bar, ACTION_DOWN, bar.getWidth(), 5);
        TypedArray seeds = ctx.getResources().obtainTypedArray(R.array.colors);
        assertEquals(seeds.getColor(seeds.length() - 1, 0), text.getCurrentTextColor());

        ViewGroup frame = e.findViewById(R.id.llimgEdit);
        // Saving with empty text adds no sticker to the frame.
        int children = frame.getChildCount();
        dialog.findViewById(R.id.btnSaveText).performClick();
        assertEquals(children, frame.getChildCount());
        click(R.id.btnAddText);
        text.setText("Hello");
        dialog.findViewById(R.id.btnSaveText).performClick();
        // The sticker is appended as the last child of the frame, and its bitmap has the measured
        // size of the edit text.
        assertEquals(children + 1, frame.getChildCount());
        StickerView sticker = (StickerView) frame.getChildAt(children);
        int bw = e.sourceBitmap.getWidth(), bh = e.sourceBitmap.getHeight();
        assertEquals(text.getMeasuredWidth(), bw);
        assertEquals(text.getMeasuredHeight(), bh);

        // the photo's touch leaves the sticker unselected: its corner selects and drags, not deletes
        layout(sticker, w, w);
        // The sticker bitmap is centred in the w-by-w frame, so its top-left corner is at ((w −
        // bw)/2, (w − bh)/2).
        float left = (w - bw) / 2f, top = (w - bh) / 2f;
        touch(e.photoView, ACTION_DOWN, 1, 1);
        touch(e.photoView, ACTION_UP, 1, 1);
        // A drag from that corner selects the sticker and moves it by (10, 20) while it stays
        // attached to the frame.
        touch(sticker, ACTION_DOWN, left, top);
        touch(sticker, ACTION_MOVE, left + 10, top + 20);
        touch(sticker, ACTION_UP, left + 10, top + 20);
        assertSame(sticker, e.selectedSticker);
        assertSame(frame, sticker.getParent());
        touch(sticker, ACTION_DOWN, left + 10, top + 20); // the delete handle moved with it
        // The touch on the moved corner removes the sticker from the frame.
        assertNull(sticker.getParent());
    }

    @Test
    public void gridShowsWhileThePhotoIsDragged() throws Exception {
        openEditor();
        RectF before = shown();
        // The grid overlay appears as soon as the finger goes down.
        touch(e.photoView, ACTION_DOWN, 100, 100);
        assertEquals(View.VISIBLE, vis(R.id.grid_line_view));
        touch(e.photoView, ACTION_MOVE, 130, 110);
        // A 30-pixel horizontal drag shifts the photo's left edge by 30, within a tolerance of
        // 0.01.
        assertEquals(before.left + 30, shown().left, 0.01);
        touch(e.photoView, ACTION_UP, 130, 110);
        // On release the grid is hidden; assertNotEquals accepts either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, vis(R.id.grid_line_view));
    }

    @Test
    public void saveWritesSquareJpegOverTheSlide() throws Exception {
        openEditor();
        // Lays the whole window out at screen size so the frame has real dimensions before saving.
        layout(e.getWindow().getDecorView(), w, AdManager.getScreenHeight(ctx));
        click(R.id.btnSave);
        // Saving runs asynchronously, so the test polls until the editor finishes itself.
        waitUntil(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The file at slide 1's path is overwritten; its first two bytes, read unsigned and joined
        // big-endian, must equal the JPEG start-of-image marker.
        String path = AdManager.slides.get(1).path;
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved image matches the square frame, w by w.
        assertEquals(w, saved.getWidth());
        assertEquals(w, saved.getHeight());
    }

    @Test
    public void backClosesOpenPartsThenCancels() throws Exception {
        openEditor();
        click(R.id.btnAddText);
        // The first back only closes the open text dialog.
        e.onBackPressed();
        assertFalse(e.textDialog.isShowing());
        click(R.id.btnaddfilter);
        // With the filter panel open, back closes the panel and the editor keeps running.
        e.onBackPressed();
        assertFalse(e.isFinishing());
        e.onBackPressed();
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
        // A fresh editor is opened to check the toolbar back button on its own; openEditor
        // replaces e.
        openEditor();
        click(R.id.btnBack);
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
    }
}
