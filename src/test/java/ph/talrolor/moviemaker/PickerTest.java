/*
 * Robolectric tests follow HomeScreen's New button through the storage permission flow into the
 * photo selector and on to ArrangeImageScreen. setUp writes four photos into two folders under the
 * app's external files directory; one is 40 pixels square, and the tests expect the selector to
 * hide it. tearDown restores SelectorConfig.maxCount because it is static. Helpers read the grid's
 * view holders to get the shown paths and whether a cell carries the selection mask and check
 * frame. A selection is checked both in SelectionManager.selectedPaths and in
 * AdManager.imageItems, and the final pick order in AdManager.slides.
 */
package ph.talrolor.moviemaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ph.talrolor.moviemaker.permissions.PermissionHelper;
import ph.talrolor.moviemaker.utils.AdManager;
import quanomex.ImageAdapter;
import quanomex.ImagesSelectorActivity;
import quanomex.SelectorConfig;
import quanomex.h.SelectionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private String b1, b2, c1;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        b1 = photo("Beach", "b1.jpg", 400);
        b2 = photo("Beach", "b2.jpg", 400);
        c1 = photo("City", "c1.jpg", 400);
        photo("City", "tiny.jpg", 40);   // under SelectorConfig.sizeLimit
    }

    @After
    public void tearDown() {
        // Puts back the static cap that tapBeyondMaxCountSelectsNothingAndTells lowers to 2, so
        // the other tests see 80.
        SelectorConfig.maxCount = 80;
    }

    private String photo(String folder, String name, int size) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "Pictures/" + folder);
        TestSupport.addPhoto(app, dir, name, size, size);
        return new File(dir, name).getPath();
    }

    private Activity home() {
        return Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    private Activity picker() throws Exception {
        // Granting first makes New open the selector directly, without the rationale dialog.
        shadowOf(app).grantPermissions(READ);
        Activity home = home();
        home.findViewById(R.id.btnNew).performClick();
        return TestSupport.next(home);
    }

    private static List<String> shown(Activity picker) {
        TestSupport.idle();
        RecyclerView grid = picker.findViewById(R.id.selector_grid);
        List<String> paths = new ArrayList<>();
        // Reads the view holder at every adapter position, which works only while every cell is
        // bound; three photos fit easily.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            paths.add(((ImageAdapter.ImageViewHolder) grid.findViewHolderForAdapterPosition(i)).item.path);
        }
        return paths;
    }

    private static ImageAdapter.ImageViewHolder cell(Activity picker, String path) {
        RecyclerView grid = picker.findViewById(R.id.selector_grid);
        // The position is the path's index in the order the grid shows.
        return (ImageAdapter.ImageViewHolder) grid.findViewHolderForAdapterPosition(shown(picker).indexOf(path));
    }

    private static HashSet<Object> set(Object... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    private static void tap(Activity picker, String path) {
        cell(picker, path).itemView.performClick();
        TestSupport.idle();
    }

    private static boolean marked(Activity picker, String path) {
        ImageAdapter.ImageViewHolder holder = cell(picker, path);
        boolean masked = holder.maskView.getVisibility() == View.VISIBLE;
        // The mask and the checked frame must switch together; a cell showing only one of them
        // fails here.
        assertEquals(masked, holder.checkedFrame.getVisibility() == View.VISIBLE);
        return masked;
    }

    @Test
    public void heldPermissionOpensPickerAndMyCreation() throws Exception {
        assertTrue(picker() instanceof ImagesSelectorActivity);
        Activity home = home();
        home.findViewById(R.id.btnMycreation).performClick();
        assertTrue(TestSupport.next(home) instanceof MyVideoListActivity);
        assertTrue(home.isFinishing());
    }

    /** Home's New without the permission: the rationale, then the platform request in PermissionActivity. */
    private Activity askFromHome(Activity home) {
        home.findViewById(R.id.btnNew).performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Info", shadowOf(rationale).getTitle().toString());
        assertEquals("We Need Storage Permissions to access your photos to make Slideshow Video!",
                shadowOf(rationale).getMessage().toString());
        // Nothing starts until the rationale is accepted.
        assertNull(shadowOf(home).peekNextStartedActivity());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent request = shadowOf(home).getNextStartedActivity();
        // Builds PermissionActivity from the Intent that Home started, so it gets whatever extras
        // Home put in.
        Activity asker = Robolectric.buildActivity(PermissionHelper.PermissionActivity.class, request).setup().get();
        assertEquals(Arrays.asList(READ), Arrays.asList(shadowOf(asker).getLastRequestedPermission().requestedPermissions));
        // Takes the platform request off the queue, so later reads of asker's started activities
        // see only what follows.
        shadowOf(asker).getNextStartedActivity();   // the platform's request
        return asker;
    }

    @Test
    public void missingPermissionAskedThenGrantedOpensPicker() {
        Activity home = home();
        Activity asker = askFromHome(home);
        shadowOf(app).grantPermissions(READ);
        // Passes request code 1. With the permission granted, Home starts the selector and both
        // activities finish.
        asker.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ImagesSelectorActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing() && asker.isFinishing());
    }

    @Test
    public void deniedPermissionToastsAndHomeStays() {
        Activity home = home();
        Activity asker = askFromHome(home);
        asker.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("We Need Storage Permissions to access your photos to make Slideshow Video!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
        // denied for good ("don't ask again"): the builder's warning title heads the way to the settings
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(asker.isFinishing());
        // denied once, may ask again: no warning, the request just ends
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        asker = askFromHome(home);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        asker.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asker.isFinishing());
        // The latest dialog is still the rationale, which shows that no Warning dialog was made
        // this time.
        assertEquals(rationale, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(home.isFinishing());
    }

    @Test
    public void pickerListsImagesByFolder() throws Exception {
        Activity picker = picker();
        assertEquals(set(b1, b2, c1), set(shown(picker).toArray()));
        Spinner folders = picker.findViewById(R.id.selector_folders);
        // One "All" entry plus one per folder. The tiny photo is not counted, so City shows 1.
        assertEquals(3, folders.getCount());
        assertEquals("All (3)", folders.getItemAtPosition(0));
        assertEquals(set("Beach (2)", "City (1)"), set(folders.getItemAtPosition(1), folders.getItemAtPosition(2)));
        // Folder order is not fixed, so City's index is found from its label. 3 - city then gives
        // Beach's index, turning 1 into 2 and 2 into 1.
        int city = folders.getItemAtPosition(1).equals("City (1)") ? 1 : 2;
        folders.setSelection(city);
        assertEquals(Arrays.asList(c1), shown(picker));
        folders.setSelection(3 - city);
        assertEquals(set(b1, b2), set(shown(picker).toArray()));
    }

    @Test
    public void tapMarksAndSelectsTapAgainUnmarks() throws Exception {
        Activity picker = picker();
        tap(picker, b2);
        assertTrue(marked(picker, b2));
        assertFalse(marked(picker, b1));
        assertEquals(Arrays.asList(b2), SelectionManager.selectedPaths);
        assertEquals(1, AdManager.imageItems.size());
        assertEquals(b2, AdManager.imageItems.get(0).path);
        tap(picker, b2);
        assertFalse(marked(picker, b2));
        assertTrue(SelectionManager.selectedPaths.isEmpty() && AdManager.imageItems.isEmpty());
    }

    @Test
    public void tapBeyondMaxCountSelectsNothingAndTells() throws Exception {
        // With a cap of 2, the third tap is refused.
        SelectorConfig.maxCount = 2;
        Activity picker = picker();
        tap(picker, b1);
        tap(picker, c1);
        tap(picker, b2);
        assertFalse(marked(picker, b2));
        // selectedPaths keeps the order of the taps.
        assertEquals(Arrays.asList(b1, c1), SelectionManager.selectedPaths);
        assertEquals(2, AdManager.imageItems.size());
        assertEquals("You can select up to 2 photos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneFillsSlidesInPickOrderAndOpensArrange() throws Exception {
        Activity picker = picker();
        picker.findViewById(R.id.selector_done).performClick();
        // Done with nothing selected only shows a toast and leaves the picker open.
        assertEquals("Please select at least one photo", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        tap(picker, c1);
        tap(picker, b1);
        picker.findViewById(R.id.selector_done).performClick();
        assertEquals(2, AdManager.slides.size());
        // Slides follow pick order, c1 then b1, rather than folder or grid order.
        assertEquals(c1, AdManager.slides.get(0).path);
        assertEquals(b1, AdManager.slides.get(1).path);
        assertTrue(TestSupport.next(picker) instanceof ArrangeImageScreen);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void backReturnsHome() throws Exception {
        Activity picker = picker();
        picker.findViewById(R.id.selector_back).performClick();
        // Back opens HomeScreen rather than only finishing.
        assertTrue(TestSupport.next(picker) instanceof HomeScreen);
        assertTrue(picker.isFinishing());
    }
}
