// Stand-in for the support library's ActionBarDrawerToggle under its shrunk member names: it
// listens to the drawer, shows the drawer image as the action bar's home indicator and lets the
// home button open and close the drawer.
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int drawerImageRes;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                 int openDescription, int closeDescription) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
    }

    /** syncState */
    public void a() {
        activity.getActionBar().setHomeAsUpIndicator(drawerImageRes);
        activity.getActionBar().setHomeActionContentDescription(
                drawerLayout.j(drawerLayout.drawerView()) ? closeDescription : openDescription);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        a();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        View drawer = drawerLayout.drawerView();
        if (drawerLayout.j(drawer)) {
            drawerLayout.i(drawer);
        } else {
            drawerLayout.h(drawer);
        }
        return true;
    }

    @Override
    public void a(View drawerView) {
        a();
    }

    @Override
    public void b(View drawerView) {
        a();
    }
}
