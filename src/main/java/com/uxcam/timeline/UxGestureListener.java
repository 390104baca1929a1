package com.uxcam.timeline;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.uxcam.datamodel.GestureData;
import com.uxcam.datamodel.TimelineData;
import com.uxcam.saction.ScreenAction;
import com.uxcam.saction.ScreenActionTracker;
import com.uxcam.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Records the gestures made on the current screen into its TimelineData. Codes: 1 tap, 2, 3, 4, 5
 * swipe left, right, up, down, 6 double tap, 7 long press, 8 pinch.
 */
public class UxGestureListener extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float RAGE_TIME = 1f;
    private static final int RAGE_DISTANCE = 100;
    private static final int RAGE_COUNT = 3;

    private TimelineData timelineData;
    private String currentActivityName;
    /** The points that onScroll reported since the last down: x, y and time. */
    private final ArrayList<float[]> scrollPoints = new ArrayList<>();
    /** The taps of the current run, each within RAGE_TIME of the one before. */
    private final ArrayList<GestureData> tapRun = new ArrayList<>();

    public TimelineData getTimelineData() {
        return timelineData;
    }

    public void setTimelineData(TimelineData timelineData) {
        this.timelineData = timelineData;
    }

    public void setCurrentActivityName(String currentActivityName) {
        this.currentActivityName = currentActivityName;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        scrollPoints.clear();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrollPoints.add(new float[]{e2.getX(), e2.getY(), Util.getCurrentUxcamTime()});
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        GestureData tap = record(1, e.getX(), e.getY());
        if (tap != null) {
            checkRage(tap);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        record(6, e.getX(), e.getY());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        record(7, e.getX(), e.getY());
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        int code;
        if (Math.abs(dx) > Math.abs(dy)) {
            code = dx < 0 ? 2 : 3;
        } else {
            code = dy < 0 ? 4 : 5;
        }
        GestureData swipe = record(code, e1.getX(), e1.getY());
        if (swipe != null) {
            ArrayList<GestureData> trail = new ArrayList<>();
            for (float[] point : scrollPoints) {
                trail.add(new GestureData(code, (int) point[0], (int) point[1], point[2]));
            }
            swipe.setTrail(trail);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        record(8, detector.getFocusX(), detector.getFocusY());
    }

    /** Adds a gesture to the current screen, or returns null when its gestures are ignored. */
    private GestureData record(int code, float x, float y) {
        if (timelineData.isIgnoreGesture()) {
            return null;
        }
        GestureData gesture = new GestureData(code, (int) x, (int) y, Util.getCurrentUxcamTime());
        gesture.setOrientation(Util.getCurrentContext().getResources().getConfiguration().orientation);
        ScreenAction screenAction = ScreenActionTracker.getScreenAction(x, y);
        gesture.setScreenAction(screenAction);
        gesture.setResponsive(screenAction != null);
        timelineData.getGestureList().add(gesture);
        return gesture;
    }

    /**
     * A tap within RAGE_TIME of the last one and within RAGE_DISTANCE of the run's first one
     * extends the run, any other starts a new one. From RAGE_COUNT taps on, the whole run is rage,
     * and reaching RAGE_COUNT logs one internal "rageClick" event.
     */
    private void checkRage(GestureData tap) {
        if (!tapRun.isEmpty()) {
            GestureData first = tapRun.get(0);
            GestureData last = tapRun.get(tapRun.size() - 1);
            if (tap.getTime() - last.getTime() > RAGE_TIME
                    || Math.hypot(tap.getX() - first.getX(), tap.getY() - first.getY()) > RAGE_DISTANCE) {
                tapRun.clear();
            }
        }
        tapRun.add(tap);
        if (tapRun.size() < RAGE_COUNT) {
            return;
        }
        for (GestureData gesture : tapRun) {
            gesture.setRage(true);
        }
        if (tapRun.size() == RAGE_COUNT) {
            Map<String, Object> params = new HashMap<>();
            params.put("x", tap.getX());
            params.put("y", tap.getY());
            TimelineHandler.getInstance().addInternalEvent("rageClick", tap.getTime(), params);
        }
    }
}
