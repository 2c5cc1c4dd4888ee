// Stand-in for the support library's ActionBar under its shrunk member names: it hands each
// call on to the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;

    private final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public void c(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setHomeAsUpIndicator */
    public void c(int resId) {
        bar.setHomeAsUpIndicator(resId);
    }

    /** setDisplayShowTitleEnabled */
    public void b(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    /** setNavigationMode */
    @SuppressWarnings("deprecation")
    public void b(int mode) {
        bar.setNavigationMode(mode);
    }

    /** setTitle */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
