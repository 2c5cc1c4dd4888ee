// Stand-in for the support library's Fragment under the short names a shrunk build gives it:
// it is the framework's android.app.Fragment, and the framework's callbacks are routed to the
// short names so that a subclass's overrides of them run.
package android.support.v4.app;

import android.os.Bundle;
import android.view.MenuItem;

public class Fragment extends android.app.Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    /** onActivityCreated */
    public void d(Bundle savedInstanceState) {
    }

    /** setHasOptionsMenu */
    public void d(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        e(outState);
    }

    /** onSaveInstanceState */
    public void e(Bundle outState) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        b();
    }

    /** onDetach */
    public void b() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    /** onOptionsItemSelected */
    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /** the host activity */
    public final android.support.v7.a.b g() {
        return (android.support.v7.a.b) getActivity();
    }

    /** isAdded */
    public final boolean k() {
        return isAdded();
    }
}
