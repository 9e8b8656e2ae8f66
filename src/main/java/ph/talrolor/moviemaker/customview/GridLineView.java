/*
 * Starts invisible and is shown or hidden through setGridVisible; when drawn it splits its own
 * size into thirds with two vertical and two horizontal lines.
 */
package ph.talrolor.moviemaker.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// 3x3 guide lines over the photo, shown while the photo is dragged.
public class GridLineView extends View {
    private Paint linePaint;

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        // One density-independent pixel wide at any screen density.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        setVisibility(INVISIBLE);
    }

    public void setGridVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        for (int i = 1; i < 3; i++) {
            // For i = 1 and 2; with width 900 the vertical lines fall at x = 300 and 600.
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, linePaint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, linePaint);
        }
    }
}
