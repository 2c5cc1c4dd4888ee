// Stand-in for the design library's CoordinatorLayout: a FrameLayout that builds each child's
// Behavior named by app:layout_behavior and hands it the nested-scroll calls of a scrolling child.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bradedex.rconqueryclient.R;

public class CoordinatorLayout extends FrameLayout {
    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class Behavior<V extends View> {
        public Behavior() {
        }

        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
            return false;
        }

        public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        Behavior behavior;
        boolean nestedScrollAccepted;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoordinatorLayout_Layout);
            String name = a.getString(R.styleable.CoordinatorLayout_Layout_layout_behavior);
            a.recycle();
            if (name != null) {
                try {
                    behavior = (Behavior) Class.forName(name)
                            .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
                }
            }
        }

        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        boolean accepted = false;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            lp.nestedScrollAccepted = lp.behavior != null
                    && lp.behavior.onStartNestedScroll(this, view, child, target, nestedScrollAxes);
            accepted |= lp.nestedScrollAccepted;
        }
        return accepted;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            if (lp.nestedScrollAccepted) {
                lp.behavior.onNestedScroll(this, view, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
            }
        }
    }
}
