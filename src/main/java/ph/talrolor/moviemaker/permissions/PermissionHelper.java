/*
 * Asks for runtime permissions in two steps. check calls onGranted at once when every permission
 * is already held; otherwise it shows a rationale dialog whose OK button stores the callback and
 * builder in static fields and starts PermissionActivity. That activity makes the platform request
 * and, from the answer, calls onGranted or onDenied on the stored callback, adding a settings
 * notice when a refusal is permanent. The static fields are the only link between the two steps,
 * so a second check started before the first is answered overwrites them.
 */
package ph.talrolor.moviemaker.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {

    // the request under way: PermissionActivity asks the platform and answers this callback
    static PermissionCallback pendingCallback;
    /**
     * Set together with pendingCallback; PermissionActivity reads only its warningTitle.
     */
    static PermissionRequestBuilder pendingBuilder;

    /**
     * An empty permissions array counts as all held and calls onGranted right away. On that path
     * the callback runs synchronously, before check returns.
     */
    public static void check(final Activity activity, final String[] permissions, String rationaleMessage,
                             final PermissionRequestBuilder builder, final PermissionCallback callback) {
        boolean allHeld = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allHeld = false;
            }
        }
        if (allHeld) {
            callback.onGranted();
            return;
        }
        // The dialog cannot be cancelled and has only an OK button, so the only way out of it
        // leads on to the request.
        new AlertDialog.Builder(activity)
                .setTitle(builder.infoTitle)
                .setMessage(rationaleMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // These are stored only when OK is tapped, so the activity finds them when
                        // its result arrives.
                        pendingCallback = callback;
                        pendingBuilder = builder;
                        activity.startActivity(new Intent(activity, PermissionActivity.class)
                                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions));
                    }
                })
                .show();
    }

    /**
     * Holds the titles for the two dialogs: infoTitle for the rationale shown by check,
     * warningTitle for the permanent-denial notice in PermissionActivity.
     */
    public static class PermissionRequestBuilder {
        String infoTitle;
        String warningTitle;

        public PermissionRequestBuilder setInfoTitle(String infoTitle) {
            this.infoTitle = infoTitle;
            return this;
        }

        public PermissionRequestBuilder setWarningTitle(String warningTitle) {
            this.warningTitle = warningTitle;
            return this;
        }
    }

    /** Invisible activity that makes the platform request and relays its answer to the pending callback. */
    public static class PermissionActivity extends Activity {
        /**
         * Intent key that carries the String[] of permissions from check to this activity.
         */
        public static final String EXTRA_PERMISSIONS = "permissions";
        public static final int REQUEST_CODE = 1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The request is made only on a fresh start, because a recreated activity already has
            // its request in flight and repeating it would ask twice.
            if (savedInstanceState == null) {
                ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            ArrayList<String> denied = new ArrayList<>();
            boolean neverAskAgain = false;
            // A single denied entry with no rationale left to show is enough to set neverAskAgain
            // for the whole answer.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        neverAskAgain = true;
                    }
                }
            }
            // Asking for A and B with only B refused gives denied [B] and onDenied; if both are
            // granted the list stays empty and onGranted runs.
            if (denied.isEmpty()) {
                pendingCallback.onGranted();
                finish();
                return;
            }
            // onDenied runs before any settings notice. It gets the application context, which
            // stays valid after this activity finishes.
            pendingCallback.onDenied(getApplicationContext(), denied);
            if (!neverAskAgain) {
                finish();
                return;
            }
            // "don't ask again": only the app's settings can grant them now
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(pendingBuilder.warningTitle)
                    .setMessage("The permissions were denied permanently. Please allow them in the app's settings.")
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The activity stays open under the notice and finishes only when the
                            // notice is dismissed.
                            finish();
                        }
                    })
                    .show();
        }
    }
}
