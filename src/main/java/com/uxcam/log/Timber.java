/*
 * A thin wrapper over android.util.Log. The tag method returns a logger bound to one tag, while
 * the static e method logs an error under a tag passed with each call.
 */
package com.uxcam.log;

import android.util.Log;

/**
 * A small logger onto android.util.Log.
 */
public class Timber {

    private final String tag;

    private Timber(String tag) {
        this.tag = tag;
    }

    public static Timber tag(String tag) {
        return new Timber(tag);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void i(String message) {
        Log.i(tag, message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }
}
