/*
 * Plain holder for one drawer row; the icon defaults to the launcher icon.
 */
package com.bradedex.rconqueryclient.data;

import com.bradedex.rconqueryclient.R;

public class DrawerEntry {
    public String name, value;
    public int iconRes = R.drawable.ic_launcher;
    public boolean enabled;
}
