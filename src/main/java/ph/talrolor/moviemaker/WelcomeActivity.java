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
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.d(false);
        builder.m("Thank You!");
        builder.g("We hope that you enjoyed our app! \n\nAre you want to exit from our app?");
        builder.k("Yes, I Want!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WelcomeActivity.this.finish();
                System.exit(0);
            }
        });
        builder.i("Opps!, No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(WelcomeActivity.this.getApplicationContext(), HomeScreen.class);
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();
            }
        });
        builder.o();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        showExitDialog();
    }
}
