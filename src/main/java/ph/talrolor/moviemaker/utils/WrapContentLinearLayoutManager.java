/*
 * A LinearLayoutManager that lets a RecyclerView wrap its content. When either measure spec is not
 * EXACTLY, onMeasure measures children one by one, sums their sizes along the scroll axis, and
 * sizes the view to that sum plus padding, capped by the spec. childSize serves both as the output
 * of measureChild and as the size carried from one item to the next: positions that are not
 * measured reuse the last stored size, and before any measurement it holds defaults from
 * cacheChildSize. setOrientation clears it so a new axis reseeds it.
 */
package ph.talrolor.moviemaker.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    /**
     * [width, height] of the last measured child, or the seeded defaults.
     */
    private final int[] childSize = new int[2];

    /**
     * Scratch rect passed to calculateItemDecorationsForChild, reused to avoid allocating on each
     * measure.
     */
    private final Rect decorRect = new Rect();

    /**
     * Size in pixels along the scroll axis used before any child has been measured.
     */
    private int fallbackSize = 100;

    /**
     * Cached reflective handle to RecyclerView.LayoutParams.mInsetsDirty; static, so the lookup
     * happens once for all instances.
     */
    private static Field insetsDirtyField;
    /**
     * Turned off for good, across all instances, once the field lookup or write fails; the marking
     * then does nothing.
     */
    private static boolean reflectionEnabled = true;

    private int layoutMode = 0;

    private final RecyclerView recyclerView = null;

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(
            Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private boolean childrenMeasured;

    /**
     * Fills childSize only while both entries are zero, so the first call wins until setOrientation clears it.
     * Example: vertical with width 720 gives [720, 100].
     */
    private void cacheChildSize(int widthSize, int heightSize, boolean fillOrientation) {
        if (childSize[0] != 0 || childSize[1] != 0) {
            // The cached child size is already populated. Don't overwrite it.
            return;
        }

        if (fillOrientation) {
            // Children fill the width; the fallback size is used for the height.
            childSize[0] = widthSize;
            childSize[1] = fallbackSize;
        } else {
            // reverse case
            childSize[0] = fallbackSize;
            childSize[1] = heightSize;
        }
    }

    /**
     * Sets RecyclerView's internal insets-dirty flag on the child's layout params so its
     * decoration insets are recomputed rather than reused. On failure, reflection is disabled and
     * measuring goes on without it.
     */
    private static void markInsetsDirty(RecyclerView.LayoutParams layoutParams) {
        if (!reflectionEnabled) {
            return;
        }

        // Marks the child's cached decor insets as dirty via reflection.
        try {
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                insetsDirtyField.setAccessible(true);
            }
            insetsDirtyField.set(layoutParams, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            disableReflection();
        }
    }

    public static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Measures one adapter position against the given parent specs and writes its decorated size
     * plus margins into dimensions. If the recycler cannot supply the view, dimensions keeps its
     * previous values.
     */
    private void measureChild(
            RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        final View child;
        try {
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // Skip positions the recycler can no longer provide.
            return;
        }
        final RecyclerView.LayoutParams layoutParams =
                (RecyclerView.LayoutParams) child.getLayoutParams();

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hMargin = layoutParams.leftMargin + layoutParams.rightMargin;
        final int vMargin = layoutParams.topMargin + layoutParams.bottomMargin;

        // Marked before the decoration query so the insets reflect the current decorations.
        markInsetsDirty(layoutParams);
        calculateItemDecorationsForChild(child, decorRect);
        final int hDecoration = getLeftDecorationWidth(child) + getRightDecorationWidth(child);
        final int vDecoration = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        // Padding, margins and decorations are passed as used space, so the child spec reflects
        // only what is left; the canScroll flag lets the child size itself freely along the scroll
        // axis.
        final int childWidthSpec =
                RecyclerView.LayoutManager.getChildMeasureSpec(
                        widthSpec, hPadding + hMargin + hDecoration, layoutParams.width, canScrollHorizontally());
        final int childHeightSpec =
                RecyclerView.LayoutManager.getChildMeasureSpec(
                        heightSpec, vPadding + vMargin + vDecoration, layoutParams.height, canScrollVertically());
        child.measure(childWidthSpec, childHeightSpec);

        dimensions[0] = getDecoratedMeasuredWidth(child) + layoutParams.leftMargin + layoutParams.rightMargin;
        dimensions[1] = getDecoratedMeasuredHeight(child) + layoutParams.bottomMargin + layoutParams.topMargin;

        // Marked again so the insets computed for this temporary measurement are not reused when
        // the child is actually laid out.
        markInsetsDirty(layoutParams);
        // Returns the temporary view to the recycler.
        recycler.recycleView(child);
    }

    private static void disableReflection() {
        reflectionEnabled = false;
    }

    @Override
    public void setOrientation(int orientation) {
        // childSize can be null here when the superclass constructor calls this override, because
        // this class's field initializers have not run yet.
        if (childSize != null && getOrientation() != orientation) {
            childSize[0] = 0;
            childSize[1] = 0;
        }
        super.setOrientation(orientation);
    }

    @Override
    public void onMeasure(
            RecyclerView.Recycler recycler,
            RecyclerView.State state,
            int widthSpec,
            int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int width = View.MeasureSpec.getSize(widthSpec);
        final int height = View.MeasureSpec.getSize(heightSpec);
        // These flags are true whenever the spec sets a bound (AT_MOST or EXACTLY), not only when
        // the view scrolls.
        final boolean widthScrollingEnabled = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean heightScrollingEnabled = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean widthExact = widthMode == View.MeasureSpec.EXACTLY;
        final boolean heightExact = heightMode == View.MeasureSpec.EXACTLY;
        final int unspecifiedSpec = unspecifiedMeasureSpec();

        // The parent fixes both sizes, so there is nothing to wrap and the default measurement
        // applies.
        if (widthExact && heightExact) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean vertical = getOrientation() == VERTICAL;

        cacheChildSize(width, height, vertical);
        // Empties the recycler's scrap and cached views before views are fetched for measuring.
        recycler.clear();

        final int stateItemCount = state.getItemCount();
        final int itemCount = getItemCount();

        int measuredWidth = 0;
        int measuredHeight = 0;

        // Sum up children along the scrolling axis until the available space is filled.
        for (int i = 0; i < itemCount; i++) {
            if (vertical) {
                // Positions beyond the state's item count are not measured; they add the last
                // stored size again.
                if (!childrenMeasured && i < stateItemCount) {
                    measureChild(recycler, i, width, unspecifiedSpec, childSize);
                }
                measuredHeight += childSize[1];
                if (i == 0) {
                    // The cross-axis size comes from the first item only.
                    measuredWidth = childSize[0];
                }
                // With a bounded height, the loop stops as soon as the sum fills it, so long lists
                // are not measured in full. Example: 120-pixel rows in AT_MOST 600 stop after the
                // fifth row.
                if (heightScrollingEnabled && measuredHeight >= height) {
                    break;
                }
            } else {
                if (!childrenMeasured && i < stateItemCount) {
                    measureChild(recycler, i, unspecifiedSpec, height, childSize);
                }
                measuredWidth += childSize[0];
                if (i == 0) {
                    measuredHeight = childSize[1];
                }
                if (widthScrollingEnabled && measuredWidth >= width) {
                    break;
                }
            }
        }

        int finalWidth;
        if (widthExact) {
            finalWidth = width;
        } else {
            // Content size plus getPaddingLeft() + getPaddingRight(), capped at the spec size when one is given. Example:
            // 648 + 16 with AT_MOST 600 gives 600.
            finalWidth = measuredWidth + (getPaddingLeft() + getPaddingRight());
            if (widthScrollingEnabled) {
                finalWidth = Math.min(finalWidth, width);
            }
        }

        int finalHeight;
        if (heightExact) {
            finalHeight = height;
        } else {
            // Same rule as the width: padding is added, and the total is capped when the spec is
            // bounded.
            finalHeight = measuredHeight + (getPaddingTop() + getPaddingBottom());
            if (heightScrollingEnabled) {
                finalHeight = Math.min(finalHeight, height);
            }
        }

        setMeasuredDimension(finalWidth, finalHeight);

        // Sets over-scroll to always when the measured size reaches the bound along the scroll
        // axis, and to never otherwise.
        if (recyclerView != null && layoutMode == 1) {
            final boolean filled = (!vertical || heightScrollingEnabled && finalHeight >= height)
                    && (vertical || widthScrollingEnabled && finalWidth >= width);
            ViewCompat.setOverScrollMode(recyclerView, filled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
        }
    }
}
