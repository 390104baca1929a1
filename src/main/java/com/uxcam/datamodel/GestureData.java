/*
 * Describes one recorded gesture by its code, integer coordinates and session time. The flags and
 * the hit view are filled in after construction. A swipe also keeps the points of its drag, as
 * further GestureData objects, in its trail.
 */
package com.uxcam.datamodel;

import com.uxcam.saction.ScreenAction;

import java.util.ArrayList;

/**
 * One gesture: where and when it was made, its code, the view it hit and, for a swipe, its trail.
 */
public class GestureData {

    /**
     * The code as UxGestureListener assigns it: 1 is a tap, 2 to 5 are swipes, 6 is a double tap,
     * 7 is a long press and 8 is a pinch.
     */
    private final int gesture;
    private final int x;
    private final int y;
    /**
     * Not final, so that decreaseTimeOffset can shift it back; for example, a time of 6 with an
     * offset of 1.2 becomes 4.8.
     */
    private float time;
    private int orientation;
    private boolean responsive;
    private boolean rage;
    private ScreenAction screenAction;
    /**
     * Starts as an empty list rather than null, so every gesture other than a swipe carries an
     * empty trail.
     */
    private ArrayList<GestureData> trail = new ArrayList<>();

    public GestureData(int gesture, int x, int y, float time) {
        this.gesture = gesture;
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public int getGesture() {
        return gesture;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getTime() {
        return time;
    }

    public void decreaseTimeOffset(float offset) {
        time -= offset;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isResponsive() {
        return responsive;
    }

    public void setResponsive(boolean responsive) {
        this.responsive = responsive;
    }

    public boolean isRage() {
        return rage;
    }

    public void setRage(boolean rage) {
        this.rage = rage;
    }

    public ScreenAction getScreenAction() {
        return screenAction;
    }

    public void setScreenAction(ScreenAction screenAction) {
        this.screenAction = screenAction;
    }

    public ArrayList<GestureData> getTrail() {
        return trail;
    }

    public void setTrail(ArrayList<GestureData> trail) {
        this.trail = trail;
    }
}
