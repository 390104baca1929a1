package com.uxcam.datamodel;

import com.uxcam.timeline.TimelineHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording settings, set by the caller.
 */
public class SettingsData {

    public static List<String> screensToOcclude = new ArrayList<>();
    public static List<String> screensNotToOcclude = new ArrayList<>();
    public static List<String> activitiesToIgnore = new ArrayList<>();
    public static boolean recordGestureForOccludedScreen = false;
    /** Event count limit, parameter count limit, byte limit for each parameter key and value. */
    public static int[] eventLimit = {TimelineHandler.NUMBER_LIMIT, TimelineHandler.NUMBER_LIMIT,
            TimelineHandler.BYTE_SIZE_LIMIT};
}
