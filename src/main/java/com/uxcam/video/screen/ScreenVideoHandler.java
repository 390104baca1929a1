package com.uxcam.video.screen;

/**
 * Keeps whether the backend settings occlude the current screen, for the screen recorder, which
 * is not part of this project.
 */
public class ScreenVideoHandler {

    private static boolean occludeScreenFromBackend;

    public static boolean isOccludeScreenFromBackend() {
        return occludeScreenFromBackend;
    }

    public static void setOccludeScreenFromBackend(boolean occlude) {
        occludeScreenFromBackend = occlude;
    }
}
