/*
 * Stand-in for the support library's android.support.v7.widget.GridLayoutManager, which no
 * registry here serves. Its span count is the number of columns of the RecyclerView's grid.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Unlike the support library, this accepts a span count below 1 without throwing.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.setNumColumns(spanCount);
        }
    }

    @Override
    void setRecyclerView(RecyclerView view) {
        super.setRecyclerView(view);
        view.setNumColumns(spanCount);
    }
}
