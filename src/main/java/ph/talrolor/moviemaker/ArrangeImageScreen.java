/*
 * Shows the images held by ArrangeImageAdapter in a three-column grid that the user can reorder by
 * dragging, then moves on to the slide maker, back to HomeScreen, or to the image picker. onCreate
 * clears AdManager.placeholderList, stores the activity in the static instance, wires the buttons
 * and starts LoadImagesTask. That task's onPostExecute builds the adapter and the ItemTouchHelper,
 * so onStartDrag can work only after it has run. A native ad is taken from the cached
 * AdManager.nativeAd or loaded here, and is hidden when offline. On the first run a tutorial
 * overlay loops its animations until the user dismisses it, and that choice is saved in
 * preferences.
 */
package ph.talrolor.moviemaker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import quanomex.ImagesSelectorActivity;

import ph.talrolor.moviemaker.adapter.ArrangeImageAdapter;
import ph.talrolor.moviemaker.listener.DragListener;
import ph.talrolor.moviemaker.drag.ItemTouchCallback;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.WrapContentGridLayoutManager;

public class ArrangeImageScreen extends AppCompatActivity implements View.OnClickListener, DragListener {

    RecyclerView recyclerView;
    ArrangeImageAdapter adapter;
    Button nextButton;
    LinearLayout addPhotoLayout;
    /**
     * Null until LoadImagesTask.onPostExecute attaches it to the grid, and onStartDrag calls
     * through it.
     */
    private ItemTouchHelper itemTouchHelper;
    Dialog progressDialog;
    /**
     * Set in onCreate before LoadImagesTask starts, and passed twice to the ArrangeImageAdapter
     * constructor from onPostExecute.
     */
    public static ArrangeImageScreen instance;
    SharedPreferences prefs;
    /**
     * Created once in onCreate and reused by the tutorial's OK button.
     */
    SharedPreferences.Editor prefsEditor;
    ImageView backButton;
    /**
     * Tag for the image editor launch; onActivityResult refreshes a cell only when a reply carries
     * this same value.
     */
    int requestCode = 101;
    AdLoader adLoader;

