// Stand-in for the design library's FloatingActionButton under its shrunk member names: a plain
// button that shows and hides.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FloatingActionButton extends Button {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** show */
    public void a() {
        setVisibility(VISIBLE);
    }

    /** hide */
    public void b() {
        setVisibility(GONE);
    }

    public static class Behavior extends CoordinatorLayout.Behavior<FloatingActionButton> {
        public Behavior() {
        }
    }
}
