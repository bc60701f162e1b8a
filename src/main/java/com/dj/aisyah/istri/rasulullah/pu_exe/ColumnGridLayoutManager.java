/*
 * Grid layout manager that, once attached to a RecyclerView, replaces its span count with a column
 * count fitted to the view's width on wide screens. computeSpanCount does the fitting; when the
 * view has no width yet, it registers a one-shot layout listener that reruns the computation after
 * layout. The RecyclerView is held through a weak reference that is set on attach and cleared on
 * detach, and the overridden setSpanCount keeps the spanCount field equal to the last count set.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Weak, so the manager does not hold the view strongly; it stays empty until onAttachedToWindow.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
  /**
   * Base for the next computation; because setSpanCount stores each result, a later computation
   * starts from the count chosen before.
   */
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    /**
     * Removes itself first so it runs for a single layout pass, using the older method name below
     * Jelly Bean, where the newer one is missing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @SuppressWarnings("deprecation") @Override public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
      glm.setSpanCount(computeSpanCount(spanCount));
    }
  }

  /**
   * On a wide screen, the target column width is the screen width divided by spanCount, and counts
   * from spanCount to spanCount + 8 are tried until the width difference grows. For example, a
   * screen of 1200 and spanCount 2 give a target of 600; a view 1000 wide gives 500 (difference
   * 100) for 2 columns and 333 (difference 267) for 3, so the search stops and 2 is kept.
   */
  protected final int computeSpanCount(int spanCount) {

    final RecyclerView recyclerView = recyclerRef.get();

    if (recyclerView == null) {
      return spanCount;
    }

    // A width of 0 means no layout has happened yet, so the given count is kept and the listener
    // retries after the next layout.
    if (recyclerView.getWidth() == 0) {
      // RecyclerView is not currently laid out (perhaps the activity hasn't been created yet?)
      recyclerView.getViewTreeObserver().
          addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return spanCount;
    }

    final Context context = recyclerView.getContext();
    if (DisplayUtils.isWideScreen(context)) {
      // Calculate the number of card columns
      final int recyclerViewWidth = recyclerView.getWidth();
      final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;

      int minColumnCount = spanCount;
      int maxColumnCount = spanCount + 8;

      int closestDifference = Integer.MAX_VALUE;
      int bestColumnCount = spanCount;
      int lastClosestDifference = Integer.MAX_VALUE;

      for (int columnCount = minColumnCount; columnCount <= maxColumnCount; columnCount++) {
        // How wide would these columns become, given this number of columns?
        int columnWidth = recyclerViewWidth / columnCount;
        int difference = Math.abs(columnWidth - targetColumnWidth);

        if (difference < closestDifference) {
          closestDifference = difference;
          bestColumnCount = columnCount;
        } else if (difference > lastClosestDifference) {
          // Difference is getting worse again so ignore all remaining possibilities
          break;
        }

        lastClosestDifference = difference;
      }

      return bestColumnCount;
    } else {
      return spanCount;
    }
  }

  /**
   * Recomputed on every attach, since the view's width decides the count.
   */
  @Override public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);

    recyclerRef = new WeakReference<RecyclerView>(view);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);

    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  @Override public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }
}
