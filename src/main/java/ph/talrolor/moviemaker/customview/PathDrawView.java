/*
 * A finger-drawing surface that keeps strokes in an off-screen bitmap and replays saved strokes
 * onto it. In editing mode, touch events build a smoothed path that is painted into the bitmap as
 * it moves; on release the path is copied into a DrawPath and added to the stroke list. onDraw
 * shows the bitmap and, for coloured strokes, the path in progress. A transparent paint colour
 * switches the paint to erasing, which clears pixels in the bitmap. setPathArr and getPathArr let
 * callers save and restore the drawing.
 */
package ph.talrolor.moviemaker.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import ph.talrolor.moviemaker.model.DrawPath;

public class PathDrawView extends View {

    private enum ViewMode {
        VIEWING, EDITING
    }

    /**
     * Finished strokes in drawing order; each records colour, path copy and both widths.
     */
    ArrayList<DrawPath> strokes = new ArrayList<>();
    boolean needsResize = false;
    Context context;
    int width;
    int height;
    /**
     * Eraser and colour widths are tracked apart so each mode keeps its own last size.
     */
    int eraserStroke = 20;
    int colorStroke = 20;
    private Paint strokePaint;
    private Bitmap bitmap;
    private Canvas canvas;
    private ViewMode state = ViewMode.VIEWING;

    private Paint bitmapPaint;
    private Path currentPath;

    private float lastX;
    private float lastY;

    public PathDrawView(Context context, int viewMode, int width, int height) {
        super(context);
        this.context = context;
        this.width = width;
        this.height = height;
        currentPath = new Path();
        bitmapPaint = new Paint();
        bitmapPaint.setColor(0xffff0000);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeJoin(Join.ROUND);
        strokePaint.setStrokeCap(Cap.ROUND);
        strokePaint.setStrokeWidth(20);
        strokePaint.setXfermode(null);
        strokePaint.setAlpha(0xff);
        // Off-screen layer that receives every stroke; onDraw copies it to the screen.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /**
     * Replaces the path, list and bitmap with fresh ones, so all drawn content is discarded.
     */
    public void clear() {
        this.destroyDrawingCache();
        currentPath = new Path();
        strokes = new ArrayList<>();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        invalidate();
    }

    public int getColorStroke() {
        return colorStroke;
    }

    public int getEraserStroke() {
        return eraserStroke;
    }

    public ArrayList<DrawPath> getPathArr() {
        return strokes;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // When erasing, the live path is not previewed because touchMove already clears pixels
        // directly in the bitmap.
        if (!needsResize) {
            if (strokePaint.getColor() == Color.TRANSPARENT) {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            } else {
                strokePaint.setXfermode(null);
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
                canvas.drawPath(currentPath, strokePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In viewing mode the event is not consumed, so touches pass to views underneath.
        if (state == ViewMode.VIEWING)
            return false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                break;
            // Other actions are consumed without a redraw.
            default:
                return true;
        }

        invalidate();
        return true;
    }

    public void setPaintColor(int color) {
        strokePaint.setColor(color);
    }

    /**
     * Strokes are painted over the current bitmap without clearing it first, so callers wanting
     * only the given strokes should call clear before this.
     */
    public void setPathArr(ArrayList<DrawPath> paths) {
        strokes = new ArrayList<>();
        if (paths == null)
            return;
        strokes.addAll(paths);
        int pathCount = strokes.size();
        int strokeSize = 0;
        Paint pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setDither(true);
        pathPaint.setStyle(Style.STROKE);
        pathPaint.setStrokeJoin(Join.ROUND);
        pathPaint.setStrokeCap(Cap.ROUND);
        // Width is chosen by colour: a stroke with eraserStroke 30 and colorStroke 10 that is
        // transparent is drawn with CLEAR at width 30.
        for (int i = 0; i < pathCount; i++) {
            // A transparent color marks an eraser stroke.
            if (strokes.get(i).color == Color.TRANSPARENT) {
                pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                strokeSize = strokes.get(i).eraserStroke;
            } else {
                pathPaint.setXfermode(null);
                pathPaint.setColor(strokes.get(i).color);
                strokeSize = strokes.get(i).colorStroke;
            }
            pathPaint.setStrokeWidth(strokeSize);
            canvas.drawPath(strokes.get(i).path, pathPaint);
        }
        invalidate();
    }

    /**
     * The width is filed under eraser or colour by the current paint colour, so setPaintColor
     * should be called before this to size the intended mode.
     */
    public void setStroke(int stroke) {
        if (strokePaint.getColor() == Color.TRANSPARENT)
            eraserStroke = stroke;
        else
            colorStroke = stroke;
        strokePaint.setStrokeWidth(stroke);
    }

    public void setViewState(int state) {
        // 0 means viewing; any other value enables editing.
        this.state = state == 0 ? ViewMode.VIEWING : ViewMode.EDITING;
    }

    private void touchDown(float x, float y) {
        currentPath.reset();
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
        // The bitmap is rebuilt at full display size from the window metrics, which requires the
        // context to be an Activity.
        if (needsResize) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        needsResize = false;
    }

    private void touchMove(float x, float y) {

        // Example: from last point (10,10), a move to (12,13) gives dx 2 and dy 3 and adds
        // nothing; a move to (16,10) gives dx 6 and curves to the midpoint (13,10).
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // Smooth the stroke with a quadratic curve once the finger moved far enough.
        if (dx >= 4 || dy >= 4) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        // The whole current path is redrawn into the bitmap on every move, so erasing takes effect
        // immediately.
        canvas.drawPath(currentPath, strokePaint);
    }

    private void touchUp() {
        // Closes the path at the last accepted point so short final movements under the threshold
        // still end the stroke.
        currentPath.lineTo(lastX, lastY);
        canvas.drawPath(currentPath, strokePaint);
        // onDraw sets the transfer mode again from the colour before the next stroke is drawn.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        if (strokes != null) {
            DrawPath path = new DrawPath();
            path.color = strokePaint.getColor();
            // A copy is stored because currentPath is reset and reused for the next stroke.
            path.path = new Path(currentPath);
            path.eraserStroke = getEraserStroke();
            path.colorStroke = getColorStroke();
            strokes.add(path);
        }
        currentPath.reset();
    }
}
