package com.uxcam.saction;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.uxcam.timeline.TimelineHandler;
import com.uxcam.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs an internal "keyboard" event each time the soft keyboard shows or hides.
 */
public class KeyboardTracker {

    /** One keyboard for every tracker, so that trackers on one root view log a change once. */
    private static boolean keyboardVisible;

    public void attachTracker(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect frame = new Rect();
                        rootView.getWindowVisibleDisplayFrame(frame);
                        int rootHeight = rootView.getHeight();
                        boolean visible = rootHeight - frame.height() > rootHeight / 4;
                        if (visible != keyboardVisible) {
                            keyboardVisible = visible;
                            Map<String, Object> params = new HashMap<>();
                            params.put("visible", visible);
                            TimelineHandler.getInstance().addInternalEvent("keyboard",
                                    Util.getCurrentUxcamTime(), params);
                        }
                    }
                });
    }
}
