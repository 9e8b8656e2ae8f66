// Stand-in for the color picker library (com.github.QuadFlask:colorpicker), which no registry here serves:
// swatches in `density` columns (hues, in rows of lighter and darker shades, and a grey row);
// tapping one selects its colour and tells the OnColorSelectedListener.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    public enum WHEEL_TYPE {FLOWER, CIRCLE}

    private static final float[][] SHADES = {{0.3f, 1f}, {0.6f, 1f}, {1f, 1f}, {1f, 0.7f}, {1f, 0.4f}};
    public int density = 10;
    public WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    public int selectedColor;
    public OnColorSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
    }

    private int colorAt(int column, int row) {
        if (row == SHADES.length) {
            int grey = 255 - 255 * column / (density - 1);
            return Color.rgb(grey, grey, grey);
        }
        return Color.HSVToColor(new float[]{360f * column / density, SHADES[row][0], SHADES[row][1]});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width / density * (SHADES.length + 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) density;
        for (int row = 0; row <= SHADES.length; row++) {
            for (int column = 0; column < density; column++) {
                int color = colorAt(column, row);
                float x = (column + 0.5f) * cell, y = (row + 0.5f) * cell;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                // Both wheel types draw the swatches in this grid here, FLOWER as dots and CIRCLE
                // as squares, unlike the library, which lays its swatches around a wheel.
                if (wheelType == WHEEL_TYPE.FLOWER) {
                    canvas.drawCircle(x, y, cell * 0.4f, paint);
                } else {
                    canvas.drawRect(x - cell * 0.4f, y - cell * 0.4f, x + cell * 0.4f, y + cell * 0.4f, paint);
                }
                if (color == selectedColor) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(cell / 12);
                    paint.setColor(Color.GRAY);
                    canvas.drawCircle(x, y, cell * 0.48f, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float cell = getWidth() / (float) density;
            int column = Math.min(density - 1, (int) (event.getX() / cell));
            int row = Math.min(SHADES.length, (int) (event.getY() / cell));
            selectedColor = colorAt(Math.max(0, column), Math.max(0, row));
            invalidate();
            if (listener != null) {
                listener.onColorSelected(selectedColor);
            }
        }
        return true;
    }
}
