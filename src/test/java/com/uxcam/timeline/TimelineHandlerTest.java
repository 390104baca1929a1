/*
 * Checks TimelineHandler through its public API against a Robolectric activity. The tests cover
 * screen changes and their times, the ignore and occlusion settings, export on stop with an
 * encoding offset, the event export, the event limits and the queries. Each test starts a fresh
 * session from TimelineTestCase, which resets the singleton and the static settings afterward, so
 * the tests do not depend on the order in which they run.
 */
package com.uxcam.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.uxcam.datamodel.Event;
import com.uxcam.datamodel.GestureData;
import com.uxcam.datamodel.SettingsData;
import com.uxcam.datamodel.TimelineData;
import com.uxcam.filter.ActivityComparable;
import com.uxcam.video.screen.ScreenVideoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

public class TimelineHandlerTest extends TimelineTestCase {

    /**
     * Returns the most recently added screen; it throws if no screen has been added.
     */
    private TimelineData lastScreen() {
        ArrayList<TimelineData> screens = handler.getTimelineDataList();
        return screens.get(screens.size() - 1);
    }

    @Test
    public void screensAreAddedWithTheirTimes() {
        // Home is set up 2.5 s in but is expected to appear at 0. HOME is expected to merge with
        // Home because the names match ignoring case. Detail comes at 2.5 + 1 + 3.5 = 7, so Home
        // is viewed for 7.
        idle(2500);
        handler.setupTimelineHandler(activity, "Home");
        idle(1000);
        handler.setupTimelineHandler(activity, "HOME");
        idle(3500);
        handler.setupTimelineHandler(activity, "Detail");

        ArrayList<TimelineData> screens = handler.getTimelineDataList();
        assertEquals(2, screens.size());
        assertEquals(0f, screens.get(0).getViewAppearedTime(), 0);
        assertEquals(7f, screens.get(0).getViewedTime(), 0.001);
        assertEquals(7f, screens.get(1).getViewAppearedTime(), 0.001);
    }

    @Test
    public void ignoredScreensAreSkippedUnlessTaggedAndNamelessOnesTakeTheActivityName() {
        // An ignored name adds no screen, but the user-tagged setup adds it anyway. Null and empty
        // names are both expected to fall back to the activity's class name, TouchActivity, and to
        // merge into one screen, which gives a count of 2.
        SettingsData.activitiesToIgnore.add("Ads");
        handler.setupTimelineHandler(activity, "Ads");
        assertEquals(0, handler.getTimelineDataCount());

        handler.setupTimelineHandlerForUserTaggedScreen(activity, "Ads");
        assertEquals("Ads", handler.getLastActivityName());
        handler.setupTimelineHandler(activity, null);
        handler.setupTimelineHandler(activity, "");
        assertEquals(2, handler.getTimelineDataCount());
        assertEquals("TouchActivity", handler.getLastActivityName());
    }

    @Test
    public void occlusionListsSetTheBackendFlagAndIgnoreGestures() {
        // The backend flag set beforehand is expected to stay set while both lists are empty,
        // without marking the screen's gestures as ignored.
        ScreenVideoHandler.setOccludeScreenFromBackend(true);
        handler.setupTimelineHandler(activity, "A");
        assertTrue(ScreenVideoHandler.isOccludeScreenFromBackend());
        assertFalse(lastScreen().isIgnoreGesture());

        // Once screensNotToOcclude is non-empty, listed screens are expected to be left
        // unoccluded, and every other screen is expected to be occluded with its gestures ignored.
        SettingsData.screensNotToOcclude.add("B");
        handler.setupTimelineHandler(activity, "B");
        assertFalse(ScreenVideoHandler.isOccludeScreenFromBackend());
        handler.setupTimelineHandler(activity, "C");
        assertTrue(ScreenVideoHandler.isOccludeScreenFromBackend());
        assertTrue(lastScreen().isIgnoreGesture());

        // With screensToOcclude non-empty, only listed screens are expected to be occluded, even
        // though screensNotToOcclude still holds B. Setting recordGestureForOccludedScreen keeps
        // D's gestures.
        SettingsData.screensToOcclude.add("D");
        handler.setupTimelineHandler(activity, "E");
        assertFalse(ScreenVideoHandler.isOccludeScreenFromBackend());
        SettingsData.recordGestureForOccludedScreen = true;
        handler.setupTimelineHandler(activity, "D");
        assertTrue(ScreenVideoHandler.isOccludeScreenFromBackend());
        assertFalse(lastScreen().isIgnoreGesture());
    }

