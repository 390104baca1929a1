/*
 * Runs a sample session under Robolectric and prints the exported timeline and events. The
 * activity forwards each touch to TimelineHandler's detectors. The test opens two screens, taps a
 * button, swipes, logs a user event and then stops. Simulated time advances only through the main
 * looper, so each wait sets the gap between screens and gestures.
 */
package com.uxcam.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.uxcam.timeline.TimelineHandler;
import com.uxcam.util.Util;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example of the caller's part, no test: mvn -q test -Dtest=TimelineExample
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineExample {

    /** The app's activity hands every touch to the timeline's detectors. */
    public static class ShopActivity extends Activity {
        Button buy;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            buy = new Button(this);
            buy.setText("Buy");
            layout.addView(buy);
            Button back = new Button(this);
            back.setText("Back");
            layout.addView(back);
            setContentView(layout);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Both detectors run before normal dispatch, so touches are recorded even when a view
            // consumes them.
            TimelineHandler.getInstance().getScaleDetector().onTouchEvent(ev);
            TimelineHandler.getInstance().getDetector().onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Advances the paused main looper's clock, which SystemClock and therefore the session time
     * follow, and runs any messages that fall due, such as the detector's tap confirmation.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        // Builds an event stamped with the current uptime, carrying the down time of the gesture
        // it belongs to.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void run() throws JSONException {
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        Util.setCurrentContext(activity);
        // The session clock starts here, so screen and gesture times are seconds counted from this
        // point.
        Util.setSessionStartTime(SystemClock.elapsedRealtime());

        TimelineHandler.getInstance().setupTimelineHandler(activity, "Home");
        // Home stays shown for 1.5 seconds before Shop replaces it.
        wait(1500);
        TimelineHandler.getInstance().setupTimelineHandler(activity, "Shop");
        wait(500);

        Rect buy = new Rect();
        activity.buy.getGlobalVisibleRect(buy);
        long downTime = SystemClock.uptimeMillis();
        touch(activity, downTime, MotionEvent.ACTION_DOWN, buy.centerX(), buy.centerY());
        wait(50);
        touch(activity, downTime, MotionEvent.ACTION_UP, buy.centerX(), buy.centerY());
        // The 500 ms pause gives the detector time to confirm a single tap before the swipe
        // begins.
        wait(500);

        downTime = SystemClock.uptimeMillis();
        touch(activity, downTime, MotionEvent.ACTION_DOWN, 50, 300);
        // Moves to x 120 and then 190, and lifts at 260. If the detector reports this as a fling,
        // the dx of 210 makes it code 3, and the onScroll points become its trail.
        for (int x = 120; x <= 260; x += 70) {
            wait(10);
            touch(activity, downTime, x < 260 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, 300);
        }
        wait(500);

        TimelineHandler.getInstance().addEvent("Bought", Collections.singletonMap("item", "shoes"));
        wait(1000);

        // Events are printed after the stop, on the instance getInstance returns then; the tests
        // expect user events to survive a stop.
        System.out.println(TimelineHandler.getInstance().stopTimelineHandler().toString(2));
        System.out.println(TimelineHandler.getInstance().parseEventsToJSON().toString(2));
    }
}