    /**
     * The overlay is inflated only while showcasecount is 0. Four listeners chain the animations
     * into a loop: hand zoom, centre zoom, side shakes, centre zoom-out, then the hand again.
     */
    private void showShowcase() {
        int currentCount = prefs.getInt("showcasecount",0);
        if (currentCount == 0) {
            ViewStub stub = findViewById(R.id.stub_import);
            stub.inflate();

            final ImageView hand = findViewById(R.id.ivHandImage);

            // animate icons
            final ImageView centerImage = findViewById(R.id.ivCenter);

            final ImageView leftImage = findViewById(R.id.ivLeft);
            final ImageView rightImage = findViewById(R.id.ivRight);
            final ImageView topImage = findViewById(R.id.ivTop);
            final ImageView bottomImage = findViewById(R.id.ivBottom);

            // Loaded separately from zoomOutAll even though both use scale_zoom_out. loadAnimation
            // returns a new object each time, so each keeps its own listener, offset and duration.
            final Animation handZoomInAnim = AnimationUtils.loadAnimation(this, R.anim.scale_zoom_out);
            final Animation zoomInAnim = AnimationUtils.loadAnimation(this, R.anim.scale_zoom);
            final Animation zoomInLeftAnim = AnimationUtils.loadAnimation(this, R.anim.shake_left);
            final Animation zoomInTopAnim = AnimationUtils.loadAnimation(this, R.anim.shake_top);
            final Animation zoomOutAll = AnimationUtils.loadAnimation(this, R.anim.scale_zoom_out);
            // Only the closing zoom-out is shortened to 500 ms; the other animations keep the
            // durations from their resources.
            zoomOutAll.setDuration(500);

            hand.startAnimation(handZoomInAnim);

            // 1st animation ends  - got to 2nd animation
            handZoomInAnim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {}

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation) {

                    centerImage.startAnimation(zoomInAnim);

                }
            });

            // 2nd animation ends - go to 3rd
            zoomInAnim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {}

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation) {

                    leftImage.startAnimation(zoomInLeftAnim);
                    // Left and right share one Animation object, and so do top and bottom. Only
                    // zoomInLeftAnim has a listener, so the loop moves on when the side shake
                    // ends, and zoomInTopAnim triggers nothing.
                    rightImage.startAnimation(zoomInLeftAnim);
                    topImage.startAnimation(zoomInTopAnim);
                    bottomImage.startAnimation(zoomInTopAnim);

                }
            });

            // 3rd animation ends - go to 4th
            zoomInLeftAnim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {}

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation) {

                    centerImage.startAnimation(zoomOutAll);
                }
            });

            // 4th animation ends - go to 1st
            zoomOutAll.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {}

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation) {

                    // From the second pass on, the hand waits 2000 ms before it zooms. The offset
                    // stays set on the shared Animation for every later pass.
                    handZoomInAnim.setStartOffset(2000);
                    hand.startAnimation(handZoomInAnim);

                }
            });
            Button button = findViewById(R.id.ivBtnOk);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    findViewById(R.id.panel_import).setVisibility(View.GONE);
                    // commit writes at once, so any later launch reads 1 and skips the overlay.
                    prefsEditor.putInt("showcasecount", 1);
                    prefsEditor.commit();
                }
            });
        }
    }

    /**
     * Swaps the grid for the add-photo panel; a click on that panel is handled in onClick and
     * opens the image picker.
     */
    public void showAddPhoto() {
        recyclerView.setVisibility(View.GONE);
        addPhotoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses requestCode 101 so that onActivityResult can match the editor's reply and refresh the
     * edited cell.
     */
    public void openImageEditor(){
        Intent intent = new Intent(this, ImageEditingActivity.class);
        startActivityForResult(intent,requestCode);
    }

    /**
     * Hands the holder to the ItemTouchHelper, which runs the move through ItemTouchCallback. The
     * helper is null until LoadImagesTask has finished.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is added to the window before super.onCreate and the layout are
        // set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // The shared placeholder list is emptied each time this screen is created, so entries from
        // an earlier visit do not carry over.
        if(AdManager.placeholderList.size() > 0){
            AdManager.placeholderList.clear();
        }
        setContentView(R.layout.arrange_image_screen);
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        prefsEditor = prefs.edit();
        recyclerView = findViewById(R.id.dynamic_rview);
        addPhotoLayout = findViewById(R.id.lladdPhoto);
        addPhotoLayout.setOnClickListener(this);
        // The add-photo panel starts hidden, and only showAddPhoto reveals it.
        addPhotoLayout.setVisibility(View.GONE);
        nextButton = findViewById(R.id.btnNext);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // doInBackground does no work, so the grid is set up on the main thread soon after
        // onCreate returns.
        new LoadImagesTask().execute();

        final View adContainer = findViewById(R.id.ntv);
        // The ntv view must be a NativeAdView, or this cast throws ClassCastException.
        final NativeAdView nativeAdView = (NativeAdView) adContainer;
        if (AdManager.isNetworkAvailable(this)) {
            // A cached ad is shown at once. Otherwise a local AdLoader fills and reveals the
            // container when its ad arrives.
            if (AdManager.nativeAd != null) {
                /* show native ad */
                {
                    AdManager.populateNativeAdView(ArrangeImageScreen.this, AdManager.nativeAd, nativeAdView);
                    adContainer.setVisibility(View.VISIBLE);
                }
            } else {
                adLoader = new AdLoader.Builder(this, this.getResources().getString(R.string.nid)).forNativeAd((new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        adContainer.setVisibility(View.VISIBLE);
                        AdManager.populateNativeAdView(ArrangeImageScreen.this, ad, nativeAdView);
                    }
                })).withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Closing the ad sends a fresh request through the same loader.
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }).build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            // Called on both branches, whether or not a cached ad was shown.
            AdManager.loadNativeAd(this);

        } else {
            adContainer.setVisibility(View.GONE);
        }
        showShowcase();
    }

    /**
     * All setup happens in onPostExecute on the main thread: the adapter, a fixed-size
     * three-column WrapContentGridLayoutManager, and an ItemTouchHelper over an ItemTouchCallback
     * that wraps the adapter.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadImagesTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            adapter = new ArrangeImageAdapter(instance, instance);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new WrapContentGridLayoutManager(instance, 3 ));
            ItemTouchCallback callback = new ItemTouchCallback(adapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

        }
    }

    /**
     * Only a RESULT_OK reply tagged 101 refreshes a cell, the one at AdManager.editPosition. A
     * cancelled reply, or one with another code, leaves the grid as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == this.requestCode){
            adapter.updateItem(AdManager.editPosition);
        }
    }

    /**
     * After super, HomeScreen is started explicitly and this screen finishes, so back always lands
     * on the home menu. backButton also routes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this.getApplicationContext(),HomeScreen.class));
        finish();
    }

    /**
     * Next does nothing while AdManager.slides is empty; with at least one slide it opens
     * SlideMakerActivity and finishes this screen. The add-photo panel also finishes this screen
     * when it opens the picker.
     */
    @Override
    public void onClick(View view) {
        if (view == nextButton) {
            if(AdManager.slides.size() <=0)
                return;

            Log.d("Number Of Images ",""+AdManager.slides.size());
            Intent intent = new Intent(getApplicationContext(), SlideMakerActivity.class);
            startActivity(intent);
            finish();
        } else if (view == backButton) {
            onBackPressed();
        } else if (view == addPhotoLayout) {
            Intent intent = new Intent(getApplicationContext(), ImagesSelectorActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Id 0 builds an untitled, non-cancelable progress dialog with a transparent background. Any
     * other id returns whatever progressDialog already holds, which is null until id 0 has been
     * built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case 0:
                progressDialog = new Dialog(this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.linear_progress_dialog);
                break;
        }
        return progressDialog;
    }

}
