package com.pelberia.Trumpsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.v7.widget.GridLayoutManager} with a dynamic number of
 * columns based on a target column width derived from the span count given as
 * constructor argument.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak so this manager does not keep a detached RecyclerView alive. It holds null while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * One-shot: it removes itself before changing the span count, since that change triggers
     * another layout pass.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
            private RecyclerView recyclerView;

            public SpanCountListener(RecyclerView rv) {
                super();
                recyclerView = rv;
            }

            @SuppressWarnings("deprecation")
            @Override
            public final void onGlobalLayout() {
                // API levels below 16 only offer the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
            }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the given count unchanged when detached, not yet measured or not on a tablet. On
     * tablets it tries spanCount to spanCount + 8 and keeps the count whose column width is
     * closest to screen width / spanCount, so it never returns fewer. Example: screen 1200 and
     * spanCount 3 give a target of 400. In a 900-wide view, 3 columns are 300 wide (off by 100)
     * and 4 are 225 (off by 175), so 3 is returned.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) { // recyclerView has not been measured yet: defer this action until the layout is complete
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (UiUtils.isTablet(context)) {
            int minTolerance = Integer.MAX_VALUE;
            int minSpanCount = spanCount;
            int recyclerViewWidth = recyclerView.getWidth();
            int targetColumnWidth = (UiUtils.getScreenWidth(context)) / spanCount; // This is the ideal width for the columns this GridLayoutManager deals with.
            int lastSpanCountWidthDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) { // Find the best span count for the RecyclerView width this GridLayoutManager is being measured with.
                int spanCountWidth = recyclerViewWidth / (spanCount + i);
                int spanCountWidthDiff = Math.abs(spanCountWidth - targetColumnWidth);

                if (spanCountWidthDiff < minTolerance) {
                    minTolerance = spanCountWidthDiff;
                    minSpanCount = spanCount + i;
                }
                else if (spanCountWidthDiff > lastSpanCountWidthDiff) { // we have reached the span count with the smallest width difference: provide its span count
                    return minSpanCount;
                }

                lastSpanCountWidthDiff = spanCountWidthDiff;
            }

            return minSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);

        // Recomputed on every attach, since the best count depends on this view's width.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

}
