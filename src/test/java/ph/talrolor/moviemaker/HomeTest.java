/*
 * Checks app start-up, the splash screen and the home screen's buttons under Robolectric.
 * Application start stores a theme preference and adds an observer to the process lifecycle, and
 * the splash screen's progress button animates to 100 before a tap opens home. click returns the
 * next intent the activity started, so the button tests inspect what a tap launched rather than a
 * running screen. Each market link is checked twice, once with default resolution and once where
 * only a web handler resolves, to reach both the market and the fallback branch.
 */
package ph.talrolor.moviemaker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ph.talrolor.moviemaker.animbutton.CircularProgressButton;
import ph.talrolor.moviemaker.utils.AdManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Robolectric runs the application's onCreate before each test, which is why the theme
     * preference can be read at once.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private Activity home() {
        return Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    /**
     * Returns null if the tap started nothing.
     */
    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startStoresThemeAndRegistersAppOpenManager() {
        assertEquals("Mix", app.getSharedPreferences("theme", Context.MODE_PRIVATE).getString("current_theme", null));
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = process.getObserverCount();
        // A second onCreate adds exactly one observer to the process lifecycle.
        app.onCreate();
        assertEquals(observers + 1, process.getObserverCount());
        // the app comes back to the foreground: ON_START reaches AppOpenManager, which asks the stand-in for an ad
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // The log is cleared between the two events so only messages caused by ON_START are
        // checked.
        ShadowLog.clear();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertFalse(ShadowLog.getLogsForTag("AppOpenManager").isEmpty());
    }

    /**
     * Advances the main looper clock in 16 ms steps, about one frame each; 1500 is 94 steps, or
     * 1504 ms, because the last step may overshoot.
     */
    private static void frames(int ms) {
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void splashAnimatesToHundredThenTapOpensHome() throws Exception {
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the animation can be seen midway
        Activity splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        CircularProgressButton button = splash.findViewById(R.id.circularButton1);
        frames(1500);
        // After about 1.5 s the progress is strictly between 1 and 100, which shows that it
        // animates rather than jumping.
        assertTrue(button.getProgress() > 1 && button.getProgress() < 100);
        // Another 100 steps, about 3.1 s in total, bring it to exactly 100.
        frames(1600);
        assertEquals(100, button.getProgress());
        button.performClick();
        // The tap launches HomeScreen and finishes the splash.
        assertTrue(TestSupport.next(splash) instanceof HomeScreen);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void privacyOpensPolicyPage() {
        Intent intent = click(home(), R.id.btnPrivacyPolicy);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the scheme and a path fragment are checked, not the full address.
        assertTrue(intent.getDataString().startsWith("https://") && intent.getDataString().contains("privacy-policy"));
    }

    /** Lets only the web page answer, as on a device without a market app. */
    private void onlyBrowserAnswers(String url) {
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // market intent fails and the code must fall back to the web URL registered below.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    @Test
    public void moreAppsOpensMarketElseWebPage() {
        Intent market = click(home(), R.id.btnMore);
        // Without checkActivities the market intent is recorded as started without being resolved.
        assertEquals("market://developer?id=Sample Developer", market.getDataString());
        String web = "https://play.google.com/store/apps/developer?id=Sample Developer&hl=en";
        onlyBrowserAnswers(web);
        // A new home screen is built so that the fallback runs under the changed package manager.
        assertEquals(web, click(home(), R.id.btnMore).getDataString());
    }

    @Test
    public void rateUsOpensMarketDetailsElseWebPage() {
        Intent market = click(home(), R.id.btnRateus);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=ph.talrolor.moviemaker", market.getDataString());
        String web = "https://play.google.com/store/apps/details?id=ph.talrolor.moviemaker&hl=en";
        onlyBrowserAnswers(web);
        assertEquals(web, click(home(), R.id.btnRateus).getDataString());
    }

    @Test
    public void shareOpensChooserNamingThePackage() {
        Intent chooser = click(home(), R.id.btnShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must contain the store details link for this package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=ph.talrolor.moviemaker"));
    }

    @Test
    public void backOpensExitDialogAndNoReturnsHome() throws Exception {
        Activity home = home();
        // Back finishes home and opens WelcomeActivity, which shows the exit dialog.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Activity welcome = TestSupport.next(home);
        assertTrue(welcome instanceof WelcomeActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Opps!, No", no.getText().toString());
        assertEquals("Yes, I Want!", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Choosing No returns to a new HomeScreen and finishes the welcome screen.
        no.performClick();
        TestSupport.idle();
        assertTrue(TestSupport.next(welcome) instanceof HomeScreen);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void homeAdContainerStaysHiddenAndEmpty() {
        FrameLayout ad = home().findViewById(R.id.ntv);
        // Idles so that any pending ad loading has run; the container still stays hidden and
        // empty, and AdManager keeps no native ad.
        TestSupport.idle();
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
        assertNull(AdManager.nativeAd);
    }
}
