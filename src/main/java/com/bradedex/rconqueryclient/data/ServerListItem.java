package com.bradedex.rconqueryclient.data;

import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.R;

public class ServerListItem {
    /**
     * The ping in ms is -1 until assigned. The icon defaults to the launcher icon.
     */
    public int ping = -1, iconRes = R.drawable.ic_launcher;
    public String title, subtitle, detail;
    public QueryResultNode node;
}