    @Test
    public void stopExportsTheScreensAndLeavesAFreshTimelineWithTheUserEvents() throws JSONException {
        handler.setupTimelineHandler(activity, "Home");
        idle(2000);
        handler.addEvent("Bought", null);
        handler.addInternalEvent("keyboard", 1f, null);
        handler.setupTimelineHandler(activity, "Detail");
        // The gesture is added straight to Home's list, so only the export is checked here, not
        // gesture detection.
        handler.getTimelineDataList().get(0).getGestureList().add(new GestureData(1, 10, 20, 1.5f));

        JSONArray screens = handler.stopTimelineHandler();
        // The keys are cor for gestures, at for the appeared time, vt for the viewed time and an
        // for the name. Each gesture array starts with x and y and holds code 1 and time 1.5 among
        // its fields.
        assertEquals("{\"cor\":[[10,20,0,1,0,1.5,[],0,{}]],\"at\":0,\"vt\":2,\"an\":\"Home\"}",
                screens.get(0).toString());
        assertEquals("{\"cor\":[],\"at\":2,\"vt\":0,\"an\":\"Detail\"}", screens.get(1).toString());
        assertEquals("", handler.getLastActivityName());

        // Stop is expected to replace the singleton. The fresh instance has no screens, so its
        // stop returns null, yet it still exports the user event, and the internal keyboard event
        // is gone.
        TimelineHandler fresh = TimelineHandler.getInstance();
        assertNotSame(handler, fresh);
        assertNull(fresh.stopTimelineHandler());
        assertEquals("[{\"name\":\"Bought\",\"time\":2,\"screen\":\"Home\",\"params\":{}}]",
                TimelineHandler.getInstance().parseEventsToJSON().toString());
    }

    @Test
    public void encodingOffsetShiftsOneExportUnlessLargerThanTheFirstViewedTime() throws JSONException {
        handler.setupTimelineHandler(activity, "Home");
        idle(5000);
        handler.setupTimelineHandler(activity, "Detail");
        lastScreen().setViewedTime(2f);
        List<GestureData> gestures = lastScreen().getGestureList();
        gestures.add(new GestureData(1, 0, 0, 6f));
        gestures.add(new GestureData(1, 0, 0, 1f));
        gestures.add(new GestureData(10, 0, 0, 1f));
        // With an offset of 1.2, Home's viewed time becomes 5 - 1.2 = 3.8, and Detail appears at
        // 3.8 with a viewed time of 2 + 1.2 = 3.2. The tap at 6 moves to 4.8, while the tap at 1,
        // which would fall below 0, is expected to be dropped. Code 10 at 1 is expected to be
        // kept, at time 0.
        TimelineHandler.encodingOffset = 1.2f;

        JSONArray screens = handler.stopTimelineHandler();
        assertEquals("{\"cor\":[],\"at\":0,\"vt\":3.8,\"an\":\"Home\"}", screens.get(0).toString());
        assertEquals("{\"cor\":[[0,0,0,1,0,4.8,[],0,{}],[0,0,0,10,0,0,[],0,{}]],\"at\":3.8,\"vt\":3.2,"
                + "\"an\":\"Detail\"}", screens.get(1).toString());
        // The offset is expected to apply to one export only and then return to 0.
        assertEquals(0f, TimelineHandler.encodingOffset, 0);

        handler = TimelineHandler.getInstance();
        handler.setupTimelineHandler(activity, "Home");
        idle(1000);
        handler.setupTimelineHandler(activity, "Detail");
        // Home's viewed time of 1 is smaller than the 1.2 offset, so the offset is expected to be
        // skipped. Detail keeps its appeared time of 6, which is the session clock after 5 + 1
        // seconds.
        handler.getTimelineDataList().get(0).setViewedTime(1f);
        TimelineHandler.encodingOffset = 1.2f;
        screens = handler.stopTimelineHandler();
        assertEquals(6, screens.getJSONObject(1).getDouble("at"), 0);
    }

