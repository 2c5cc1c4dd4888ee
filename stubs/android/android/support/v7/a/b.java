// Stand-in for the support library's action-bar activity under its shrunk name: a framework
// Activity whose action bar is handed out wrapped in the support ActionBar stand-in.
package android.support.v7.a;

import android.app.Activity;
import android.support.v7.app.ActionBar;

public class b extends Activity {
    /** invalidateOptionsMenu */
    public void c() {
        invalidateOptionsMenu();
    }

    /** getSupportActionBar */
    public ActionBar f() {
        return new ActionBar(getActionBar());
    }
}
