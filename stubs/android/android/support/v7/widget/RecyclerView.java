// Stand-in for the support library's RecyclerView: a ListView that shows the rows of a
// RecyclerView.Adapter, each bound into a freshly created ViewHolder.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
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
