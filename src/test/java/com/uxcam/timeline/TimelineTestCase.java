/*
 * Base class for the timeline tests. Each test gets a fresh Robolectric activity set as the
 * current context, with the session clock started at that moment. After each test, the singleton's
 * screens and events and every static setting are reset, so state does not leak from one test to
 * the next. The helpers advance time through the paused main looper and feed synthetic taps and
 * swipes through the activity's dispatchTouchEvent to TimelineHandler's detectors.
 */
package com.uxcam.timeline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.uxcam.datamodel.SettingsData;
import com.uxcam.util.Util;
import com.uxcam.video.screen.ScreenVideoHandler;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A caller's activity that hands its touches to TimelineHandler, and the session around it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TimelineTestCase {

    /**
     * Its class name, TouchActivity, is the name the tests expect for screens set up with a null
     * or empty name.
     */
    public static class TouchActivity extends Activity {
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            button = new Button(this);
            button.setText("OK");
            layout.addView(button);
            setContentView(layout);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            TimelineHandler.getInstance().getScaleDetector().onTouchEvent(ev);
            TimelineHandler.getInstance().getDetector().onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }
    }

    protected TouchActivity activity;
    protected TimelineHandler handler;
    /**
     * The ACTION_DOWN time of the gesture in progress, reused by that gesture's later events.
     */
    private long downTime;

    @Before
    public void startSession() {
        activity = Robolectric.buildActivity(TouchActivity.class).setup().get();
        Util.setCurrentContext(activity);
        // Without a start time, getCurrentUxcamTime returns 0.
        Util.setSessionStartTime(SystemClock.elapsedRealtime());
        handler = TimelineHandler.getInstance();
    }

    @After
    public void reset() {
        // Runs on the current instance, which a stop may have replaced, rather than on the handler
        // field.
        TimelineHandler.getInstance().clean();
        TimelineHandler.getInstance().setEvents(new ArrayList<>());
        Util.setSessionStartTime(0);
        SettingsData.screensToOcclude.clear();
        SettingsData.screensNotToOcclude.clear();
        SettingsData.activitiesToIgnore.clear();
        SettingsData.recordGestureForOccludedScreen = false;
        SettingsData.eventLimit = new int[]{TimelineHandler.NUMBER_LIMIT, TimelineHandler.NUMBER_LIMIT,
                TimelineHandler.BYTE_SIZE_LIMIT};
        // encodingOffset is static, so a test that sets it but never exports would otherwise pass
        // it on to the next test.
        TimelineHandler.encodingOffset = 0f;
        ScreenVideoHandler.setOccludeScreenFromBackend(false);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
    }

    /**
     * A 50 ms press, then a 500 ms idle so the detector can confirm a single tap before the helper
     * returns and the next tap is not taken as a double tap.
     */
    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(500);
    }

    /**
     * Makes three steps, each a third of dx and dy and 10 ms apart, with the last one lifting. For
     * example, from (50, 300) with dx 210 it passes 120 and 190 and lifts at 260.
     */
    protected void swipe(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 3; i++) {
            idle(10);
            touch(i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx * i / 3, y + dy * i / 3);
        }
        idle(500);
    }
}
