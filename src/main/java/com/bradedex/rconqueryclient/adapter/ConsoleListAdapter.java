/*
 * Backs a list view of console entries held in an in-memory list that only addConsole and
 * removeConsole change, each calling notifyDataSetChanged so the list redraws. getView inflates a
 * row or reuses a recycled one and fills its logo, name, status text and toggle from the entry at
 * that position. getItem returns null and getItemId returns 0 for every position, so entries are
 * reached only inside getView.
 */
package com.bradedex.rconqueryclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.data.DrawerEntry;

import java.util.ArrayList;
import java.util.List;

public class ConsoleListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<DrawerEntry> consoles;

    public ConsoleListAdapter(Context context) {
        // Obtained once from the context and used by getView to create a row whenever there is
        // none to recycle.
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        consoles = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return consoles.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // alternate row colours: white and light gray
        int rowColor = (position % 2 == 0) ? 0xFFFFFFFF : 0xFFDDDDDD;
        // A non-null convertView is a recycled row still showing an earlier entry, so both
        // branches below must set every view or old values stay visible.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.console_item_row, null);

        ImageView consoleLogo = (ImageView) convertView.findViewById(R.id.imgView_ConsoleLogo);
        TextView consoleName = (TextView) convertView.findViewById(R.id.txtView_consoleName);
        TextView consoleStatus = (TextView) convertView.findViewById(R.id.txtView_consoleStatus);
        ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.tb_consoleState);
        DrawerEntry entry = consoles.get(position);
        // addConsole accepts null, so a null entry is shown with placeholder text and the launcher
        // icon.
        if (entry != null) {
            consoleLogo.setImageResource(entry.iconRes);
            consoleName.setText(entry.name);

            // setPressed changes only the pressed look of the toggle, not its checked state.
            toggleButton.setPressed(entry.enabled);
            if (entry.enabled) {
                consoleStatus.setText("Connected");
                toggleButton.setText("On");
            } else {
                consoleStatus.setText("Closed");
                toggleButton.setText("Off");
            }
        } else {
            consoleLogo.setImageResource(R.drawable.ic_launcher);
            consoleName.setText("Null");
            consoleStatus.setText("Null");
            toggleButton.setPressed(false);
            toggleButton.setText("Off");
        }
        // Set on every bind because a recycled row keeps the colour of its former position;
        // position 3 gives 3 % 2 = 1, so light gray.
        convertView.setBackgroundColor(rowColor);
        return convertView;
    }

    public void addConsole(DrawerEntry item) {
        consoles.add(item);
        notifyDataSetChanged();
    }

    public void removeConsole(int position) {
        // Later entries shift down by one, so after the refresh their rows swap colours; an index
        // outside 0..size-1 throws IndexOutOfBoundsException.
        consoles.remove(position);
        notifyDataSetChanged();
    }

}
