/*
 * Edits one slide image: Glide loads the photo, and it is shown in a matrix-scaled ImageView that
 * the user can drag, pinch-zoom and rotate, under drawing, text-sticker, filter and
 * colour-adjustment layers stacked in editFrame. onCreate prepares fonts, the text dialog and the
 * filter list, then shows a loading dialog; PhotoLoadTarget calls setupViews only after the bitmap
 * arrives. Opening a tool swaps mainToolbar for subToolbar, the edit-save button copies working
 * values into saved ones, and back restores the saved values. Saving snapshots editFrame, and
 * SaveImageTask rewrites the slide's file as a JPEG before finishing with a result code.
 */
package ph.talrolor.moviemaker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import ph.talrolor.moviemaker.adapter.FilterListAdapter;
import ph.talrolor.moviemaker.adapter.FontListAdapter;
import ph.talrolor.moviemaker.customview.GridLineView;
import ph.talrolor.moviemaker.customview.PathDrawView;
import ph.talrolor.moviemaker.customview.StickerView;
import ph.talrolor.moviemaker.filter.FilterEight;
import ph.talrolor.moviemaker.filter.FilterEleven;
import ph.talrolor.moviemaker.filter.FilterFive;
import ph.talrolor.moviemaker.filter.FilterFour;
import ph.talrolor.moviemaker.filter.FilterNine;
import ph.talrolor.moviemaker.filter.FilterOne;
import ph.talrolor.moviemaker.filter.FilterSeven;
import ph.talrolor.moviemaker.filter.FilterSix;
import ph.talrolor.moviemaker.filter.FilterTen;
import ph.talrolor.moviemaker.filter.FilterThirteen;
import ph.talrolor.moviemaker.filter.FilterThree;
import ph.talrolor.moviemaker.filter.FilterTwelve;
import ph.talrolor.moviemaker.filter.FilterTwo;
import ph.talrolor.moviemaker.model.DrawPath;
import ph.talrolor.moviemaker.utils.AdManager;

