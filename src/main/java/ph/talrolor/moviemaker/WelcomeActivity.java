/*
 * Opens straight into a non-cancelable exit confirmation: accepting finishes the activity and ends
 * the process, declining opens HomeScreen and finishes this activity.
 */
package ph.talrolor.moviemaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {
    public void showExitDialog() {
        AlertDialog.Builder builder;
        // The custom dialog style is applied only from Lollipop on; older versions get the default
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setCancelable(false);
        builder.setTitle("Thank You!");
        builder.setMessage("We hope that you enjoyed our app! \n\nAre you want to exit from our app?");
        builder.setPositiveButton("Yes, I Want!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WelcomeActivity.this.finish();
                // System.exit ends the whole process, not only this activity, so no other screen
                // is shown after finish.
                System.exit(0);
            }
        });
        builder.setNegativeButton("Opps!, No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(WelcomeActivity.this.getApplicationContext(), HomeScreen.class);
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();
            }
        });
        builder.show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The dialog is shown as soon as the layout is set, with no other user action needed.
        showExitDialog();
    }
}
