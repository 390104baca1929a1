package com.uxcam.saction;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.uxcam.util.Util;

import java.util.ArrayList;

/**
 * Keeps the clickable views of the current screen and finds the one under a gesture.
 */
public class ScreenActionTracker {

    private static final ArrayList<View> clickableViews = new ArrayList<>();

    /** Keeps the clickable views of the current activity's window, in place of the last screen's. */
    public static void loopLayout() {
        clickableViews.clear();
        addClickableViews(((Activity) Util.getCurrentContext()).getWindow().getDecorView());
    }

    private static void addClickableViews(View view) {
        if (view.isClickable()) {
            clickableViews.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addClickableViews(group.getChildAt(i));
            }
        }
    }

    /**
     * The innermost kept view whose visible rect in the window holds the point, or null. Views are
     * kept parents first, so the search runs from the end.
     */
    public static ScreenAction getScreenAction(float x, float y) {
        Rect rect = new Rect();
        for (int i = clickableViews.size() - 1; i >= 0; i--) {
            View view = clickableViews.get(i);
            if (view.getGlobalVisibleRect(rect) && rect.contains((int) x, (int) y)) {
                return new ScreenAction(view);
            }
        }
        return null;
    }
}
