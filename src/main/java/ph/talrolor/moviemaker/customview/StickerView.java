/*
 * The bitmap's position lives only in the translation held by matrix: setBitmap resets it, and it
 * is centred once the view has a size, either at once or from onSizeChanged. onDraw and
 * onTouchEvent both take the on-screen rectangle from mappedBounds, so the drawn border, the
 * delete handle and the hit tests agree. A down on the handle, only while in edit, calls onDelete.
 * A down inside the rectangle starts a drag and calls onSelect then onBringToFront, and moves
 * shift the matrix by the finger's delta.
 */
package ph.talrolor.moviemaker.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

// A bitmap sticker laid over the photo: a touch on it selects it, a drag moves it,
// and while in edit a border and a delete handle (top-left corner) are shown.
public class StickerView extends View {

    public interface OnStickerOperationListener {
        void onSelect(StickerView view);

        void onBringToFront(StickerView view);

        void onDelete();
    }

    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private RectF bounds = new RectF();
    private boolean inEdit;
    /**
     * Limits centring to once per bitmap, so a later size change does not move a sticker that has
     * been dragged.
     */
    private boolean placed;
    private boolean dragging;
    private float lastX;
    private float lastY;
    private float handleRadius;
    private Paint borderPaint;
    private Paint handlePaint;
    private Paint crossPaint;
    private OnStickerOperationListener operationListener;

    public StickerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(Color.RED);
        crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStrokeWidth(2 * density);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        matrix.reset();
        // Cleared so the new bitmap gets centred; if the view has no width yet, placeInCenter
        // returns and onSizeChanged centres it later.
        placed = false;
        placeInCenter();
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OnStickerOperationListener listener) {
        this.operationListener = listener;
    }

    private void placeInCenter() {
        if (placed || bitmap == null || getWidth() == 0) {
            return;
        }
        // With a 1000×800 view and a 200×100 bitmap the translation is (400, 350).
        matrix.setTranslate((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f);
        placed = true;
    }

    private RectF mappedBounds() {
        // Fills the one shared RectF, so each call overwrites the rectangle a previous caller
        // received.
        bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeInCenter();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);
        if (inEdit) {
            RectF r = mappedBounds();
            canvas.drawRect(r, borderPaint);
            // The handle is centred on the top-left corner of the mapped rectangle, so half of it
            // lies outside the sticker.
            canvas.drawCircle(r.left, r.top, handleRadius, handlePaint);
            float d = handleRadius / 2;
            canvas.drawLine(r.left - d, r.top - d, r.left + d, r.top + d, crossPaint);
            canvas.drawLine(r.left - d, r.top + d, r.left + d, r.top - d, crossPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF r = mappedBounds();
                // The handle is tested before the rectangle, so a touch on the part of it inside
                // the sticker deletes rather than drags.
                if (inEdit && Math.hypot(x - r.left, y - r.top) <= handleRadius) {
                    if (operationListener != null) {
                        operationListener.onDelete();
                    }
                    return true;
                }
                if (!r.contains(x, y)) {
                    // Returning false leaves touches outside the sticker to the views beneath it.
                    return false;
                }
                dragging = true;
                lastX = x;
                lastY = y;
                if (operationListener != null) {
                    operationListener.onSelect(this);
                    operationListener.onBringToFront(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Only the change since the last event is applied, so the sticker follows the
                    // finger without jumping to it.
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                // Reports the gesture as handled only if this view was dragging it.
                return wasDragging;
            default:
                return dragging;
        }
    }
}
