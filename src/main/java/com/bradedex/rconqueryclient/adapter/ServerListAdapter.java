/*
 * Lists servers in a RecyclerView, one item_row per ServerListItem, and opens ServerInfoActivity
 * when a row is tapped. bindServerView copies the item's title, subtitle, detail, ping and icon
 * into the holder's views and keeps the item on the holder, where the click listener reads it to
 * fill the intent extras. Taps and long presses record the row's adapter position in
 * selectedPosition, read back through getSelectedPosition. addServer, removeServer and setServer
 * change the list and refresh every row.
 */
package com.bradedex.rconqueryclient.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.activities.ServerInfoActivity;
import com.bradedex.rconqueryclient.components.PingView;
import com.bradedex.rconqueryclient.data.ServerListItem;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends RecyclerView.Adapter {

    private List<ServerListItem> servers = new ArrayList<ServerListItem>();

    /**
     * -1 means no row has been tapped or long-pressed yet.
     */
    private int selectedPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindServerView((ServerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ServerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
        return new ServerViewHolder(layout);
    }

    public void bindServerView(ServerViewHolder holder, int position) {
        ServerListItem item = servers.get(position);
        // alternate row colours: white and light gray
        int rowColor = (position % 2 == 0) ? 0xFFFFFFFF : 0xFFDDDDDD;
        if (item != null) {
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            holder.playerCountView.setText(item.detail);
            holder.pingView.setPing(item.ping);
            holder.thumbnail.setImageResource(item.iconRes);
        } else {
            holder.titleView.setText("Null");
            holder.subtitleView.setText("Null");
            holder.playerCountView.setText("Null");
            holder.pingView.setPing(-1);
            holder.thumbnail.setImageResource(R.drawable.ic_launcher);
        }
        holder.itemView.setBackgroundColor(rowColor);
        // The ping view gets the same colour so it blends into the row.
        holder.pingView.setBackgroundColor(rowColor);
        // Stored so the click listener sends the entry this holder currently shows, since holders
        // are reused for other positions as the list scrolls.
        holder.item = item;
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    public class ServerViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView titleView;
        public TextView subtitleView;
        public TextView playerCountView;
        public PingView pingView;
        public ServerListItem item;

        public ServerViewHolder(View layout) {
            super(layout);

            thumbnail = (ImageView) layout.findViewById(R.id.imgThumbnail);
            titleView = (TextView) layout.findViewById(R.id.txtTitle);
            subtitleView = (TextView) layout.findViewById(R.id.txtSubTitle);
            playerCountView = (TextView) layout.findViewById(R.id.txtPlayerNumber);
            pingView = (PingView) layout.findViewById(R.id.pingView1);

            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setSelectedPosition(getAdapterPosition());
                    // Returning false leaves the long press unconsumed, so other long-press
                    // handling on the view can still run.
                    return false;
                }
            });

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent details = new Intent(v.getContext(), ServerInfoActivity.class);
                    // A null item opens details with nothing to show.
                    details.putExtra("info", item == null ? null : item.node);
                    details.putExtra("title", item == null ? null : item.title);
                    // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or before a layout pass places it.
                    details.putExtra("position", getAdapterPosition());
                    v.getContext().startActivity(details);

                    // Recorded after the activity is started; it is the same value sent as the
                    // "position" extra.
                    setSelectedPosition(getAdapterPosition());
                }
            });
        }
    }

    public void addServer(ServerListItem item) {
        servers.add(item);
        notifyDataSetChanged();
    }

    public void removeServer(int position) {
        servers.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces the entry at index, which must lie within 0..size-1, without changing the row
     * count.
     */
    public void setServer(int index, ServerListItem item) {
        servers.set(index, item);
        notifyDataSetChanged();
    }

    /**
     * Equals the index the next addServer call will give its item, e.g. 3 with three servers
     * listed.
     */
    public int getNextPosition() {
        return servers.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
