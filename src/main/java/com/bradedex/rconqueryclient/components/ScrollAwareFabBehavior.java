/*
 * FloatingActionButton behaviour for CoordinatorLayout that hides the button while content scrolls
 * down and shows it again on scroll up. The Context and AttributeSet constructor is the form
 * CoordinatorLayout uses when the behaviour is named in a layout.
 */
package com.bradedex.rconqueryclient.components;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFabBehavior extends FloatingActionButton.Behavior {
 
    public ScrollAwareFabBehavior(Context context, AttributeSet attrs) {
        super();
    }
 
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Positive dyConsumed means the content moved toward its end. The visibility checks keep
        // hide and show from being called again on every scroll step.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }            
        
    }//END METHOD
 
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Claims vertical nested scrolls so onNestedScroll receives them; any other axes value
        // falls back to the default decision.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }
    
    
 
}
