package ph.talrolor.moviemaker.animbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that, while its progress is between 1 and 99, shows a circular progress arc in place of its text
 * (a turning arc in indeterminate mode) and shows its text again, as the done state, at 100.
 */
public class CircularProgressButton extends Button {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;
    private boolean indeterminate;

    public CircularProgressButton(Context context) {
        this(context, null);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x33FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(getCurrentTextColor());
        setClickable(true);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setIndeterminateProgressMode(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress <= 0 || progress >= 100) {
            super.onDraw(canvas);   // idle or done: the button's text
            return;
        }
        float size = Math.min(getWidth(), getHeight()) - 2 * arcPaint.getStrokeWidth();
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        arcBounds.set(left, top, left + size, top + size);
        canvas.drawOval(arcBounds, trackPaint);
        if (indeterminate) {
            // a quarter arc that turns twice while the progress runs from 0 to 100
            canvas.drawArc(arcBounds, progress * 7.2f - 90, 90, false, arcPaint);
        } else {
            canvas.drawArc(arcBounds, -90, progress * 3.6f, false, arcPaint);
        }
    }
}
