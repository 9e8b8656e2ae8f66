/*
 * Launch counts and the answered flag live in the private preferences file rate_feedback, so they
 * persist across runs. trackLaunch adds one per call, and showIfNeeded shows the dialog once the
 * count reaches LAUNCHES_BEFORE_PROMPT and no answer is stored. Rate and Feedback both store the
 * answer, which ends the prompt for good; Later stores nothing, so each later showIfNeeded call
 * shows it again. Instances come from ContactConfigBuilder, which sets the colours, app name and
 * feedback address used in the dialog.
 */
package ph.talrolor.moviemaker.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The rate-or-feedback prompt: counts launches and asks once enough have passed, until the user answers. */
public class AssetInstaller {

    static final String PREFS = "rate_feedback";
    static final String KEY_INSTALL_TIME = "install_time";
    static final String KEY_LAUNCHES = "launch_count";
    static final String KEY_ANSWERED = "answered";
    /**
     * With the value 3, calls with a stored count of 0, 1 or 2 return without a dialog; from the
     * third tracked launch on, the dialog is shown.
     */
    static final int LAUNCHES_BEFORE_PROMPT = 3;

    /**
     * A colour left unset by the builder stays 0, which is fully transparent.
     */
    int headerColor;
    int accentColor;
    int titleTextColor;
    int buttonColor;
    int messageTextColor;
    String appName;
    String feedbackEmail;

    /** Called at app start: records the time of the first start. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_INSTALL_TIME)) {
            // Written only when absent, so later starts keep the first start's time.
            prefs.edit().putLong(KEY_INSTALL_TIME, System.currentTimeMillis()).apply();
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void trackLaunch(Context context) {
        SharedPreferences prefs = prefs(context);
        // Reads the stored count, defaulting to 0, and writes it back plus one; apply saves
        // asynchronously.
        prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    public void showIfNeeded(final Activity activity) {
        final SharedPreferences prefs = prefs(activity);
        if (prefs.getBoolean(KEY_ANSWERED, false) || prefs.getInt(KEY_LAUNCHES, 0) < LAUNCHES_BEFORE_PROMPT) {
            return;
        }
        // 16 dp in pixels; at density 2 this is 32, which also gives the band a height of 16.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        // a band in the header colour over the title, so a title colour like the header's stays readable
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        View band = new View(activity);
        band.setBackgroundColor(headerColor);
        header.addView(band, LinearLayout.LayoutParams.MATCH_PARENT, pad / 2);
        TextView title = new TextView(activity);
        title.setPadding(pad, pad, pad, pad);
        title.setTextSize(20);
        title.setText("Rate " + appName);
        title.setTextColor(titleTextColor);
        header.addView(title);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(header)
                .setMessage("Enjoying " + appName + "? Please rate it, or tell us how we can make it better.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is stored before leaving the app, so the prompt does not
                        // return even if the store page is never opened.
                        prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                        String pkg = activity.getPackageName();
                        try {
                            // Opens the store app's page for this package; if no app handles
                            // market links, the web store page opens instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                        }
                    }
                })
                .setNegativeButton("Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                        // SENDTO with a mailto URI offers only mail apps, with the subject
                        // prefilled from the app name.
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackEmail));
                        mail.putExtra(Intent.EXTRA_SUBJECT, appName + " Feedback");
                        activity.startActivity(mail);
                    }
                })
                .setNeutralButton("Later", null)
                .show();
        ((TextView) dialog.findViewById(android.R.id.message)).setTextColor(messageTextColor);
        // The buttons exist only once the dialog is shown, so their colours are set afterwards:
        // Rate gets the accent colour, Feedback and Later the button colour.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(buttonColor);
    }

    public static class ContactConfigBuilder {
        /**
         * build returns this same instance each time, so settings made after build also change an
         * object already built.
         */
        private final AssetInstaller config = new AssetInstaller();

        public ContactConfigBuilder setHeaderColor(int color) {
            config.headerColor = color;
            return this;
        }

        public ContactConfigBuilder setAccentColor(int color) {
            config.accentColor = color;
            return this;
        }

        public ContactConfigBuilder setTitleTextColor(int color) {
            config.titleTextColor = color;
            return this;
        }

        public ContactConfigBuilder setButtonColor(int color) {
            config.buttonColor = color;
            return this;
        }

        public ContactConfigBuilder setMessageTextColor(int color) {
            config.messageTextColor = color;
            return this;
        }

        public ContactConfigBuilder setAppName(String appName) {
            config.appName = appName;
            return this;
        }

        public ContactConfigBuilder setFeedbackEmail(String email) {
            config.feedbackEmail = email;
            return this;
        }

        public AssetInstaller build() {
            return config;
        }
    }
}
