package com.bradedex.rconqueryclient.data;

import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.R;

public class ServerListItem {
    /**
     * Position is -1 until assigned. The icon defaults to the launcher icon.
     */
    public int position = -1, iconRes = R.drawable.ic_launcher;
    public String title, subtitle, detail;
    public QueryResultNode node;
}
