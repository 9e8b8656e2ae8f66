/*
 * Stores the screen size in pixels in AdManager.imageHeight and AdManager.imageWidth, then fills a
 * circular progress button from 1 to 100 over three seconds. Only a tap on the button moves on to
 * HomeScreen; the animation ending does not navigate.
 */
package ph.talrolor.moviemaker;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import ph.talrolor.moviemaker.animbutton.CircularProgressButton;
import ph.talrolor.moviemaker.utils.AdManager;

public class SplashScreen extends AppCompatActivity {

    DisplayMetrics displayMetrics;


    private void startProgressAnimation(CircularProgressButton progressButton){
        // The accelerate-decelerate interpolator makes progress move slowly at both ends; each
        // frame's integer goes straight to setProgress.
        ValueAnimator animator = ValueAnimator.ofInt(1,100);
        animator.setDuration(3000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                progressButton.setProgress(value);
            }
        });
        animator.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash_screen);
            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // These are the default display's pixels when the splash opens, so they follow the
            // orientation at that moment.
            AdManager.imageHeight = displayMetrics.heightPixels;
            AdManager.imageWidth = displayMetrics.widthPixels;


        CircularProgressButton progressButton = findViewById(R.id.circularButton1);
        progressButton.setIndeterminateProgressMode(true); // turn on indeterminate progress
        progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish removes the splash, so pressing back from HomeScreen does not return
                // here.
                startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                finish();
            }
        });

        startProgressAnimation(progressButton);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
