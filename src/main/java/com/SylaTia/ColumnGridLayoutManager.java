/*
 * A GridLayoutManager that, when column layout is on, raises the requested span count. Each column
 * on the actual list then stays close to the width it would have across the screen's shortest
 * side. The requested count is kept in spanCount while the superclass holds the computed one. The
 * count is recomputed on attach, and once more after the first layout if the view had no width
 * yet.
 */
package com.SylaTia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep the view alive; cleared on detach so computeSpanCount
     * falls back to the requested count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Last count passed to setSpanCount; each recompute starts from it, so adjustments never build
     * on one another.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * requestedSpanCount must be at least 1, since the column width is divided by it in the
     * column-layout case.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return requestedSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // if the width is zero, the recyclerView hasn't been measured yet, so wait
            // until it has before adjusting spanCount.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return requestedSpanCount;
        } else {
            // Determine spanCount based on the width of the list and a "standard" column width,
            // derived from ThemeUtils.getShortestScreenSide(context) and the requested span count.
            final Context context = recyclerView.getContext();

            if (ThemeUtils.usesColumnLayout(context)) {
                final int listWidth = recyclerView.getWidth();

                final int columns_old = requestedSpanCount;
                int columns_new = columns_old;
                final int columnWidth = ThemeUtils.getShortestScreenSide(context);
                final int expectedColumnWidth = columnWidth / columns_old;

                // Tries the requested count through requested plus 8 and keeps the one whose width
                // is closest to the expected width, stopping once the difference grows. Example:
                // requested 2 and shortest side 1080 give 540. A 1920 list gives widths 960, 640,
                // 480 and 384, with differences 420, 100, 60 and 156, so the loop breaks at 5 and
                // returns 4.
                int bestDifference = Integer.MAX_VALUE;
                int lastBestDifference = Integer.MAX_VALUE;
                for (int shift = 0; shift < 9; ++shift) {
                    final int curGuessOfColumns = columns_old + shift;
                    final int curTryWidth = listWidth / curGuessOfColumns;
                    final int difference = Math.abs(curTryWidth - expectedColumnWidth);
                    if (difference < bestDifference) {
                        bestDifference = difference;
                        columns_new = curGuessOfColumns;
                    } else if (difference > lastBestDifference) {
                        // if this difference is greater than the previous one and a local
                        // best guess has already been established, then we can stop calculating
                        break;
                    }
                    lastBestDifference = difference;
                }

                return columns_new;
            } else {
                recyclerView.getWidth();
                return requestedSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Set first because computeSpanCount reads it; the result goes to super.setSpanCount so
        // spanCount keeps the requested value.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        // recompute spanCount, in case the width is set
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // onAttachedToWindow and SpanCountUpdater later replace the superclass count with a
        // computed one without touching this field.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener: it removes itself at the first global layout, then recomputes from the
     * requested count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;
            // removeGlobalOnLayoutListener is the method name before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // computeSpanCount reads recyclerViewRef, not the held view, so if the view was
            // detached meanwhile the requested count is restored.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
