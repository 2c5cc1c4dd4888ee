/*
 * Shows each QueryTypeSelector as one RecyclerView card whose layout and content depend on its
 * type index. getItemViewType returns that index, onCreateViewHolder inflates the table layout for
 * types 1 and 2 and the plain layout otherwise, and bindServerInfo fills the card from the item's
 * query result tree. Type 0 becomes a two-column name/value grid, type 1 a "Rules" table of
 * name/value rows, and type 2 a player table whose header comes from the first player's children.
 * When the bound layout has a grid, its height is then set from the measured height of each row.
 */
package com.bradedex.rconqueryclient.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bradedex.rconqueryclient.Logger;
import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.data.QueryTypeSelector;

import java.util.ArrayList;
import java.util.List;

public class ServerInfoAdapter extends RecyclerView.Adapter {
    /**
     * Kept in the order addItem receives them; an index here is the adapter position used by
     * getItemViewType and bindServerInfo.
     */
    private List<QueryTypeSelector> items = new ArrayList<QueryTypeSelector>();

    public ServerInfoAdapter() {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindServerInfo((ServerInfoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Types 0, 3 and any other value all use item_server_info; the holder stores no views, so
     * bindServerInfo looks each one up by id on every bind.
     */
    public ServerInfoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // view types 1 and 2 are shown as tables, all others as a grid
        View layout;
        if (viewType == 0) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_info, parent, false);
        } else if (viewType == 1) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_info_table, parent, false);
        } else if (viewType == 2) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_info_table, parent, false);
        } else if (viewType == 3) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_info, parent, false);
        } else {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_info, parent, false);
        }
        return new ServerInfoViewHolder(layout, viewType);
    }

    public void bindServerInfo(ServerInfoViewHolder holder, int position) {
        // The item's type index must match the view type this holder was created with, because the
        // table branch expects the table layout.
        QueryTypeSelector item = items.get(position);

        // findViewById returns null when the inflated layout has no view with this id, which is
        // what the gridView != null check further down relies on.
        GridView gridView = (GridView) holder.itemView.findViewById(R.id.gridView_server_info_item);
        if (item.getTypeIndex() == 0) {
            // A new adapter is made on every bind, so no strings carry over from an earlier item.
            // Strings are added as a flat list of header pair then name and value per child, and
            // with two columns each pair shares a row: three children give 8 strings and 4 rows.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(holder.itemView.getContext(), android.R.layout.simple_list_item_1);
            arrayAdapter.add("Variable");
            arrayAdapter.add("Value");
            for (QueryResultNode node : item.node.getChildren()) {
                arrayAdapter.add(node.getName());
                arrayAdapter.add(node.getValue());
            }

            gridView.setAdapter(arrayAdapter);
            gridView.setNumColumns(2);
        } else if (item.getTypeIndex() == 2 ||
                item.getTypeIndex() == 1) {
            // With no children there is nothing to list, and returning here also skips the grid
            // height pass below.
            if (item.node.getChildren().size() == 0)
                return;

            TableLayout tableLayout = (TableLayout) holder.itemView.findViewById(R.id.table_layout_server_info_item);
            // A holder bound again starts from an empty table.
            tableLayout.removeAllViews();
            // 8 dp converted to pixels for this screen's density, e.g. 16 px at a density of 2.0.
            final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, holder.itemView.getResources().getDisplayMetrics());
            if (item.getTypeIndex() == 2) {
                // add rows of textviews containing the variables corresponding to the values in the further rows
                TableRow tableRow = new TableRow(holder.itemView.getContext());
                tableRow.setBackgroundColor(0xFFDDDDDD);
                TextView headerLabel = new TextView(holder.itemView.getContext());
                headerLabel.setPadding(padding, padding, padding, padding);
                headerLabel.setText("players");
                tableRow.addView(headerLabel);
                // Column titles come from the names of the first player's children, so every
                // player node must have the same children in the same order for its values to line
                // up under them.
                for (QueryResultNode variableParam : item.node.getChildren().get(0).getChildren()) {
                    TextView textView = new TextView(holder.itemView.getContext());
                    textView.setText(variableParam.getName());
                    textView.setPadding(padding, padding, padding, padding);
                    tableRow.addView(textView);
                }
                tableLayout.addView(tableRow);
            }

            // Shared by both table kinds and flipped after each data row: the first row is plain,
            // the second shaded, the third plain again.
            boolean secondLevelColored = false;
            if (item.getTypeIndex() == 2) {
                // generate rows from the second level in the query response tree
                for (QueryResultNode child : item.node.getChildren()) {
                    TableRow tableRow = new TableRow(holder.itemView.getContext());
                    // first text view is the value of the second level child
                    TextView textView = new TextView(holder.itemView.getContext());
                    // The player node's own value fills the column under the "players" header
                    // cell.
                    textView.setText(child.getValue());
                    textView.setPadding(padding, padding, padding, padding);
                    if (secondLevelColored) {
                        textView.setBackgroundColor(0xFFF8F8F8);
                    }
                    tableRow.addView(textView);
                    // followed by the values of the children of this second level child
                    for (QueryResultNode value : child.getChildren()) {
                        TextView textViewVal = new TextView(holder.itemView.getContext());
                        textViewVal.setText(value.getValue());
                        textViewVal.setPadding(padding, padding, padding, padding);
                        if (secondLevelColored) {
                            textViewVal.setBackgroundColor(0xFFF8F8F8);
                        }
                        tableRow.addView(textViewVal);
                    }
                    secondLevelColored = !secondLevelColored;
                    tableLayout.addView(tableRow);
                }
            } else if (item.getTypeIndex() == 1) {
                // ruleparams
                TableRow tableRow = new TableRow(holder.itemView.getContext());
                tableRow.setBackgroundColor(0xFFDDDDDD);
                TextView headerLabel = new TextView(holder.itemView.getContext());
                headerLabel.setPadding(padding, padding, padding, padding);
                headerLabel.setText("Rules");
                tableRow.addView(headerLabel);

                tableLayout.addView(tableRow);

                // Each child of the rules node gives one two-cell row of name and value below the
                // header.
                for (QueryResultNode child : item.node.getChildren()) {
                    TableRow tableRow2 = new TableRow(holder.itemView.getContext());
                    TextView textView = new TextView(holder.itemView.getContext());
                    textView.setText(child.getName());
                    textView.setPadding(padding, padding, padding, padding);
                    if (secondLevelColored) {
                        textView.setBackgroundColor(0xFFF8F8F8);
                    }
                    tableRow2.addView(textView);
                    TextView textViewVal = new TextView(holder.itemView.getContext());
                    textViewVal.setText(child.getValue());
                    textViewVal.setPadding(padding, padding, padding, padding);
                    if (secondLevelColored) {
                        textViewVal.setBackgroundColor(0xFFF8F8F8);
                    }
                    tableRow2.addView(textViewVal);
                    secondLevelColored = !secondLevelColored;
                    tableLayout.addView(tableRow2);
                }
            }
        }

        if (gridView != null) {
            /**** Calculate dynamic height of gridView based on its content ****/
            int totalHeight = 0;
            // calculate rows
            int tempHeight[] = new int[2];
            // Two slots because the grid was set to two columns, so each pass of the loop measures
            // one grid row.
            View[] tempView = new View[2];
            // The grid fills the screen's width, so each of its two columns has half of it.
            int columnWidth = View.MeasureSpec.makeMeasureSpec(
                    holder.itemView.getResources().getDisplayMetrics().widthPixels / 2, View.MeasureSpec.AT_MOST);
            // Type 0 always adds an even number of strings, 2 header strings plus 2 per child, so
            // i + j stays within the count.
            for (int i = 0; i < gridView.getAdapter().getCount(); i = i + 2) {
                for (int j = 0; j < 2; j++) {
                    tempView[j] = gridView.getAdapter().getView(i + j, null,
                            gridView);
                    // Measured at the column's width, so a long value wraps as it will when shown,
                    // and with an UNSPECIFIED height, so each cell reports its full height.
                    tempView[j].measure(columnWidth, 0);


                    // Each cell is a new view from the grid's adapter, measured here without being
                    // added to the screen.
                    tempHeight[j] = tempView[j].getMeasuredHeight();
                }
                totalHeight += Logger.maxValue(tempHeight);
            }

            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            // The summed row heights become the grid's fixed height, so it is tall enough for all
            // its rows inside the card.
            params.height = totalHeight;
            gridView.setLayoutParams(params);
            gridView.requestLayout();

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null item falls back to the base class view type, which is 0, so it gets the plain
        // layout.
        QueryTypeSelector item = items.get(position);
        if (item != null) {
            return item.getTypeIndex();
        }
        return super.getItemViewType(position);
    }

    public void addItem(QueryTypeSelector item) {
        // Every card is rebound after this, which rebuilds each table and grid from scratch.
        items.add(item);
        notifyDataSetChanged();
    }


    public class ServerInfoViewHolder extends RecyclerView.ViewHolder {

        /**
         * viewType is accepted but not kept; the holder only wraps the inflated layout.
         */
        public ServerInfoViewHolder(View layout, int viewType) {
            super(layout);
        }
    }
}
