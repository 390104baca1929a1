/*
 * Drives a test activity through simulated touches and layout changes, then checks what the
 * timeline handler records. Each test first sets up the handler on a named screen, and the gesture
 * tests idle briefly before touching. The tests read results back in three ways: the gesture list
 * of the listener's current timeline data, the interaction count and internal events, and the JSON
 * arrays returned when the handler is stopped. The touch helpers, the idle pause, `handler` and
 * `activity` come from the base test case.
 */
package com.uxcam.timeline;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.uxcam.datamodel.GestureData;
import com.uxcam.datamodel.SettingsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

public class UxGestureListenerTest extends TimelineTestCase {

    /**
     * Shifting 1 into the pointer-index bits of an action marks pointer index 1 as the one going
     * down or up when ORed with a pointer action.
     */
    private static final int SECOND_POINTER = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /**
     * Dispatches one event that carries two finger pointers to the activity, with the down and
     * event times both set to the current uptime. Pointer 0 stays at x 20 and pointer 1 sits at
     * `secondX`, both at y 300. Moving pointer 1 from 220 to 300 therefore widens the gap from 200
     * to 280 px.
     */
    private void twoFingers(int action, float secondX) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 20 : secondX;
            coords[i].y = 300;
        }
        long now = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Joins each recorded gesture's code in list order, so the assertions can check the order as
     * well as the codes.
     */
    private String codes() {
        StringBuilder codes = new StringBuilder();
        for (GestureData gesture : handler.getGestureListener().getTimelineData().getGestureList()) {
            codes.append(gesture.getGesture());
        }
        return codes.toString();
    }

    @Test
    public void gesturesComeOutUnderTheScreenTheyWereMadeOn() throws JSONException {
        handler.setupTimelineHandler(activity, "Home");
        idle(1000);
        Rect button = new Rect();
        activity.button.getGlobalVisibleRect(button);
        tap(button.centerX(), button.centerY());
        tap(button.centerX(), 300);

        // Switching screens here is why the Home taps later appear under screen 0 and the gestures
        // below appear under screen 1.
        handler.setupTimelineHandler(activity, "Detail");
        touch(MotionEvent.ACTION_DOWN, 50, 300);
        touch(MotionEvent.ACTION_UP, 50, 300);
        idle(100);
        tap(50, 300);
        touch(MotionEvent.ACTION_DOWN, 50, 300);
        idle(1000);
        touch(MotionEvent.ACTION_UP, 50, 300);
        swipe(50, 300, 200, 0);
        touch(MotionEvent.ACTION_DOWN, 20, 300);
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | SECOND_POINTER, 220);
        idle(20);
        twoFingers(MotionEvent.ACTION_MOVE, 300);
        twoFingers(MotionEvent.ACTION_POINTER_UP | SECOND_POINTER, 300);
        touch(MotionEvent.ACTION_UP, 20, 300);
        // These four codes are what the gesture list holds after the Detail screen's touches, in
        // the order they were made.
        assertEquals("6738", codes());
        assertEquals(5, handler.getTotalNumberOfInteraction());

        JSONArray screens = handler.stopTimelineHandler();
        // Position 8 of a gesture array holds the touched view's details. It is filled for the tap
        // on the button and empty for the tap below it.
        JSONArray onButton = screens.getJSONObject(0).getJSONArray("cor").getJSONArray(0);
        assertEquals(1, onButton.getInt(3));
        assertEquals(1, onButton.getInt(4));
        assertEquals("{\"class\":\"Button\",\"text\":\"OK\"}", onButton.getJSONObject(8).toString());
        JSONArray offButton = screens.getJSONObject(0).getJSONArray("cor").getJSONArray(1);
        assertEquals(0, offButton.getInt(4));
        assertEquals(0, offButton.getJSONObject(8).length());
        JSONArray trail = screens.getJSONObject(1).getJSONArray("cor").getJSONArray(2).getJSONArray(6);
        assertEquals(2, trail.length());
        assertEquals(3, trail.getJSONArray(1).getInt(0));
        assertEquals(183, trail.getJSONArray(1).getInt(2));
    }

    @Test
    public void swipesTakeTheDirectionOfTheLongerAxis() {
        handler.setupTimelineHandler(activity, "Home");
        idle(1000);
        // The first pair moves farther along x than y and the second pair the reverse, with
        // opposite signs within each pair, so each swipe gives its own code.
        swipe(160, 200, -100, 40);
        swipe(160, 200, 100, -40);
        swipe(160, 200, 40, -100);
        swipe(160, 200, -40, 100);
        assertEquals("2345", codes());
    }

    @Test
    public void occludedScreensRecordNoGesturesUnlessAllowed() {
        // The occlusion list and the gesture flag are static settings, so they are set before the
        // handler is set up on the screen.
        SettingsData.screensToOcclude.add("Secret");
        handler.setupTimelineHandler(activity, "Secret");
        idle(1000);
        tap(50, 300);
        assertEquals(0, handler.getTotalNumberOfInteraction());

        handler.stopTimelineHandler();
        // A fresh handler instance is used so the second count starts from zero.
        handler = TimelineHandler.getInstance();
        SettingsData.recordGestureForOccludedScreen = true;
        handler.setupTimelineHandler(activity, "Secret");
        tap(50, 300);
        assertEquals(1, handler.getTotalNumberOfInteraction());
    }

    @Test
    public void threeQuickTapsOnOneSpotAreRage() throws JSONException {
        handler.setupTimelineHandler(activity, "Home");
        idle(1000);
        tap(50, 300);
        tap(60, 310);
        assertEquals(0, handler.getInternalEvents().size());
        tap(50, 420);
        tap(50, 420);
        // The pause separates the two taps before it from the four after it. Only the later burst
        // is flagged, even though one of its taps is 5 px off.
        idle(1000);
        tap(50, 420);
        tap(55, 425);
        tap(50, 420);
        tap(50, 420);

        JSONArray events = handler.parseEventsToJSON();
        JSONArray gestures = handler.stopTimelineHandler().getJSONObject(0).getJSONArray("cor");
        StringBuilder rage = new StringBuilder();
        for (int i = 0; i < gestures.length(); i++) {
            // Position 7 of each gesture array holds the rage flag.
            rage.append(gestures.getJSONArray(i).getInt(7));
        }
        assertEquals("00001111", rage.toString());
        assertEquals(1, events.length());
        assertEquals("rageClick", events.getJSONObject(0).getString("name"));
        assertEquals("{\"x\":50,\"y\":420}", events.getJSONObject(0).getJSONObject("params").toString());
    }

    @Test
    public void keyboardShowingAndHidingAreInternalEvents() throws InterruptedException, JSONException {
        handler.setupTimelineHandler(activity, "Home");
        // The test waits for the thread named "uxkeyboardTracker" to finish before it changes the
        // layout.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("uxkeyboardTracker")) {
                thread.join();
            }
        }
        View root = activity.getWindow().getDecorView();
        int height = root.getHeight();
        // The root is doubled in height and then restored, with a global layout dispatched after
        // each change. The test expects this to give one visible event followed by one hidden
        // event.
        root.layout(0, 0, root.getWidth(), height * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        JSONArray events = handler.parseEventsToJSON();
        assertEquals(2, events.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("keyboard", events.getJSONObject(i).getString("name"));
            assertEquals(i == 0, events.getJSONObject(i).getJSONObject("params").getBoolean("visible"));
        }
    }
}
