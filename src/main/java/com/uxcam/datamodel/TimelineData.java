/*
 * One screen visit in the timeline: the screen's name, the session time at which it appeared, how
 * long it was viewed, whether its gestures are dropped, and the gestures recorded on it in order.
 */
package com.uxcam.datamodel;

import java.util.ArrayList;

/**
 * One screen of the timeline and the gestures made on it.
 */
public class TimelineData {

    private String activityName;
    /**
     * Session seconds at the moment the screen appeared; for example, 7 for a screen opened seven
     * seconds into the session.
     */
    private float viewAppearedTime;
    /**
     * Seconds the screen stayed shown; the tests expect 7 for a screen shown from 0 until the next
     * screen appears at 7.
     */
    private float viewedTime;
    private boolean ignoreGesture;
    private boolean userTagged;
    /**
     * Final and returned by getGestureList, so UxGestureListener appends to this list directly.
     */
    private final ArrayList<GestureData> gestureList = new ArrayList<>();

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public float getViewAppearedTime() {
        return viewAppearedTime;
    }

    public void setViewAppearedTime(float viewAppearedTime) {
        this.viewAppearedTime = viewAppearedTime;
    }

    public float getViewedTime() {
        return viewedTime;
    }

    public void setViewedTime(float viewedTime) {
        this.viewedTime = viewedTime;
    }

    public boolean isIgnoreGesture() {
        return ignoreGesture;
    }

    public void setIgnoreGesture(boolean ignoreGesture) {
        this.ignoreGesture = ignoreGesture;
    }

    public void setUserTagged(boolean userTagged) {
        this.userTagged = userTagged;
    }

    public ArrayList<GestureData> getGestureList() {
        return gestureList;
    }
}
