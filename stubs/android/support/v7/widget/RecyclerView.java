/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView, which no registry
 * here serves. It hands the layout on to the framework's GridView: its LayoutManager sets the
 * number of columns, and its Adapter and ViewHolders feed the grid. Only the members the app calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.HashMap;
import java.util.Map;

/**
 * The layout is a framework GridView, and the LayoutManager only sets its number of columns. The
 * Adapter feeds the grid through a BaseAdapter that maps each reused item view back to its
 * ViewHolder. onCreateViewHolder always gets view type 0 in this stub, unlike the support library,
 * which passes the adapter's getItemViewType for that position.
 */
public class RecyclerView extends GridView {

    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null && isAttachedToWindow()) {
            layoutManager.onDetachedFromWindow(this, new Recycler());
        }
        layoutManager = layout;
        if (layout != null) {
            layout.setRecyclerView(this);
            if (isAttachedToWindow()) {
                layout.onAttachedToWindow(this);
            }
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter<?> adapter) {
        super.setAdapter(adapter == null ? null : adapter.listAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, new Recycler());
        }
        super.onDetachedFromWindow();
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        void setRecyclerView(RecyclerView view) {
            recyclerView = view;
        }

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public static final class Recycler {
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private final Map<View, VH> holders = new HashMap<>();

        final BaseAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = (convertView == null) ? null : holders.get(convertView);
                if (holder == null) {
                    holder = onCreateViewHolder(parent, 0);
                    holders.put(holder.itemView, holder);
                }
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            listAdapter.notifyDataSetChanged();
        }
    }
}
