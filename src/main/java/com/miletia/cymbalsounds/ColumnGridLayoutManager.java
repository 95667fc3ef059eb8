package com.miletia.cymbalsounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on tablets, picks a column count whose column width on the actual view
 * is close to the screen height divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The count asked for: the constructor's, or the last one that a caller passed to
     * setSpanCount(). The counts computed from it don't replace it.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the given count unchanged when the view is not attached, has no width yet, or the
     * device is not a tablet.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView;
        if((recyclerView = recyclerViewRef.get()) != null) {
            // must wait until the recycler view gets its real width
            if(recyclerView.getWidth() == 0) {
                // The listener calls this method again once layout has given the view a width,
                // then removes itself.
                GridSpanUpdateListener listener = new GridSpanUpdateListener(recyclerView);
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            }
            else {
                Context ctx = recyclerView.getContext();
                // find out if the current device is detected as a tablet or not
                if(ScreenUtils.isTablet(ctx)) {
                    /* Starting from spanCount, look for the column count whose column width on the
                     * current view width is closest to the width of a column obtained by splitting
                     * the screen size into spanCount columns; the search stops as soon as the
                     * difference grows again.
                     */
                    int viewWidth = recyclerView.getWidth(),
                            screenHeight = ScreenUtils.getScreenHeight(ctx);

                    // Example: height 1200 and spanCount 4 give a target of 300. With a width of
                    // 1920, counts 4, 5 and 6 give 480, 384 and 320, differences 180, 84 and 20.
                    // Count 7 gives 274, difference 26, which is larger than the last one, so 6 is
                    // chosen.
                    int wantedColumnWidth = screenHeight / spanCount;

                    int optimalSpanCount = spanCount;
                    int diffWithWantedColumnWidth,
                            minDiffWithWantedColumnWidth = Integer.MAX_VALUE,
                            lastDiffWithWantedColumnWidth = Integer.MAX_VALUE;
                    // try at most 9 column counts
                    for (int i = 0; i < 9; i++) {
                        int offsetedSpanCount = spanCount + i;
                        // width of a column with this span count on the current view
                        int offsetedColumnWidth = viewWidth / offsetedSpanCount;
                        diffWithWantedColumnWidth = Math.abs(offsetedColumnWidth - wantedColumnWidth);
                        if (diffWithWantedColumnWidth < minDiffWithWantedColumnWidth) {
                            // current span count produces a width closer to what we wanted
                            optimalSpanCount = offsetedSpanCount;
                            minDiffWithWantedColumnWidth = diffWithWantedColumnWidth;
                        } else if (diffWithWantedColumnWidth > lastDiffWithWantedColumnWidth) {
                            /*
                             * diffWithWantedColumnWidth is increasing again, so the best value
                             * has already been found
                             */
                            i = 8;
                        }
                        lastDiffWithWantedColumnWidth = diffWithWantedColumnWidth;
                    }
                    spanCount = optimalSpanCount;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The view only becomes known here, so the count is recomputed now that the width can be
        // measured.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so a detached view is not kept or measured.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recording the count asked for makes a later recomputation start from it again.
        columnCount = spanCount;
    }

    protected final class GridSpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GridSpanUpdateListener(RecyclerView view) {
            super();
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // API level is < 16, use a deprecated method
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // API >= 16
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view's layout manager is still a GridLayoutManager, which is what the
            // cast requires; this manager keeps the count asked for.
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            if (lm == ColumnGridLayoutManager.this)
                ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
            else
                lm.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
