// Stand-in for the support library's DrawerLayout under its shrunk member names: a FrameLayout
// whose child laid out at gravity start is the drawer, hidden until opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        /** onDrawerOpened */
        void a(View drawerView);

        /** onDrawerClosed */
        void b(View drawerView);
    }

    private DrawerListener listener;
    private int shadowRes;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = drawerView();
        if (drawer != null) {
            drawer.setVisibility(GONE);
        }
    }

    /** The child laid out at gravity start. */
    public View drawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (gravity != -1 && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                return child;
            }
        }
        return null;
    }

    /** setDrawerShadow: drawn over the content while the drawer is open */
    public void a(int resId, int gravity) {
        shadowRes = resId;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** openDrawer */
    public void h(View drawer) {
        show(drawer, true);
    }

    /** closeDrawer */
    public void i(View drawer) {
        show(drawer, false);
    }

    /** isDrawerOpen */
    public boolean j(View drawer) {
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    private void show(View drawer, boolean open) {
        if (drawer == null || j(drawer) == open) {
            return;
        }
        drawer.setVisibility(open ? VISIBLE : GONE);
        getChildAt(0).setForeground(open && shadowRes != 0 ? getContext().getDrawable(shadowRes) : null);
        if (listener != null) {
            if (open) {
                listener.a(drawer);
            } else {
                listener.b(drawer);
            }
        }
    }
}