    @Test
    public void eventsAreExportedUserEventsFirstAndInternalOnesMarked() {
        handler.setupTimelineHandler(activity, "Home");
        idle(1500);
        handler.addInternalEvent("keyboard", 1f, Collections.singletonMap("visible", true));
        Map<String, Object> params = new HashMap<>();
        params.put("item", 42);
        params.put("note", null);
        params.put(null, "x");
        handler.addEvent("Bought", params);

        // User events are expected before internal ones whatever their times, so Bought at 1.5
        // comes before keyboard at 1. User parameter keys and values are expected as strings, with
        // null turned into "null", while internal params keep their types and the event is marked
        // internal.
        assertEquals("[{\"name\":\"Bought\",\"time\":1.5,\"screen\":\"Home\",\"params\":{\"note\":\"null\",\"item\":\"42\",\"null\":\"x\"}},"
                + "{\"name\":\"keyboard\",\"time\":1,\"screen\":\"Home\",\"internal\":true,"
                + "\"params\":{\"visible\":true}}]", handler.parseEventsToJSON().toString());
    }

    @Test
    public void addEventKeepsItsLimits() {
        // At session time 0 the event is expected to be dropped.
        handler.addEvent("NoSession", null);
        assertTrue(handler.getEvents().isEmpty());
        idle(1000);
        // The limits are 3 events, 2 params, and 5 bytes for each key and value. The 7-byte key
        // longKey and the 9-byte value longValue are expected to be dropped. The 128-character
        // name, 256 bytes in UTF-8, is expected to reject the whole event. The three params of c
        // are expected to collapse into one overload entry, and d is over the event count.
        SettingsData.eventLimit = new int[]{3, 2, 5};

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("k", "v");
        params.put("longKey", "v");
        handler.addEvent("a", params);
        handler.addEvent("b", Collections.singletonMap("k", "longValue"));
        handler.addEvent("é".repeat(128), null);
        params.put("third", "v");
        handler.addEvent("c", params);
        handler.addEvent("d", null);

        List<Event> events = handler.getEvents();
        assertEquals(3, events.size());
        assertEquals("{k=v}", events.get(0).getParams().toString());
        assertEquals("{}", events.get(1).getParams().toString());
        assertEquals("{_UXCam_Overload=Too many properties in this event: 3. Limit is 2.}",
                events.get(2).getParams().toString());
    }

    @Test
    public void queriesReadTheTimelineAndEvents() {
        handler.setupTimelineHandler(activity, "Home");
        handler.setupTimelineHandler(activity, "Detail");
        handler.setupTimelineHandler(activity, "Home");
        idle(1000);
        handler.addEvent("Bought", null);
        // Of the nine gesture codes added, four are expected to count as interactions. Screen and
        // event lookups are expected to ignore case, and Home, although visited twice, is expected
        // to give one comparable.
        for (int code : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 10}) {
            lastScreen().getGestureList().add(new GestureData(code, 0, 0, 1f));
        }

        assertEquals("Home", handler.getLastActivityName());
        assertTrue(handler.containActivity("detail"));
        assertFalse(handler.containActivity("Cart"));
        assertTrue(handler.containEvent("BOUGHT"));
        assertFalse(handler.containEvent("Sold"));
        assertEquals(4, handler.getTotalNumberOfInteraction());
        assertEquals(new HashSet<>(Arrays.asList(new ActivityComparable("Home"), new ActivityComparable("Detail"))),
                handler.getAllActivityComparables());
    }
}
