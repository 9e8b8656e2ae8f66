/*
 * Sets up process-wide state when the app starts. It initializes the Mobile Ads SDK, turns on
 * RxFFmpeg debug output, creates the AppOpenManager, stores the static instance and screen size,
 * runs AssetInstaller.init and saves the default theme. Other code reaches the shared fields
 * through getInstance(), which returns null until onCreate has run.
 */
package ph.talrolor.moviemaker;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.ArrayList;

import ph.talrolor.moviemaker.feedback.AssetInstaller;
import ph.talrolor.moviemaker.theme.ThemeType;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.AppOpenManager;
import ph.talrolor.moviemaker.utils.ProgressCallback;

public class ExApplication extends Application {

    private static ExApplication instance;
    private static AppOpenManager appOpenManager;
    private ProgressCallback themeHelper;

    /**
     * These 720 defaults last only until onCreate overwrites both fields with values from
     * AdManager.getScreenWidth.
     */
    public static int screenWidth = 720;
    public static int screenHeight = 720;
    public static boolean isCancelled = false;
    public ThemeType theme = ThemeType.Mix;
    public ArrayList<String> framePaths = new ArrayList<>();
    public int maxImages = Integer.MAX_VALUE;
    public boolean flagJ = false;
    public boolean flagK = true;

    private float slideDuration = 2.0f;

    public static ExApplication getInstance(){
        return instance;
    }

    /**
     * Reads the private theme file, and falls back to Mix's name when nothing has been stored.
     */
    public String getCurrentTheme(){
        SharedPreferences preferences = getSharedPreferences("theme",MODE_PRIVATE);
        return preferences.getString("current_theme",ThemeType.Mix.toString());
    }

    public ProgressCallback getThemeHelper() {
        return themeHelper;
    }

    public float getSlideDuration(){
        return slideDuration;
    }

    /**
     * Replaces the list instead of clearing it, so code that still holds the old list keeps its
     * entries.
     */
    public void clearFramePaths(){
        framePaths = new ArrayList<>();
    }

    /**
     * commit writes synchronously, so a getCurrentTheme call right after this sees the new value.
     */
    public void setCurrentTheme(String theme){
        SharedPreferences.Editor editor =
                getSharedPreferences("theme",MODE_PRIVATE).edit();
        editor.putString("current_theme",theme);
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {

            }
        });

        RxFFmpegInvoke.getInstance().setDebug(true);

        appOpenManager = new AppOpenManager(this);

        instance = this;
        screenHeight = AdManager.getScreenWidth(getApplicationContext());
        screenWidth = AdManager.getScreenWidth(getApplicationContext());
        AssetInstaller.init(getApplicationContext());
        AdManager.themeIndex = 1;
        // Runs on every launch and writes theme, which is Mix unless it has been changed. So
        // getCurrentTheme returns Mix after each start until setCurrentTheme is called again.
        setCurrentTheme(theme.toString());
    }
}