public class ImageEditingActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    private static final String TAG = ImageEditingActivity.class.getSimpleName();
    /**
     * Static handle set in onCreate and cleared in onDestroy; the filter-thumbnail task in
     * initFilters uses it as its Glide context.
     */
    public static ImageEditingActivity instance;
    /**
     * Committed drawing paths. They are replaced when the draw panel is saved and reloaded into
     * drawView whenever that panel closes, so strokes that were never saved are dropped.
     */
    public ArrayList<DrawPath> paths = new ArrayList<>();
    /**
     * Bitmap that the next addStickerView call wraps; the text dialog sets it to the rendered text
     * just before adding a sticker.
     */
    Bitmap sourceBitmap;
    /**
     * Stickers in the order they were added; onBringToFront moves an entry to the end of this
     * list.
     */
    private ArrayList<View> stickerViews;
    Button saveEditButton;
    AdLoader adLoader;
    Button closeEditButton;
    Button contrastButton;
    Button saturationButton;
    Button brightnessButton;
    Button addTextButton;
    Button drawButton;
    Button adjustmentButton;
    Button saveButton;
    Button addFilterButton;
    ImageView backButton;
    ImageView colorButton;
    ImageView eraserButton;
    ImageView colorPickerButton;
    LinearLayout drawPanel;
    LinearLayout filterPanel;
    LinearLayout textPanel;
    LinearLayout adjustmentPanel;
    LinearLayout editMenu;
    LinearLayout textColorPanel;
    LinearLayout drawPaintPanel;
    LinearLayout erasePanel;
    GridLineView gridLineView;
    FrameLayout editFrame;
    FrameLayout mainToolbar;
    FrameLayout subToolbar;
    SeekBar eraseSeekBar;
    SeekBar strokeSeekBar;
    SeekBar adjustmentSeekBar;
    StickerView selectedSticker;
    EditText stickerEditText;
    RecyclerView filterRecycler;
    FilterListAdapter filterAdapter;
    FontListAdapter fontAdapter;
    ImageView photoView;
    GPUImage gpuImage;
    PathDrawView drawView;
    Bitmap photoBitmap;
    Bitmap savedBitmap;
    Dialog loadingDialog;
    Dialog textDialog;
    /**
     * Current text-sticker colour, reset to black when the dialog is built and updated by the
     * colour seek bar.
     */
    int textColor;
    /**
     * Size the photo is fitted to inside the square edit frame, computed in setupViews with the
     * aspect ratio kept.
     */
    int photoHeight;
    int photoWidth;
    Typeface typeface;
    TextView adjustmentLabel;
    /**
     * Working adjustment values change live while the slider moves, and the saved* copies change
     * only on edit-save. Brightness and contrast use 0..100; saturation uses 0..512, where 256
     * means no change (256 / 256 = 1.0).
     */
    public int brightness = 0;
    public int savedBrightness = 0;
    public int contrast = 0;
    public int savedContrast = 0;
    public int saturation = 256;
    public int savedSaturation = 256;
    ArrayList<String> fontPaths = new ArrayList<>();
    ArrayList<GPUImageFilter> filters = new ArrayList<>();
    /**
     * Picks which working value the adjustment slider edits. It is compared by string against
     * "Contrast", "Brightness" and "Saturation".
     */
    String currentAdjustment = "Contrast";
    boolean drawing = false;
    int stickerIndex = 0;
    int paintColor = Color.RED;
    /**
     * Gesture state for onTouch: 0 idle, 1 one-finger drag, 2 two-finger pinch and rotate.
     */
    private int touchMode = 0;
    /**
     * Gesture anchors: savedMatrix and startPoint are captured when a finger goes down, and each
     * move rebuilds photoMatrix from them. startDistance and startAngle are the finger spacing and
     * angle when the second finger touches.
     */
    private PointF startPoint = new PointF();
    private Matrix photoMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private PointF midPoint = new PointF();
    private float startDistance = 1.0F;
    private float startAngle = 0.0F;
    private float rotation = 0.0F;
    /**
     * Non-null only while a two-finger gesture that began with ACTION_POINTER_DOWN is active;
     * rotation is applied only while this is set.
     */
    private float[] touchCoords = null;

    /**
     * Creates the drawing overlay at the size it is given and adds it after the existing children
     * of editFrame, so it sits above the photo. It starts in view state 0, the same state restored
     * whenever the draw panel closes.
     */
    private void initDrawView(int width, int height) {
        this.drawView = new PathDrawView(this, 0, width, height);
        this.drawView.setPaintColor(Color.RED);
        this.drawView.setDrawingCacheEnabled(true);
        this.editFrame.addView(this.drawView);
        this.setDrawState(0);
    }

    /**
     * Wraps sourceBitmap in a new full-frame StickerView, appends it to editFrame and
     * stickerViews, and makes it the only sticker in edit mode.
     */
    private void addStickerView() {
        StickerView stickerView = new StickerView(this);
        stickerView.setBitmap(this.sourceBitmap);
        stickerView.setOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onSelect(StickerView view) {
                // The old selection is turned off before the tapped sticker is turned on, so only
                // one sticker shows edit controls at a time.
                ImageEditingActivity.this.selectedSticker.setInEdit(false);
                ImageEditingActivity.this.selectedSticker = view;
                view.setInEdit(true);
            }

            @Override
            public void onBringToFront(StickerView stickerView) {
                // Reorders only stickerViews; this method does not touch editFrame's child order.
                // Example: [A, B, C] with A brought forward gives idx 0, and A is removed and
                // re-added to give [B, C, A]. If the sticker is already last, nothing changes.
                int idx = ImageEditingActivity.this.stickerViews.indexOf(stickerView);
                if (idx == ImageEditingActivity.this.stickerViews.size() - 1) {
                    return;
                } else {
                    ImageEditingActivity.this.stickerIndex = idx;
                    StickerView sticker = (StickerView) ImageEditingActivity.this.stickerViews.remove(idx);
                    ImageEditingActivity.this.stickerViews.add(ImageEditingActivity.this.stickerViews.size(), sticker);
                }
            }

            @Override
            public void onDelete() {
                // stickerView here is the captured local from addStickerView, so each listener
                // deletes exactly the sticker it was created for.
                ImageEditingActivity.this.stickerViews.remove(stickerView);
                ImageEditingActivity.this.editFrame.removeView(stickerView);
            }
        });
        FrameLayout.LayoutParams stickerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.editFrame.addView(stickerView, stickerLayoutParams);
        this.stickerViews.add(stickerView);
        this.selectSticker(stickerView);
    }

    /**
     * Opens the wheel colour dialog seeded with paintColor. The live-selection callback is empty,
     * so the colour changes only when OK is pressed. OK then updates paintColor, the picker button
     * tint and drawView's paint together.
     */
    private void showColorPicker() {
        ColorPickerDialogBuilder.with(this).setTitle("Choose color").initialColor(this.paintColor).wheelType(ColorPickerView.WHEEL_TYPE.FLOWER).density(12).setOnColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int selectedColor) {
            }
        }).setPositiveButton("ok", new ColorPickerClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                ImageEditingActivity.this.paintColor = selectedColor;
                ImageEditingActivity.this.colorPickerButton.setColorFilter(selectedColor);
                ImageEditingActivity.this.drawView.setPaintColor(selectedColor);
            }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).build().show();
    }

    /**
     * Builds the text-sticker dialog once (onCreate calls it), and addTextButton shows the same
     * instance each time. The dialog has two tabs, a font list and a colour bar, toggled by
     * fontButton and changeColorButton. Saving renders the typed text to a bitmap and adds it as a
     * sticker.
     */
    private void showTextDialog() {
        this.textDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.textDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.textDialog.setCancelable(true);
        this.textDialog.setContentView(R.layout.text_sticker_dialog);
        Button closeDialogButton = this.textDialog.findViewById(R.id.btnCloseText);
        Button saveTextButton = this.textDialog.findViewById(R.id.btnSaveText);
        Button fontButton = this.textDialog.findViewById(R.id.btnChangeFont);
        Button changeColorButton = this.textDialog.findViewById(R.id.btnChangeTextColor);
        ColorSeekBar colorSeekBar = this.textDialog.findViewById(R.id.colorText);
        colorSeekBar.setColorSeeds(R.array.colors);
        RecyclerView fontListRecycler = this.textDialog.findViewById(R.id.rcfont);
        final LinearLayout textColorPanel = this.textDialog.findViewById(R.id.llDrawTextColor);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        verticalLayoutManager.setSmoothScrollbarEnabled(true);
        fontListRecycler.setLayoutManager(verticalLayoutManager);
        this.stickerEditText = this.textDialog.findViewById(R.id.txtSticker);
        fontButton.setBackgroundResource(R.drawable.text_active);
        fontButton.invalidate();
        changeColorButton.setBackgroundResource(R.drawable.colour_inactive);
        changeColorButton.invalidate();
        textColorPanel.setVisibility(View.GONE);
        // fontAdapter must already exist here, which is why onCreate calls loadFonts before this
        // method.
        fontListRecycler.setAdapter(this.fontAdapter);
        fontListRecycler.setVisibility(View.VISIBLE);
        this.textColor = Color.parseColor("#000000");
        this.stickerEditText.setTextColor(this.textColor);

        // If the asset fails to load, typeface keeps its previous value (null on first use), and
        // setTypeface(null) falls back to the default font.
        try {
            this.typeface = Typeface.createFromAsset(this.getAssets(), "font/gigi.ttf");
        } catch (Exception e) {
        }

        this.stickerEditText.setTypeface(this.typeface);
        colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                ImageEditingActivity.this.textColor = color;
                ImageEditingActivity.this.stickerEditText.setHintTextColor(ImageEditingActivity.this.textColor);
                ImageEditingActivity.this.stickerEditText.setTextColor(ImageEditingActivity.this.textColor);
                ImageEditingActivity.this.stickerEditText.invalidate();
            }
        });
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageEditingActivity.this.textDialog.dismiss();
            }
        });
        saveTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text adds no sticker, but the dialog is dismissed in both cases.
                if (ImageEditingActivity.this.stickerEditText.getText().length() > 0) {
                    ImageEditingActivity.this.hideKeyboard(ImageEditingActivity.this.getApplicationContext(), ImageEditingActivity.this.stickerEditText.getWindowToken());
                    // Renders the text over the R.drawable.bb background at the EditText's
                    // measured size, using the current textColor and typeface.
                    Bitmap sticker = ImageEditingActivity.this.renderTextBitmap(ImageEditingActivity.this, R.drawable.bb, "" + ImageEditingActivity.this.stickerEditText.getText());
                    ImageEditingActivity.this.sourceBitmap = sticker;
                    ImageEditingActivity.this.addStickerView();
                }

                ImageEditingActivity.this.textDialog.dismiss();
            }
        });
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontListRecycler.setVisibility(View.VISIBLE);
                textColorPanel.setVisibility(View.GONE);
                changeColorButton.setBackgroundResource(R.drawable.colour_inactive);
                changeColorButton.invalidate();
                fontButton.setBackgroundResource(R.drawable.text_active);
                fontButton.invalidate();
            }
        });
        changeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontListRecycler.setVisibility(View.GONE);
                textColorPanel.setVisibility(View.VISIBLE);
                changeColorButton.setBackgroundResource(R.drawable.colour_active);
                changeColorButton.invalidate();
                fontButton.setBackgroundResource(R.drawable.text_inactive);
                fontButton.invalidate();
            }
        });
    }

    private void hideKeyboard(Context context, IBinder view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view, 0);
    }

    /**
     * Stores the midpoint of the first two pointers, e.g. (100,200) and (300,400) give (200,300);
     * onTouch uses it as the pinch-zoom pivot.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2.0F, (event.getY(0) + event.getY(1)) / 2.0F);
    }

    /**
     * Angle in degrees of the vector from pointer 1 to pointer 0, in the range -180..180; e.g. dx
     * 0 and dy 100 give 90. Only differences between two such angles are used.
     */
    private float computeAngle(MotionEvent event) {
        double deltaX = event.getX(0) - event.getX(1);
        double deltaY = event.getY(0) - event.getY(1);
        double radian = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radian);
    }

    /**
     * Sets the button of the outgoing adjustment back to its inactive image; the caller then
     * activates the new one, so only one looks selected.
     */
    private void updateAdjustButtons() {
        if (this.currentAdjustment.equals("Contrast")) {
            this.contrastButton.setBackgroundResource(R.drawable.black_inactive);
            this.contrastButton.invalidate();
        } else if (this.currentAdjustment.equals("Brightness")) {
            this.brightnessButton.setBackgroundResource(R.drawable.sunny_inactive);
            this.brightnessButton.invalidate();
        } else if (this.currentAdjustment.equals("Saturation")) {
            this.saturationButton.setBackgroundResource(R.drawable.moon_inactive);
            this.saturationButton.invalidate();
        }

    }

    /**
     * Rebuilds the photo's colour filter from the saved values only, and is used after commit or
     * revert. Each postConcat applies its matrix after the ones before it, so colours pass through
     * brightness, then contrast, then saturation. Contrast is divided by 20 in integer arithmetic,
     * so 0..100 becomes 0..5; e.g. 45 gives 2.
     */
    private void applyColorFilter() {
        ColorMatrix cm = new ColorMatrix();
        ColorMatrix brightnessMatrix = this.brightnessMatrix(this.savedBrightness);
        ColorMatrix contrastMatrix = this.contrastMatrix(this.savedContrast / 20);
        ColorMatrix saturationMatrix = this.saturationMatrix(this.savedSaturation);
        cm.postConcat(brightnessMatrix);
        cm.postConcat(contrastMatrix);
        cm.postConcat(saturationMatrix);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        this.photoView.setColorFilter(cf);
    }

    /**
     * Clears edit mode on any previous selection, then puts the given sticker in edit mode.
     */
    private void selectSticker(StickerView view) {
        if (this.selectedSticker != null) {
            this.selectedSticker.setInEdit(false);
        }

        this.selectedSticker = view;
        view.setInEdit(true);
    }

    /**
     * Clears drawView and reloads the committed paths, discarding strokes that were not saved.
     * drawView is created only in setupViews after the photo loads, so both helpers check for
     * null.
     */
    private void applyDrawPaths() {
        if (this.drawView != null) {
            this.drawView.clear();
            this.drawView.setPathArr(this.paths);
        }

    }

    private void setDrawState(int state) {
        if (this.drawView != null) {
            this.drawView.setViewState(state);
        }

    }

    private float computeSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Removes the slide file and passes it to AdManager.refreshMediaStore with an image MIME type.
     * SaveImageTask calls this right before writing the new JPEG to the same path.
     */
    void deleteAndScanFile(File file) {
        file.delete();
        AdManager.refreshMediaStore(this, file, "image/*");
        file.delete();
    }

    public Bitmap renderTextBitmap(Context context, int drawableId, String text) {
        Resources resources = context.getResources();
        Bitmap src = BitmapFactory.decodeResource(resources, drawableId);
        // getConfig can return null, so ARGB_8888 is used as the fallback for the copy.
        Bitmap.Config bitmapConfig = src.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        Bitmap bitmap = src.copy(bitmapConfig, true);
        // Scales the background to the EditText's measured size so the sticker matches the box
        // seen on screen; a zero measured width or height makes createScaledBitmap throw.
        bitmap = Bitmap.createScaledBitmap(bitmap, this.stickerEditText.getMeasuredWidth(), this.stickerEditText.getMeasuredHeight(), true);
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(this.textColor);
        textPaint.setTextSize(this.stickerEditText.getTextSize());
        textPaint.setTypeface(this.typeface);
        // The layout is as wide as the bitmap, so newX is always 0 and ALIGN_CENTER does the
        // horizontal centring. newY centres vertically: a height of 300 with text height 100 gives
        // 100, and text taller than the bitmap gives a negative offset that clips it.
        int textLayoutWidth = bitmap.getWidth();
        StaticLayout staticLayout = new StaticLayout(text, textPaint, textLayoutWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        int textLayoutHeight = staticLayout.getHeight();
        float newX = (float) ((bitmap.getWidth() - textLayoutWidth) / 2);
        float newY = (float) ((bitmap.getHeight() - textLayoutHeight) / 2);
        canvas.save();
        canvas.translate(newX, newY);
        staticLayout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * Runs once, after the photo bitmap has loaded. It sizes the edit frame, fits the photo,
     * creates the drawing overlay, looks up all controls and attaches the filter list.
     */
    @SuppressLint({"NewApi"})
    void setupViews() {
        this.mainToolbar = this.findViewById(R.id.mainToolbar);
        this.subToolbar = this.findViewById(R.id.subToolBar);
        this.subToolbar.setVisibility(View.GONE);
        this.mainToolbar.setVisibility(View.VISIBLE);
        this.editFrame = this.findViewById(R.id.llimgEdit);
        // The edit frame is a square whose sides equal the screen width.
        ViewGroup.LayoutParams editFrameLayoutParams = this.editFrame.getLayoutParams();
        editFrameLayoutParams.width = AdManager.getScreenWidth(this.getApplicationContext());
        editFrameLayoutParams.height = AdManager.getScreenWidth(this.getApplicationContext());
        this.editFrame.setLayoutParams(editFrameLayoutParams);
        this.gridLineView = this.findViewById(R.id.grid_line_view);
        this.photoView = this.findViewById(R.id.iv_Photo);
        this.photoView.setOnTouchListener(this);
        if (this.photoBitmap != null) {
            this.photoView.setImageBitmap(this.photoBitmap);
        }

        // Fits the longer side to the screen width and scales the other side in proportion.
        // Example: a 4000x3000 photo on a 1080-wide screen gives 1080x810 (3000*1080/4000).
        if (this.photoBitmap.getWidth() > this.photoBitmap.getHeight()) {
            this.photoWidth = AdManager.getScreenWidth(this.getApplicationContext());
            this.photoHeight = this.photoBitmap.getHeight() * AdManager.getScreenWidth(this.getApplicationContext()) / this.photoBitmap.getWidth();
        } else if (this.photoBitmap.getHeight() > this.photoBitmap.getWidth()) {
            this.photoHeight = AdManager.getScreenWidth(this.getApplicationContext());
            this.photoWidth = this.photoBitmap.getWidth() * AdManager.getScreenWidth(this.getApplicationContext()) / this.photoBitmap.getHeight();
        } else {
            this.photoWidth = AdManager.getScreenWidth(this.getApplicationContext());
            this.photoHeight = AdManager.getScreenWidth(this.getApplicationContext());
        }

        // Both scale factors are the same apart from integer rounding in photoWidth/photoHeight,
        // e.g. 1080/4000 = 0.27 on each axis.
        float scaleW = (float) this.photoWidth / (float) this.photoBitmap.getWidth();
        float scaleH = (float) this.photoHeight / (float) this.photoBitmap.getHeight();
        this.photoMatrix.postScale(scaleW, scaleH);
        // Centres the fitted image in the square frame; the 1080x810 example gets an offset of (0,
        // 135).
        float x = (float) (AdManager.getScreenWidth(this.getApplicationContext()) - this.photoWidth) / 2.0F;
        float y = (float) (AdManager.getScreenWidth(this.getApplicationContext()) - this.photoHeight) / 2.0F;
        this.photoMatrix.postTranslate(x, y);
        this.photoView.setImageMatrix(this.photoMatrix);
        this.photoView.invalidate();
        this.filterRecycler = this.findViewById(R.id.rcFilter);
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        filterLayoutManager.setSmoothScrollbarEnabled(true);
        this.filterRecycler.setLayoutManager(filterLayoutManager);
        this.adjustmentLabel = this.findViewById(R.id.txtAdjustment);
        this.drawPanel = this.findViewById(R.id.drawPanel);
        this.filterPanel = this.findViewById(R.id.llFilter);
        this.textPanel = this.findViewById(R.id.textPanel);
        this.adjustmentPanel = this.findViewById(R.id.llAdjustment);
        this.textColorPanel = this.findViewById(R.id.llDrawTextColor);
        this.drawPaintPanel = this.findViewById(R.id.llDrawPaint);
        this.editMenu = this.findViewById(R.id.ll_edit_menu);
        this.erasePanel = this.findViewById(R.id.llErase);
        this.colorPickerButton = this.findViewById(R.id.lldrawcolorbtn);
        this.colorPickerButton.setColorFilter(Color.RED);
        this.colorPickerButton.setOnClickListener(this);
        // The overlay uses the full screen width and height, while editFrame is only screen-width
        // square.
        this.initDrawView(AdManager.getScreenWidth(this.getApplicationContext()), AdManager.getScreenHeight(this.getApplicationContext()));
        this.adjustmentSeekBar = this.findViewById(R.id.sldAdjustment);
        this.adjustmentSeekBar.setOnSeekBarChangeListener(this);
        this.adjustmentSeekBar.setMax(100);
        this.eraseSeekBar = this.findViewById(R.id.sldErase);
        this.eraseSeekBar.setMax(100);
        this.eraseSeekBar.setProgress(this.drawView.getColorStroke());
        this.eraseSeekBar.setOnSeekBarChangeListener(this);
        this.strokeSeekBar = this.findViewById(R.id.sldStrock);
        this.strokeSeekBar.setOnSeekBarChangeListener(this);
        this.strokeSeekBar.setMax(100);
        // SeekBar.setMin exists only from API 26, hence the version check; below that the minimum
        // is 0 by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.adjustmentSeekBar.setMin(0);
            this.eraseSeekBar.setMin(0);
            this.strokeSeekBar.setMin(0);
        }

        // Both stroke sliders start from drawView's current colour stroke.
        this.strokeSeekBar.setProgress(this.drawView.getColorStroke());
        this.saveEditButton = this.findViewById(R.id.btnSaveEdit);
        this.saveEditButton.setOnClickListener(this);
        this.closeEditButton = this.findViewById(R.id.btnCloseEdit);
        this.closeEditButton.setOnClickListener(this);
        this.saveButton = this.findViewById(R.id.btnSave);
        this.backButton = this.findViewById(R.id.btnBack);
        this.saveButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.drawButton = this.findViewById(R.id.btnDraw);
        this.drawButton.setOnClickListener(this);
        this.adjustmentButton = this.findViewById(R.id.btnAdjustment);
        this.adjustmentButton.setOnClickListener(this);
        this.addFilterButton = this.findViewById(R.id.btnaddfilter);
        this.addFilterButton.setOnClickListener(this);
        this.addTextButton = this.findViewById(R.id.btnAddText);
        this.addTextButton.setOnClickListener(this);
        this.brightnessButton = this.findViewById(R.id.btnBrightness);
        this.brightnessButton.setOnClickListener(this);
        this.colorButton = this.findViewById(R.id.btnColor);
        this.colorButton.setOnClickListener(this);
        this.colorButton.setBackgroundResource(R.drawable.paint_sel);
        this.colorButton.invalidate();
        this.contrastButton = this.findViewById(R.id.btnContrast);
        this.contrastButton.setBackgroundResource(R.drawable.black_active);
        this.contrastButton.setOnClickListener(this);
        this.saturationButton = this.findViewById(R.id.btnSaturation);
        this.saturationButton.setOnClickListener(this);
        this.eraserButton = this.findViewById(R.id.btnErase);
        this.eraserButton.setOnClickListener(this);
        (new ImageEditingActivity.FilterListTask()).execute();
    }

    /**
     * Holds one instance of each of the thirteen filters; a list position equals the index later
     * passed back to applyFilter. The adapter is created only after the shared thumbnail has
     * loaded.
     */
    @SuppressLint({"StaticFieldLeak"})
    void initFilters() {
        this.filters.add(new FilterOne(this.getApplicationContext()));
        this.filters.add(new FilterTwo(this.getApplicationContext()));
        this.filters.add(new FilterThree(this.getApplicationContext()));
        this.filters.add(new FilterFour(this.getApplicationContext()));
        this.filters.add(new FilterFive(this.getApplicationContext()));
        this.filters.add(new FilterSix(this.getApplicationContext()));
        this.filters.add(new FilterSeven(this.getApplicationContext()));
        this.filters.add(new FilterEight(this.getApplicationContext()));
        this.filters.add(new FilterNine(this.getApplicationContext()));
        this.filters.add(new FilterTen(this.getApplicationContext()));
        this.filters.add(new FilterEleven(this.getApplicationContext()));
        this.filters.add(new FilterTwelve(this.getApplicationContext()));
        this.filters.add(new FilterThirteen(this.getApplicationContext()));
        Log.d("filterCount", "" + this.filters.size());
        (new AsyncTask<Void, Void, Void>() {
            Bitmap thumbnail;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Blocks the background thread until Glide decodes the thumbnail; on
                    // interruption or failure the thumbnail stays null and the adapter still gets
                    // built.
                    this.thumbnail = Glide.with(ImageEditingActivity.instance).asBitmap().load(R.drawable.filter_item).submit().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ImageEditingActivity.this.filterAdapter = new FilterListAdapter(ImageEditingActivity.this.getApplicationContext(), ImageEditingActivity.this.filters, this.thumbnail);
            }
        }).execute();
    }

    /**
     * Lists assets/font and stores each entry as "font/<name>", so changeFont can pass it straight
     * to createFromAsset. If listing throws, the list stays empty and the adapter shows no fonts.
     */
    void loadFonts() {
        AssetManager assetManager = this.getAssets();
        String[] fontList = new String[0];

        try {
            fontList = assetManager.list("font");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < fontList.length; ++i) {
            this.fontPaths.add("font/" + fontList[i]);
        }

        this.fontAdapter = new FontListAdapter(this.getApplicationContext(), this.fontPaths);
    }

    /**
     * Snapshots everything drawn in editFrame (photo, drawing and stickers) through its drawing
     * cache. The save button deselects the sticker first so its edit controls are not captured.
     * The bitmap is then scaled to a screen-width square and written by SaveImageTask.
     */
    public void saveEdit() {
        this.editFrame.setDrawingCacheEnabled(true);
        this.savedBitmap = this.editFrame.getDrawingCache();
        this.savedBitmap = Bitmap.createScaledBitmap(this.savedBitmap, AdManager.getScreenWidth(this.getApplicationContext()), AdManager.getScreenWidth(this.getApplicationContext()), true);
        this.editFrame.setDrawingCacheEnabled(false);
        (new ImageEditingActivity.SaveImageTask()).execute();
    }

    /**
     * Adds the value to the red, green and blue offsets and leaves alpha alone. Example: 40 turns
     * a channel of 100 into 140, and channels are clamped at 255.
     */
    public ColorMatrix brightnessMatrix(int brightness) {
        float brightnessLevel = (float) brightness * 1.0F;
        float[] matrix = new float[]{1.0F, 0.0F, 0.0F, 0.0F, brightnessLevel, 0.0F, 1.0F, 0.0F, 0.0F, brightnessLevel, 0.0F, 0.0F, 1.0F, 0.0F, brightnessLevel, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
        return new ColorMatrix(matrix);
    }

    /**
     * Scales each channel by contrast+1 and offsets it so that mid-grey 127.5 stays fixed
     * (127.5*scale + t = 127.5). Example: 2 gives scale 3 and t -255, so 100 becomes 45 and 200
     * becomes 345, clamped to 255. Alpha is also multiplied by scale, which keeps opaque pixels at
     * 255.
     */
    public ColorMatrix contrastMatrix(int contrast) {
        float contrastLevel = (float) contrast * 1.0F;
        float scale = contrastLevel + 1.0F;
        float t = (-0.5F * scale + 0.5F) * 255.0F;
        float[] matrix = new float[]{scale, 0.0F, 0.0F, 0.0F, t, 0.0F, scale, 0.0F, 0.0F, t, 0.0F, 0.0F, scale, 0.0F, t, 0.0F, 0.0F, 0.0F, scale, 0.0F};
        return new ColorMatrix(matrix);
    }

    /**
     * Closes the innermost open UI first: text dialog, then draw panel (strokes reverted), then
     * adjustment panel (values reverted), then filter panel. When nothing is open, the activity
     * finishes with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (this.textDialog.isShowing()) {
            this.textDialog.dismiss();
        } else if (this.drawPanel.getVisibility() == View.VISIBLE) {
            this.subToolbar.setVisibility(View.GONE);
            this.mainToolbar.setVisibility(View.VISIBLE);
            this.setDrawState(0);
            this.editMenu.setVisibility(View.VISIBLE);
            this.drawPanel.setVisibility(View.GONE);
            this.applyDrawPaths();
        } else if (this.adjustmentPanel.getVisibility() == View.VISIBLE) {
            this.subToolbar.setVisibility(View.GONE);
            this.mainToolbar.setVisibility(View.VISIBLE);
            this.editMenu.setVisibility(View.VISIBLE);
            this.adjustmentPanel.setVisibility(View.GONE);
            // Discards slider changes by copying the saved values back into the working ones and
            // re-applying the filter built from the saved values.
            this.brightness = this.savedBrightness;
            this.contrast = this.savedContrast;
            this.saturation = this.savedSaturation;
            this.applyColorFilter();
        } else if (this.filterPanel.getVisibility() == View.VISIBLE) {
            // The filter panel never swapped the toolbars when it opened, so only the menu and
            // panel visibility are restored here.
            this.editMenu.setVisibility(View.VISIBLE);
            this.filterPanel.setVisibility(View.GONE);
            this.filterRecycler.removeAllViews();
        } else {
            this.setResult(RESULT_CANCELED);
            this.finish();
        }

    }

    /**
     * Handles every click by comparing the view with each stored button. Opening a tool deselects
     * the current sticker and swaps in the sub-toolbar. Edit-save commits whichever of the draw or
     * adjustment panels is visible.
     */
    @Override
    public void onClick(View view) {
        if (view == this.closeEditButton) {
            this.onBackPressed();
        } else if (view == this.saveEditButton) {
            if (this.drawPanel.getVisibility() == View.VISIBLE) {
                if (this.drawView.getPathArr() != null) {
                    Log.d("Drawsave", "saved");
                    // Copies drawView's paths into a fresh list so that later strokes on drawView
                    // do not change the committed set.
                    this.paths = new ArrayList<>();
                    this.paths.addAll(this.drawView.getPathArr());
                }

                this.setDrawState(0);
                this.applyDrawPaths();
                this.editMenu.setVisibility(View.VISIBLE);
                this.drawPanel.setVisibility(View.GONE);
            } else if (this.adjustmentPanel.getVisibility() == View.VISIBLE) {
                this.editMenu.setVisibility(View.VISIBLE);
                this.adjustmentPanel.setVisibility(View.GONE);
                this.savedBrightness = this.brightness;
                this.savedContrast = this.contrast;
                this.savedSaturation = this.saturation;
                this.applyColorFilter();
            }

            this.subToolbar.setVisibility(View.GONE);
            this.mainToolbar.setVisibility(View.VISIBLE);
        } else if (view == this.saveButton) {
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }

            this.saveEdit();
        } else if (view == this.backButton) {
            this.setResult(RESULT_CANCELED);
            this.finish();
        } else if (view == this.drawButton) {
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }

            this.subToolbar.setVisibility(View.VISIBLE);
            this.mainToolbar.setVisibility(View.GONE);
            this.drawing = true;
            this.setDrawState(1);
            this.editMenu.setVisibility(View.GONE);
            this.adjustmentPanel.setVisibility(View.GONE);
            this.drawPanel.setVisibility(View.VISIBLE);
        } else if (view == this.adjustmentButton) {
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }

            this.subToolbar.setVisibility(View.VISIBLE);
            this.mainToolbar.setVisibility(View.GONE);
            this.editMenu.setVisibility(View.GONE);
            this.adjustmentPanel.setVisibility(View.VISIBLE);
            this.adjustmentLabel.setText(this.currentAdjustment);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.adjustmentSeekBar.setMin(0);
            }

            // The maximum is set before the progress because setProgress clamps to the current
            // maximum. For example, a saturation of 256 would be cut to 100 if the old maximum
            // were still in place.
            this.adjustmentSeekBar.setMax(this.currentAdjustment.equals("Saturation") ? 512 : 100);
            this.adjustmentSeekBar.setProgress(this.currentAdjustment.equals("Brightness") ? this.savedBrightness
                    : this.currentAdjustment.equals("Saturation") ? this.savedSaturation : this.savedContrast);
            this.drawPanel.setVisibility(View.GONE);
        } else if (view == this.addFilterButton) {
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }

            this.filterPanel.setVisibility(View.VISIBLE);
            this.editMenu.setVisibility(View.GONE);
            (new ImageEditingActivity.FilterListTask()).execute();
        } else if (view == this.addTextButton) {
            if (this.selectedSticker != null) {
                this.selectedSticker.setInEdit(false);
            }

            this.textDialog.show();
        } else if (view == this.brightnessButton) {
            this.updateAdjustButtons();
            this.brightnessButton.setBackgroundResource(R.drawable.sunny_active);
            this.currentAdjustment = "Brightness";
            this.adjustmentLabel.setText("Brightness");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.adjustmentSeekBar.setMin(0);
            }

            this.adjustmentSeekBar.setMax(100);
            this.adjustmentSeekBar.setProgress(this.savedBrightness);
        } else if (view == this.contrastButton) {
            this.updateAdjustButtons();
            this.contrastButton.setBackgroundResource(R.drawable.black_active);
            this.contrastButton.invalidate();
            this.currentAdjustment = "Contrast";
            this.adjustmentLabel.setText("Contrast");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.adjustmentSeekBar.setMin(0);
            }

            this.adjustmentSeekBar.setMax(100);
            this.adjustmentSeekBar.setProgress(this.savedContrast);
        } else if (view == this.saturationButton) {
            this.updateAdjustButtons();
            this.saturationButton.setBackgroundResource(R.drawable.moon_active);
            this.saturationButton.invalidate();
            this.currentAdjustment = "Saturation";
            this.adjustmentLabel.setText("Saturation");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.adjustmentSeekBar.setMin(0);
            }

            this.adjustmentSeekBar.setMax(512);
            this.adjustmentSeekBar.setProgress(this.savedSaturation);
        } else if (view == this.colorButton) {
            // Switches back to paint mode, restoring paintColor and the colour stroke width.
            this.eraserButton.setImageResource(R.drawable.eraser_inactive);
            this.eraserButton.invalidate();
            this.colorButton.setImageResource(R.drawable.colour_active);
            this.colorButton.invalidate();
            this.drawPaintPanel.setVisibility(View.VISIBLE);
            this.erasePanel.setVisibility(View.GONE);
            this.drawView.setPaintColor(this.paintColor);
            this.drawView.setStroke(this.drawView.getColorStroke());
        } else if (view == this.eraserButton) {
            this.eraserButton.setImageResource(R.drawable.eraser_active);
            this.eraserButton.invalidate();
            this.colorButton.setImageResource(R.drawable.colour_inactive);
            this.colorButton.invalidate();
            this.drawPaintPanel.setVisibility(View.GONE);
            this.erasePanel.setVisibility(View.VISIBLE);
            // A transparent paint colour is what drawView receives in eraser mode, together with
            // its eraser stroke width.
            this.drawView.setPaintColor(Color.TRANSPARENT);
            this.eraseSeekBar.setProgress(this.drawView.getEraserStroke());
            this.drawView.setStroke(this.drawView.getEraserStroke());
        } else if (view == this.colorPickerButton) {
            this.showColorPicker();
        }

    }

    @Override
    @SuppressLint({"StaticFieldLeak"})
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while the editor is open; the flag is added before super.onCreate.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        this.stickerViews = new ArrayList<>();
        this.setContentView(R.layout.activity_image_editing);
        this.gpuImage = new GPUImage(this);
        instance = this;
        // loadFonts has to come before showTextDialog because the dialog's font list uses
        // fontAdapter.
        loadFonts();
        showTextDialog();
        initFilters();
        // Shows the non-cancelable loading dialog, which PhotoLoadTarget removes once the photo is
        // ready.
        this.showDialog(0);
        // Keys Glide's cache on the last-modified time of the imageItems file at editPosition, so
        // a changed timestamp gives a fresh decode instead of a cached bitmap.
        RequestOptions optionsGlide = new RequestOptions().signature(new MediaStoreSignature("", new File(AdManager.imageItems.get(AdManager.editPosition).path).lastModified(), 0));
        Glide.with(this).asBitmap().load(AdManager.slides.get(AdManager.editPosition).path)
                .apply(optionsGlide)
                .into(new PhotoLoadTarget());


        View adHolder = findViewById(R.id.ntv);
        // The R.id.ntv view must be a NativeAdView for this cast to succeed.
        NativeAdView adView = (NativeAdView) adHolder;

        if (AdManager.isNetworkAvailable(ImageEditingActivity.this) ) {

            // With no ad cached in AdManager, a new native ad is requested and the holder is shown
            // only when it arrives; onAdClosed requests another. Otherwise the cached ad fills the
            // view at once.
            if (AdManager.nativeAd == null) {

                AdLoader.Builder nativeAdLoaderBuilder = new AdLoader.Builder(ImageEditingActivity.this, getResources().getString(R.string.nid));
                adLoader = nativeAdLoaderBuilder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        adHolder.setVisibility(View.VISIBLE);
                        AdManager.populateNativeAdView(ImageEditingActivity.this, nativeAd, adView);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                })
                .build();

                adLoader.loadAd(new AdRequest.Builder().build());

            } else {

                AdManager.populateNativeAdView(ImageEditingActivity.this, AdManager.nativeAd, adView);

                adHolder.setVisibility(View.VISIBLE);


            }
            AdManager.loadNativeAd(ImageEditingActivity.this);
        } else {

            // Without a network connection the ad area is hidden and no request is made.
            adHolder.setVisibility(View.GONE);

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 builds a dialog: a borderless, non-cancelable progress dialog. Any other id
        // returns whatever loadingDialog currently holds.
        if (id == 0) {
            this.loadingDialog = new Dialog(this);
            this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setContentView(R.layout.circle_progress_dialog);
        }

        return this.loadingDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle only if it still points to this activity, so a newer instance
        // is not cleared by an older one being destroyed.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Only user drags take effect, so the setProgress calls in onClick do not change any values.
     * The erase and stroke sliders both end in drawView.setStroke. The adjustment slider updates
     * the working value chosen by currentAdjustment and previews it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == this.eraseSeekBar) {
            if (!fromUser) {
                return;
            }
        } else {
            if (seekBar == this.adjustmentSeekBar) {
                if (fromUser) {
                    if (this.currentAdjustment.equals("Contrast")) {
                        this.contrast = progress;
                    } else if (this.currentAdjustment.equals("Brightness")) {
                        this.brightness = progress;
                    } else if (this.currentAdjustment.equals("Saturation")) {
                        this.saturation = progress;
                    }

                    // Preview uses the working values, not the saved ones; edit-save or back later
                    // decides whether they become saved or are thrown away.
                    ColorMatrix cm = new ColorMatrix();
                    ColorMatrix brightnessMatrix = this.brightnessMatrix(this.brightness);
                    ColorMatrix contrastMatrix = this.contrastMatrix(this.contrast / 20);
                    ColorMatrix saturationMatrix = this.saturationMatrix(this.saturation);
                    cm.postConcat(brightnessMatrix);
                    cm.postConcat(contrastMatrix);
                    cm.postConcat(saturationMatrix);
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
                    this.photoView.setColorFilter(cf);
                    return;
                }

                return;
            }

            if (seekBar != this.strokeSeekBar || !fromUser) {
                return;
            }
        }
        this.drawView.setStroke(progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Moves the photo by editing photoMatrix: one finger drags, and two fingers pinch-zoom and
     * rotate. Each move starts again from savedMatrix, so changes are measured from the gesture's
     * start and do not pile up. The handler returns true so it keeps getting the rest of the
     * gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.selectedSticker != null) {
            this.selectedSticker.setInEdit(false);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.savedMatrix.set(this.photoMatrix);
                this.startPoint.set(event.getX(), event.getY());
                this.touchMode = 1;
                this.touchCoords = null;
                this.gridLineView.setGridVisible(true);
                break;
            case MotionEvent.ACTION_UP:
                this.gridLineView.setGridVisible(false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.touchMode == 1) {
                    // Translating by the total offset from startPoint, not by the last step,
                    // avoids drift; e.g. moving from (50,50) to (80,60) shifts the photo by
                    // (30,10).
                    this.photoMatrix.set(this.savedMatrix);
                    float dx = event.getX() - this.startPoint.x;
                    float dy = event.getY() - this.startPoint.y;
                    this.photoMatrix.postTranslate(dx, dy);
                } else if (this.touchMode == 2) {
                    float newDist = this.computeSpacing(event);
                    // Pinch scale is the current spacing over the starting spacing, e.g. 300/200
                    // gives 1.5 about the midpoint. Spacing of 10 px or less is ignored to avoid
                    // tiny or unstable divisors.
                    if (newDist > 10.0F) {
                        this.photoMatrix.set(this.savedMatrix);
                        float scale = newDist / this.startDistance;
                        this.photoMatrix.postScale(scale, scale, this.midPoint.x, this.midPoint.y);
                    }

                    if (this.touchCoords != null && event.getPointerCount() == 2) {
                        this.rotation = this.computeAngle(event);
                        // Rotates by the change in finger angle since the second finger went down.
                        // The pivot is the matrix translation plus half the view size multiplied
                        // by the scale entry values[0].
                        float deltaAngle = this.rotation - this.startAngle;
                        float[] values = new float[9];
                        this.photoMatrix.getValues(values);
                        float x = values[2];
                        float y = values[5];
                        float xc = (float) (this.photoView.getWidth() / 2) * values[0];
                        float yc = (float) (this.photoView.getHeight() / 2) * values[0];
                        this.photoMatrix.postRotate(deltaAngle, x + xc, y + yc);
                    }
                }
                break;
            default:
                // Lifting any finger of a multi-touch gesture ends it, and the remaining finger
                // does not drag until a new ACTION_DOWN.
                if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_DOWN) {
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                        this.touchMode = 0;
                        this.touchCoords = null;
                    }
                } else {
                    // Pinch mode starts only when the two fingers are more than 10 px apart, but
                    // the start angle is recorded either way for rotation.
                    this.startDistance = this.computeSpacing(event);
                    if (this.startDistance > 10.0F) {
                        this.savedMatrix.set(this.photoMatrix);
                        this.computeMidPoint(this.midPoint, event);
                        this.touchMode = 2;
                    }

                    this.touchCoords = new float[4];
                    this.touchCoords[0] = event.getX(0);
                    this.touchCoords[1] = event.getX(1);
                    this.touchCoords[2] = event.getY(0);
                    this.touchCoords[3] = event.getY(1);
                    this.startAngle = this.computeAngle(event);
                }
        }

        this.photoView.setImageMatrix(this.photoMatrix);
        return true;
    }

    /**
     * Filters the unchanged photoBitmap each time, so filters replace each other instead of
     * stacking. Only photoView shows the result, and photoBitmap itself is not modified. The
     * position must be a valid index into filters (0..12).
     */
    public void applyFilter(int position) {
        Log.d("Position", "" + position);
        this.gpuImage.setFilter(this.filters.get(position));
        this.gpuImage.setImage(this.photoBitmap);
        this.photoView.setImageBitmap(this.gpuImage.getBitmapWithFilterApplied());
    }

    /**
     * position indexes fontPaths in the order loadFonts built it; the new typeface is used by the
     * preview text and by the next rendered sticker.
     */
    public void changeFont(int position) {
        this.typeface = Typeface.createFromAsset(this.getAssets(), this.fontPaths.get(position));
        this.stickerEditText.setTypeface(this.typeface);
    }

    /**
     * Maps slider values to a saturation factor by dividing by 256: 0 gives greyscale, 256 gives
     * 1.0 (unchanged) and 512 doubles saturation.
     */
    public ColorMatrix saturationMatrix(int saturation) {
        ColorMatrix cm = new ColorMatrix();
        float saturationLevel = (float) saturation / 256.0F;
        cm.setSaturation(saturationLevel);
        return cm;
    }

    /**
     * Receives the decoded photo, stores it, removes the loading dialog and only then builds the
     * editing UI with setupViews.
     */
    class PhotoLoadTarget extends SimpleTarget<Bitmap> {
        @Override
        public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition) {
            ImageEditingActivity.this.photoBitmap = bmp;
            ImageEditingActivity.this.removeDialog(0);
            ImageEditingActivity.this.setupViews();
        }
    }

    /**
     * Does no background work; onPostExecute runs on the main thread and attaches the current
     * filterAdapter to the recycler. The adapter is null until the initFilters task has finished.
     */
    class FilterListTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ImageEditingActivity.this.filterRecycler.removeAllViews();
            ImageEditingActivity.this.filterRecycler.setAdapter(ImageEditingActivity.this.filterAdapter);
        }
    }

    /**
     * Writes savedBitmap over the slide's file. The old file is removed first, then a JPEG at
     * quality 100 is written to the same path.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        String path = "";
        /**
         * Holds compress's result; it stays false if an IOException is thrown, so the caller
         * receives RESULT_CANCELED.
         */
        boolean saved;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                this.path = AdManager.slides.get(AdManager.editPosition).path;
                ImageEditingActivity.this.deleteAndScanFile(new File(this.path));
                File file = new File(this.path);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    this.saved = ImageEditingActivity.this.savedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ImageEditingActivity.this.setResult(this.saved ? RESULT_OK : RESULT_CANCELED);
            // Finishes the activity whether or not the write succeeded; the result code tells the
            // caller which.
            ImageEditingActivity.this.finish();
        }
    }
}
