/*
 * Robolectric tests of the path from the image picker to the arrange screen. The arrange helper
 * adds photos, taps them in the picker in a given grid order, presses Done and waits until the
 * arrange screen has set its grid adapter. Each test then acts on cells and checks one of two
 * things: that AdManager.slides and AdManager.imageItems stay in the same order as the numbered
 * cells and their Glide thumbnail loads, or which screen starts next. The list picked records the
 * tapped paths in tap order.
 */
package ph.talrolor.moviemaker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ph.talrolor.moviemaker.adapter.ArrangeImageAdapter;
import ph.talrolor.moviemaker.drag.ItemTouchCallback;
import ph.talrolor.moviemaker.utils.AdManager;
import quanomex.ImageAdapter;
import quanomex.ImagesSelectorActivity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArrangeTest {

    /**
     * Paths of the tapped photos in tap order; the tests compare slide order against this list.
     */
    private final List<String> picked = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.setUp();
        picked.clear();
    }

    /** Picks photos in the given grid order in the picker, taps Done and returns the arrange screen once its grid is set. */
    private ArrangeImageScreen arrange(int... order) throws Exception {
        // Adds one photo per tap, named p0, p1 and so on. The order values are grid positions, not
        // these file numbers, so position 0 is whichever photo the grid shows first.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        for (int i = 0; i < order.length; i++) {
            TestSupport.addPhoto(RuntimeEnvironment.getApplication(), dir, "p" + i + ".jpg", 400, 400);
        }
        // setup() runs the picker through onCreate, which loads the photos and fills the grid.
        ImagesSelectorActivity picker = Robolectric.buildActivity(ImagesSelectorActivity.class).setup().get();
        RecyclerView grid = layout(picker.findViewById(R.id.selector_grid));
        for (int position : order) {
            // The holder exists only after layout has laid the grid out. Its item's path is
            // recorded before the tap.
            ImageAdapter.ImageViewHolder holder = (ImageAdapter.ImageViewHolder) grid.findViewHolderForAdapterPosition(position);
            picked.add(holder.item.path);
            holder.itemView.performClick();
        }
        picker.findViewById(R.id.selector_done).performClick();
        ArrangeImageScreen screen = (ArrangeImageScreen) TestSupport.next(picker);
        RecyclerView rv = screen.findViewById(R.id.dynamic_rview);
        // Polls up to 500 times with a 10 ms sleep, about five seconds at most, because the
        // adapter may still be unset when the screen is returned.
        for (int i = 0; i < 500 && rv.getAdapter() == null; i++) {
            TestSupport.idle();
            Thread.sleep(10);
        }
        assertNotNull(rv.getAdapter());
        layout(rv);
        return screen;
    }

    private static RecyclerView layout(RecyclerView rv) {
        TestSupport.idle();
        // A RecyclerView binds no holders until it is measured and laid out. This fixed 1080 ×
        // 1920 pass, between TestSupport.idle calls, is what lets findViewHolderForAdapterPosition
        // return cells.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        TestSupport.idle();
        return rv;
    }

    private static ArrangeImageAdapter.ArrangeImageViewHolder cell(Activity screen, int position) {
        RecyclerView rv = screen.findViewById(R.id.dynamic_rview);
        return (ArrangeImageAdapter.ArrangeImageViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    /** Glide's request on a cell's thumbnail. */
    private static Request request(ArrangeImageAdapter.ArrangeImageViewHolder cell) {
        // A fresh target on the same ImageView reads the request Glide stored on that view, so
        // this returns the cell's current load.
        return new DrawableImageViewTarget(cell.thumbnail).getRequest();
    }

    /** The path a Glide request loads (Glide shows it nowhere public). */
    private static Object model(Request request) throws Exception {
        // Reads the private field named model from the request's concrete class; if that field is
        // renamed, getDeclaredField throws NoSuchFieldException.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    /**
     * For every slide i, checks that the cell shows the number i + 1, that its thumbnail loads
     * slides[i].path and that imageItems[i] has the same path. The size check that follows rules
     * out extra entries in imageItems.
     */
    private static void assertNumbersAndPaths(Activity screen) throws Exception {
        for (int i = 0; i < AdManager.slides.size(); i++) {
            ArrangeImageAdapter.ArrangeImageViewHolder cell = cell(screen, i);
            assertEquals(String.valueOf(i + 1), ((TextView) cell.itemView.findViewById(R.id.number)).getText().toString());
            assertEquals(AdManager.slides.get(i).path, model(request(cell)));
            assertEquals(AdManager.slides.get(i).path, AdManager.imageItems.get(i).path);
        }
        assertEquals(AdManager.slides.size(), AdManager.imageItems.size());
    }

    @Test
    public void gridShowsEverySlideNumberedWithItsThumbnailInPickOrder() throws Exception {
        // Taps grid positions 2, 0 and 1, so the slides must follow that tap order rather than the
        // grid's order.
        ArrangeImageScreen screen = arrange(2, 0, 1);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.dynamic_rview)).getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(picked.get(i), AdManager.slides.get(i).path);
            Request request = request(cell(screen, i));
            // Gives each thumbnail load up to 300 polls of 10 ms to complete.
            for (int wait = 0; wait < 300 && !request.isComplete(); wait++) {
                TestSupport.idle();
                Thread.sleep(10);
            }
            assertTrue(request.isComplete());
        }
        assertNumbersAndPaths(screen);
    }

    @Test
    public void showcaseShowsOnFirstVisitOnlyAndOkHidesIt() throws Exception {
        ArrangeImageScreen screen = arrange(0);
        View panel = screen.findViewById(R.id.panel_import);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(screen.findViewById(R.id.ivHandImage).getAnimation());
        screen.findViewById(R.id.ivBtnOk).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(screen).getInt("showcasecount", 0));

        // On a second visit the ViewStub stub_import is still in place, so panel_import was never
        // inflated.
        Activity later = Robolectric.buildActivity(ArrangeImageScreen.class).setup().get();
        assertNull(later.findViewById(R.id.panel_import));
        assertNotNull(later.findViewById(R.id.stub_import));
    }

    @Test
    public void dragMovesSlidesAndItemsTogetherMarksTheHeldRowAndSwipeRemoves() throws Exception {
        ArrangeImageScreen screen = arrange(0, 1, 2);
        RecyclerView rv = screen.findViewById(R.id.dynamic_rview);
        // The callback is driven by hand instead of through a touch gesture.
        ItemTouchCallback callback = new ItemTouchCallback((ArrangeImageAdapter) rv.getAdapter());

        ArrangeImageAdapter.ArrangeImageViewHolder held = cell(screen, 0);
        // A long press on the thumbnail marks the row as held with a transparent background;
        // clearView ends the hold and makes the background light grey.
        held.thumbnail.performLongClick();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) held.itemView.getBackground()).getColor());
        assertTrue(callback.onMove(rv, held, cell(screen, 2)));
        callback.clearView(rv, held);
        assertEquals(Color.LTGRAY, ((ColorDrawable) held.itemView.getBackground()).getColor());
        layout(rv);
        // The move from 0 to 2 shifts rather than swaps, so [a, b, c] becomes [b, c, a].
        assertEquals(picked.get(0), AdManager.slides.get(2).path);
        assertEquals(picked.get(1), AdManager.slides.get(0).path);
        assertNumbersAndPaths(screen);

        // Swiping the row now at position 0 removes b, so [b, c, a] becomes [c, a].
        callback.onSwiped(cell(screen, 0), ItemTouchHelper.LEFT);
        layout(rv);
        assertEquals(2, AdManager.slides.size());
        assertEquals(picked.get(2), AdManager.slides.get(0).path);
        assertNumbersAndPaths(screen);
    }

    @Test
    public void deleteRemovesTheSlideAndTheLastOneShowsAddPhotoWhichOpensThePicker() throws Exception {
        ArrangeImageScreen screen = arrange(0, 1, 2);
        RecyclerView rv = screen.findViewById(R.id.dynamic_rview);
        View delete = cell(screen, 1).itemView.findViewById(R.id.imgedelete);
        // Deleting cell 1 from [a, b, c] leaves [a, c].
        delete.performClick();
        delete.performClick(); // again while the row goes: nothing more
        layout(rv);
        assertEquals(2, AdManager.slides.size());
        assertEquals(picked.get(2), AdManager.slides.get(1).path);
        assertNumbersAndPaths(screen);

        // Two more deletes at position 0 empty the list, which hides the grid and shows the
        // add-photo panel.
        for (int i = 0; i < 2; i++) {
            cell(screen, 0).itemView.findViewById(R.id.imgedelete).performClick();
            layout(rv);
        }
        assertTrue(AdManager.slides.isEmpty() && AdManager.imageItems.isEmpty());
        assertEquals(View.GONE, rv.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lladdPhoto).getVisibility());

        // With no slides, Next starts nothing, while the add-photo panel opens the picker.
        screen.findViewById(R.id.btnNext).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.lladdPhoto).performClick();
        assertEquals(ImagesSelectorActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editOpensTheEditorForThatSlideAndOkRefreshesItsCell() throws Exception {
        ArrangeImageScreen screen = arrange(0, 1, 2);
        RecyclerView rv = screen.findViewById(R.id.dynamic_rview);
        // Edit records the slide's index in AdManager.editPosition and starts ImageEditingActivity
        // for a result.
        cell(screen, 1).itemView.findViewById(R.id.imgedit).performClick();
        assertEquals(1, AdManager.editPosition);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ImageEditingActivity.class.getName(), started.intent.getComponent().getClassName());

        Request before = request(cell(screen, 1));
        Request other = request(cell(screen, 0));
        // A cancelled result must leave cell 1 with the same Glide request, so nothing reloads.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        layout(rv);
        assertSame(before, request(cell(screen, 1)));
        // RESULT_OK reloads only cell 1: it gets a new request for the same path, while cell 0
        // keeps its old one.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        layout(rv);
        assertNotSame(before, request(cell(screen, 1)));
        assertSame(other, request(cell(screen, 0)));
        assertEquals(picked.get(1), model(request(cell(screen, 1))));
    }

    @Test
    public void nextOpensSlideMakerAndBackReturnsHome() throws Exception {
        ArrangeImageScreen screen = arrange(0);
        screen.findViewById(R.id.btnNext).performClick();
        // Next starts SlideMakerActivity and finishes the arrange screen.
        assertEquals(SlideMakerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Back is checked on a fresh screen because the first one is already finishing.
        Activity again = Robolectric.buildActivity(ArrangeImageScreen.class).setup().get();
        again.findViewById(R.id.btnBack).performClick();
        assertEquals(HomeScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
