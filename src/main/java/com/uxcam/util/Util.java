package com.uxcam.util;

import android.content.Context;
import android.os.SystemClock;

/**
 * The current activity and the session clock, both set by the caller.
 */
public class Util {

    private static Context currentContext;
    private static long sessionStartTime;

    public static Context getCurrentContext() {
        return currentContext;
    }

    public static void setCurrentContext(Context context) {
        currentContext = context;
    }

    /** The session starts at this SystemClock.elapsedRealtime(); 0 means no session. */
    public static void setSessionStartTime(long elapsedRealtime) {
        sessionStartTime = elapsedRealtime;
    }

    /** Seconds since the session started, or 0 with no session. */
    public static float getCurrentUxcamTime() {
        if (sessionStartTime == 0) {
            return 0f;
        }
        return (SystemClock.elapsedRealtime() - sessionStartTime) / 1000f;
    }
}
