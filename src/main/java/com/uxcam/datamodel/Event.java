/*
 * An immutable record of one logged event, holding its name, its session time in seconds, its
 * screen name and its parameter map, plus one mutable flag that is set after construction to mark
 * the event as internal.
 */
package com.uxcam.datamodel;

import java.util.Map;

/**
 * One logged event: its name, time, the screen it was logged on and its parameters.
 */
public class Event {

    private final String tag;
    private final float time;
    private final String activity;
    /**
     * The map is stored as given and is not copied, so later changes the caller makes to it show
     * through getParams.
     */
    private final Map params;
    private boolean internal;

    public Event(String tag, float time, String activity, Map params) {
        this.tag = tag;
        this.time = time;
        this.activity = activity;
        this.params = params;
    }

    public String getTag() {
        return tag;
    }

    public float getTime() {
        return time;
    }

    public String getActivity() {
        return activity;
    }

    public Map getParams() {
        return params;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
