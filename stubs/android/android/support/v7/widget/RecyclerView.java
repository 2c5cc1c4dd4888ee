// Stand-in for the support library's RecyclerView: a ListView that shows the rows of a
// RecyclerView.Adapter, each bound into a freshly created ViewHolder, and that reports each
// step of a drag to its nested-scrolling parent with the distance its rows moved.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        int firstTop = rowTop(first);
        int lastTop = rowTop(last);
        boolean handled = super.dispatchTouchEvent(ev);
        // A row shown before and after the step tells how far the list scrolled: the first one
        // when the rows moved down, else the last one.
        int dyConsumed = first >= getFirstVisiblePosition() ? firstTop - rowTop(first) : lastTop - rowTop(last);
        if (dyConsumed != 0) {
            super.dispatchNestedScroll(0, dyConsumed, 0, 0, null);
        }
        return handled;
    }

    private int rowTop(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        return row == null ? 0 : row.getTop();
    }

    /** Drops the framework list's reports at an edge: only the distances reported above count. */
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return false;
    }

    public void setAdapter(final Adapter adapter) {
        setAdapter(adapter.bridge);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final BaseAdapter bridge = new BaseAdapter() {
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
            public int getItemViewType(int position) {
                return IGNORE_ITEM_VIEW_TYPE;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = onCreateViewHolder(parent, Adapter.this.getItemViewType(position));
                holder.position = position;
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            bridge.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }
}
