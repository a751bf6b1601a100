package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A specialization of {@link GridLayoutManager} that automatically adjusts {@link RecyclerView}
 * columns to match standard column width.
 * This can yield nonuniform column counts to avoid having very wide or very narrow columns
 * depending on the screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int columns;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Returns minSpans unchanged when detached, not yet measured or not wide; otherwise picks the
     * span count whose column width is nearest a target width.
     */
    protected final int computeSpanCount(int minSpans) {
        RecyclerView recycler = this.recyclerRef.get();
        if (recycler == null) {
            return minSpans;
        }
        if (recycler.getWidth() == 0) {
            // Width is zero before the first layout, so the count is recomputed once a layout pass
            // has run.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recycler));
            return minSpans;
        }
        Context context = recycler.getContext();
        // Only adjust the span count on wide layouts.
        if (ThemeUtils.isWideLayout(context)) {
            int recyclerWidth = recycler.getWidth();
            int standardWidth = ThemeUtils.getStandardWidth(context);
            // Target column width is the standard width split over the minimum count, e.g. 960 / 3
            // = 320.
            int standardColumns = standardWidth / minSpans;

            int bestDelta = Integer.MAX_VALUE;
            int bestSpans = minSpans;
            int lastDiff = Integer.MAX_VALUE;

            // Compute new span count by increasing from the minimum
            // until we find the best match.
            for (int i = 0; i < 9; i++) {
                final int spans = minSpans + i;
                final int columnWidth = recyclerWidth / spans;
                final int columnDiff = Math.abs(columnWidth - standardColumns);
                if (columnDiff < bestDelta) {
                    bestDelta = columnDiff;
                    bestSpans = spans;
                } else if (columnDiff > lastDiff) {
                    // We can stop early because we're
                    // only moving further and further away.
                    break;
                }
                lastDiff = columnDiff;
            }
            return bestSpans;
        } else {
            return minSpans;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Held weakly so the manager does not keep a detached view alive.
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records a count set from outside as the minimum for later recomputations.
        columns = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recycler) {
            this.recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recycler = this.recyclerView;
            // The removal method was renamed in API 16; the old name covers earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the span change, which triggers another layout, does not call
                // this listener again.
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }
}
