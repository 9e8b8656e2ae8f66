// Stand-in for ColorSeekBar (com.github.rtugeek:colorseekbar), which no registry here serves:
// a bar shaded through the colour seeds; touching or dragging along it picks the colour there.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {
    private static final int MAX_POSITION = 100;
    private int[] colorSeeds = {Color.BLACK, Color.WHITE};
    private int position;
    private OnColorChangeListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4);
    }

    public void setColorSeeds(int resId) {
        TypedArray array = getResources().obtainTypedArray(resId);
        colorSeeds = new int[array.length()];
        for (int i = 0; i < colorSeeds.length; i++) {
            colorSeeds[i] = array.getColor(i, Color.BLACK);
        }
        array.recycle();
        invalidate();
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    private int colorAt(int position) {
        float x = position * (colorSeeds.length - 1) / (float) MAX_POSITION;
        int i = Math.min((int) x, colorSeeds.length - 2);
        float f = x - i;
        int a = colorSeeds[i], b = colorSeeds[i + 1];
        return Color.rgb((int) (Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        barPaint.setShader(new LinearGradient(r, 0, getWidth() - r, 0, colorSeeds, null, Shader.TileMode.CLAMP));
        canvas.drawRect(r, r / 2, getWidth() - r, r * 1.5f, barPaint);
        canvas.drawCircle(r + (getWidth() - 2 * r) * position / MAX_POSITION, r, r - 2, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float r = getHeight() / 2f;
            float f = (event.getX() - r) / Math.max(1, getWidth() - 2 * r);
            position = Math.round(Math.max(0, Math.min(1, f)) * MAX_POSITION);
            invalidate();
            if (listener != null) {
                // alphaBarPosition is always 0 in this stub, which draws no alpha bar, unlike the
                // library, which can show one.
                listener.onColorChangeListener(position, 0, colorAt(position));
            }
        }
        return true;
    }
}
