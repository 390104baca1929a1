/*
 * Keeps one shared, replaceable record of the screens visited in a session, along with their
 * gestures and the events logged during it, and turns both into JSON arrays. Each
 * setupTimelineHandler call for a screen not ignored rebuilds the gesture detectors around one
 * reused listener. When the name differs from the last entry, it appends a TimelineData and closes
 * the previous entry's viewed time. stopTimelineHandler serializes the screens through
 * parseToJSON, which applies and then resets the static encodingOffset, and clean swaps in a fresh
 * singleton that keeps only the user events list. addEvent filters user events against the
 * SettingsData limits, and parseEventsToJSON emits user events before internal ones.
 */
package com.uxcam.timeline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.uxcam.ServiceHandler;
import com.uxcam.datamodel.Event;
import com.uxcam.datamodel.GestureData;
import com.uxcam.datamodel.SettingsData;
import com.uxcam.datamodel.TimelineData;
import com.uxcam.filter.ActivityComparable;
import com.uxcam.log.Timber;
import com.uxcam.saction.KeyboardTracker;
import com.uxcam.saction.ScreenActionTracker;
import com.uxcam.util.Util;
import com.uxcam.video.screen.ScreenVideoHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the storage and updates the state of a timeline.
 */
public class TimelineHandler {

    public static final int NUMBER_LIMIT = 100;
    public static final int BYTE_SIZE_LIMIT = 400;
    /**
     * Time shift removed by parseToJSON from gesture times, appeared times and the first and last
     * viewed times; it is forced to 0 when the first viewed time would go negative and reset to 0
     * after every parse.
     */
    public static float encodingOffset;
    public static int xOffset = 0;
    public static int yOffset = 0;
    public static String screenTaggedBeforeVerification;
    /**
     * Set to every screen name that passes the ignore check in setupTimelineHandler, even when
     * that call reuses the last entry instead of adding one.
     */
    public static String lastRegisteredActivityName = "";
    /**
     * Log tag taken from ServiceHandler's simple name, so this class logs under that name.
     */
    private static String TAG = ServiceHandler.class.getSimpleName();
    /**
     * Volatile so the double-checked read in getInstance sees a fully built object.
     */
    private static volatile TimelineHandler instance = null;
    /**
     * Screen entries in visit order; the last one is the current screen. clean() sets this to null
     * on the replaced object, so callers must fetch getInstance() again afterwards.
     */
    private ArrayList<TimelineData> timelineDataList;
    private UxGestureListener uxGestureListener;
    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * User events added by addEvent; this list is carried into the new singleton by clean().
     */
    private ArrayList<Event> events = new ArrayList<>();
    /**
     * Events from addInternalEvent; not carried over by clean(), so the new singleton starts with
     * an empty list.
     */
    private ArrayList<Event> internalEvents = new ArrayList<>();

    private TimelineHandler() {
        timelineDataList = new ArrayList<>();
    }

    /**
     * Double-checked lazy creation; the lock is taken on ServiceHandler.class rather than on this
     * class.
     */
    public static TimelineHandler getInstance() {
        if (TimelineHandler.instance == null) {
            synchronized (ServiceHandler.class) {
                if (TimelineHandler.instance == null) {
                    TimelineHandler.instance = new TimelineHandler();
                }
            }
        }
        return TimelineHandler.instance;
    }

    public void setupTimelineHandler(Context context, String currentActivityName) {
        setupTimelineHandler(context, currentActivityName, false);
    }

    /**
     * User-tagged screens bypass the ignore list and mark their new entry as user-tagged.
     */
    public void setupTimelineHandlerForUserTaggedScreen(Context context, String currentActivityName) {
        setupTimelineHandler(context, currentActivityName, true);
    }

    /**
     * Registers the screen named currentActivityName, or the current Activity when the name is
     * null or empty. It updates occlusion, rebuilds the gesture and scale detectors, appends or
     * reuses a timeline entry, points the listener at it and starts a keyboard tracker thread.
     */
    @TargetApi(8)
    private void setupTimelineHandler(Context context, String currentActivityName, boolean isUserTaggedScreen) {

        if (currentActivityName == null || currentActivityName.isEmpty()) {
            // Requires Util.getCurrentContext() to be an Activity; any other context makes the
            // cast throw ClassCastException.
            currentActivityName = ((Activity) Util.getCurrentContext()).getClass().getSimpleName();
        }

        if(!isUserTaggedScreen && isInIgnoredActivityList(currentActivityName))
            return;

        lastRegisteredActivityName = currentActivityName;
        boolean toOccludeStatusOfCurrentScreen = toOccludeCheck(currentActivityName);

        // With both occlusion lists empty the screen video handler is not told anything, so its
        // earlier occlusion state stays in force.
        if(!SettingsData.screensToOcclude.isEmpty() || !SettingsData.screensNotToOcclude.isEmpty()) {
            ScreenVideoHandler.setOccludeScreenFromBackend(toOccludeStatusOfCurrentScreen);
        }

        UxGestureListener mGestureListener;
        TimelineData singleTimelineData = null;
        // The listener object survives across screens, while new detectors are created on every
        // call and bound to it.
        if (getInstance().getGestureListener() == null) {
            mGestureListener = new UxGestureListener();
        } else {
            mGestureListener = getInstance().getGestureListener();
        }
        setGestureListener(mGestureListener);

        GestureDetector mDetector = new GestureDetector(context,
                mGestureListener);
        mDetector.setOnDoubleTapListener(mGestureListener);
        setDetector(mDetector);

        ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(
                context, mGestureListener);
        setScaleDetector(mScaleDetector);

        setUxGestureListener(mGestureListener);

        ArrayList<TimelineData> currentTimelineDataList = getTimelineDataList();
        // A name equal to the last entry's, ignoring case, reuses that entry. For example, "Home"
        // after an entry "home" adds nothing and leaves viewed times untouched.
        boolean isScreenTagged = !currentTimelineDataList.isEmpty() && currentActivityName.equalsIgnoreCase(currentTimelineDataList.get(currentTimelineDataList.size() - 1).getActivityName());
        if (isScreenTagged) {
            singleTimelineData = currentTimelineDataList.get(currentTimelineDataList.size() - 1);
        } else {
            singleTimelineData = new TimelineData();

            singleTimelineData.setActivityName(currentActivityName);
            // Gestures on an occluded screen are ignored unless
            // SettingsData.recordGestureForOccludedScreen is set.
            singleTimelineData.setIgnoreGesture(toOccludeStatusOfCurrentScreen && !SettingsData.recordGestureForOccludedScreen);
            singleTimelineData.setUserTagged(isUserTaggedScreen);
            mGestureListener.setCurrentActivityName(currentActivityName);
            float activityAppearedTime = Util.getCurrentUxcamTime();

            // The first entry of a session always appears at time 0, whatever the clock says.
            if(currentTimelineDataList.isEmpty()){
                activityAppearedTime = 0f;
            }

            Log.d("timelineData", "appeared time is " + activityAppearedTime);
            singleTimelineData.setViewAppearedTime(activityAppearedTime);

            // The listener still holds the previous entry, set by the last call at the step below.
            // For example, previous appeared at 2.5 and this screen at 7.0 gives a viewed time of
            // 4.5.
            if (getInstance().getTimelineDataCount() > 0) {
                TimelineData previousTimelineData = getInstance().getGestureListener()
                        .getTimelineData();
                float previousViewedTime = activityAppearedTime
                        - previousTimelineData.getViewAppearedTime();
                previousTimelineData.setViewedTime(previousViewedTime);
                Log.d("timelineData", "viewed time is " + previousViewedTime);
            }
            currentTimelineDataList.add(singleTimelineData);
        }

        // This is the entry the next call reads back as the previous one to set its viewed time.
        mGestureListener.setTimelineData(singleTimelineData);

        ScreenActionTracker.loopLayout();
        // Casts the current context again, so an Activity is required here even when a name was
        // passed in.
        Activity activity = (Activity) Util.getCurrentContext();
        final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

        Runnable r =
                new Runnable() {
                    public void run() {
                        new KeyboardTracker().attachTracker(rootView);
                    }
                };

        // A new thread is started on every call, including calls that reused the last entry.
        new Thread(r, "uxkeyboardTracker").start();
    }

    /**
     * screensToOcclude takes precedence. If it holds {A}, only A is occluded; otherwise, if
     * screensNotToOcclude holds {B}, every screen but B is occluded; with both empty nothing is
     * occluded.
     */
    private boolean toOccludeCheck(String currentActivityName) {
        if(!SettingsData.screensToOcclude.isEmpty()) {
            return SettingsData.screensToOcclude.contains(currentActivityName);
        } else if (!SettingsData.screensNotToOcclude.isEmpty()) {
            return !SettingsData.screensNotToOcclude.contains(currentActivityName);
        }
        return false;
    }

    /**
     * Exact, case-sensitive match, unlike the case-insensitive name checks elsewhere in this
     * class.
     */
    private boolean isInIgnoredActivityList(String activityName){
        for (String ignoredActivity : SettingsData.activitiesToIgnore) {
            if (ignoredActivity.equals(activityName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when no screen was recorded; the reset happens after serializing in both cases.
     */
    public JSONArray stopTimelineHandler() {
        JSONArray jsonArray = getFinalTimelineData();
        clean();

        return jsonArray;
    }

    /**
     * Replaces the singleton before nulling this object's list. If events was null, the new
     * instance also gets null, and addEvent later recreates it.
     */
    public void clean() {
        ArrayList<Event> savedEvents = null;
        if(events != null) {
            savedEvents = getEvents();
        }
        TimelineHandler.instance = new TimelineHandler();
        instance.setEvents(savedEvents) ;
        timelineDataList = null;
    }

    public ArrayList<TimelineData> getTimelineDataList() {
        return timelineDataList;
    }

    /**
     * Returns an empty string when the list is null or empty, so events logged before any screen
     * carry "" as their screen.
     */
    public String getLastActivityName() {
        if (timelineDataList != null && !timelineDataList.isEmpty()) {
            return timelineDataList.get(timelineDataList.size() - 1)
                    .getActivityName();
        } else {
            return "";
        }
    }

    /**
     * Throws NullPointerException on an object that has already gone through clean().
     */
    public int getTimelineDataCount() {
        return timelineDataList.size();
    }

    public UxGestureListener getUxGestureListener() {
        return uxGestureListener;
    }

    public void setUxGestureListener(UxGestureListener mUxGestureListener) {
        this.uxGestureListener = mUxGestureListener;
    }

    public GestureDetector getDetector() {
        return mDetector;
    }

    public void setDetector(GestureDetector mDetector) {
        this.mDetector = mDetector;
    }

    public ScaleGestureDetector getScaleDetector() {
        return mScaleDetector;
    }

    public void setScaleDetector(ScaleGestureDetector mScaleDetector) {
        this.mScaleDetector = mScaleDetector;
    }

    /**
     * Reads the same field as getUxGestureListener, and setGestureListener writes the same field
     * as setUxGestureListener.
     */
    public UxGestureListener getGestureListener() {
        return uxGestureListener;
    }

    public void setGestureListener(UxGestureListener mGestureListener) {
        this.uxGestureListener = mGestureListener;
    }

    /**
     * Builds one object per entry, holding "cor" (kept gestures), "at" (appeared time), "vt"
     * (viewed time) and "an" (screen name). A JSONException stops the loop but returns the entries
     * already built.
     */
    private JSONArray parseToJSON() {
        Iterator<TimelineData> timelineDataIterator = timelineDataList.iterator();
        JSONArray jsonArray = new JSONArray();
        try {
            boolean first = true;
            while (timelineDataIterator.hasNext()) {
                JSONObject timelineJsonData = new JSONObject();
                TimelineData singleTimelineData = timelineDataIterator.next();
                Iterator<GestureData> gestureDataIterator = singleTimelineData.getGestureList().iterator();
                JSONArray gestureListJson = new JSONArray();
                if (first) {
                    // Example: offset 3 with a first viewed time of 2 gives -1, so the offset is
                    // dropped to 0 for the whole parse.
                    float firstViewedTime = singleTimelineData.getViewedTime() - encodingOffset;
                    if (firstViewedTime < 0) {
                        encodingOffset = 0f;
                    }
                }
                JSONObject viewAppearedJson = new JSONObject();
                viewAppearedJson.put("va", Float.valueOf(String.format(Locale.ENGLISH,
                        "%.3f", singleTimelineData.getViewAppearedTime())));

                gestureListJson.put(viewAppearedJson);

                JSONArray eventList = new JSONArray();
                GestureData previous = null;
                while (gestureDataIterator.hasNext()) {
                    GestureData gestureData = gestureDataIterator.next();
                    // The final array order is x, y, orientation, gesture, responsive flag, time,
                    // trail, rage flag and screen action object.
                    JSONArray gestureJson = new JSONArray();
                    gestureJson.put(gestureData.getX());
                    gestureJson.put(gestureData.getY());
                    gestureJson.put(gestureData.getOrientation());
                    gestureJson.put(gestureData.getGesture());
                    int isResponsive = gestureData.isResponsive() ? 1 : 0;
                    gestureJson.put(isResponsive);
                    // The time read next is taken after decreaseTimeOffset(encodingOffset) is
                    // called on the stored gesture; negative results are written as 0.
                    gestureData.decreaseTimeOffset(encodingOffset);
                    float timeInFloat = (gestureData.getTime() >= 0) ? gestureData.getTime() : 0;
                    gestureJson.put(Float.valueOf(String.format(Locale.ENGLISH, "%.3f",
                            timeInFloat)));
                    // This only logs whether times are in order and never reorders the gestures.
                    if (previous != null) {
                        if (previous.getTime() <= gestureData.getTime()) {
                            Log.d("sortingBug", "No TIMELINE ERROR. " + previous.getTime() + "<=" + gestureData.getTime());
                        } else {
                            Log.e("sortingBug", "WARNING TIMELINE ERROR");
                        }
                    }
                    previous = gestureData;
                    JSONArray trailList = new JSONArray();
                    // Trail points use a different order from their parent: gesture, time, x, y.
                    for (GestureData trail : gestureData.getTrail()) {
                        JSONArray trailJson = new JSONArray();
                        trailJson.put(trail.getGesture());
                        trailJson.put(Float.valueOf(String.format(Locale.ENGLISH,
                                "%.3f", trail.getTime())));
                        trailJson.put(trail.getX());
                        trailJson.put(trail.getY());
                        trailList.put(trailJson);
                    }
                    // Gesture type 10 is kept even without a positive time
                    if (gestureData.getTime() > 0 || gestureData.getGesture() == 10) {
                        // The JSONArray is added by reference, so the rage flag and screen action
                        // appended after this still appear in the output.
                        gestureJson.put(trailList);
                        eventList.put(gestureJson);
                    }

                    int isRage = gestureData.isRage() ? 1 : 0;
                    gestureJson.put(isRage);

                    if (gestureData.getScreenAction() != null) {
                        gestureJson.put(gestureData.getScreenAction().getJsonObject());
                    } else {
                        gestureJson.put(new JSONObject());
                    }
                }
                timelineJsonData.put("cor", eventList);
                // Appeared time minus the offset, clamped at 0.
                float timeInFloat = singleTimelineData.getViewAppearedTime() - encodingOffset;
                timelineJsonData.put("at", Float.valueOf(String.format(
                        Locale.ENGLISH, "%.3f", timeInFloat >= 0 ? timeInFloat
                                : 0)));
                // The first entry subtracts the offset and the last adds it back, so a single
                // entry is unchanged. With offset 1.5 and viewed times 4, 5 and 6, the output is
                // 2.5, 5 and 7.5.
                timeInFloat = singleTimelineData.getViewedTime();

                if (first) {
                    timeInFloat -= encodingOffset;
                }
                if (!timelineDataIterator.hasNext()) {
                    timeInFloat += encodingOffset;
                }
                first = false;

                timelineJsonData.put("vt", Float.valueOf(String.format(
                        Locale.ENGLISH, "%.3f", timeInFloat)));
                timelineJsonData.put("an", singleTimelineData.getActivityName());
                jsonArray.put(timelineJsonData);
            }
        } catch (JSONException e) {
            Timber.tag(TAG).e(e.getMessage());
        }
        // Reached even after a JSONException, so every parse starts from the offset set since the
        // previous one.
        encodingOffset = 0f;
        return jsonArray;
    }

    private JSONArray getFinalTimelineData() {
        if (!timelineDataList.isEmpty()) {
            return parseToJSON();
        }
        return null;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<Event> evt) { this.events = evt; }

    public ArrayList<Event> getInternalEvents() {
        return internalEvents;
    }

    public void setInternalEvents(ArrayList<Event> evt) { this.internalEvents = evt; }

    /**
     * Applies the SettingsData.eventLimit entries: [0] max events, [1] max params, [2] max UTF-8
     * bytes per param key or value. The name is limited to 255 bytes. The event is dropped when no
     * session time is running (t <= 0), the count is reached or the name is too long.
     */
    public void addEvent(String tag, Map param) {
        HashMap<String, Object> newParams=new HashMap<>();
        int eventCountLimit=SettingsData.eventLimit[0];
        int eventParamLimit=SettingsData.eventLimit[1];
        int eventParamValuesLimit=SettingsData.eventLimit[2];
        int eventNameLimit = 255;
        Log.d("evtest",tag+" :::::::::::::");
        float t = Util.getCurrentUxcamTime();
        if(t<=0){
            Log.d("evtest","UXCam:logEvent: No session is being recorded - event \u2018%s\u2019 will be ignored"+tag);
            return;
        }
        if(events==null){
            events=new ArrayList<>();
        }
        // Check event count
        if(events.size()>=eventCountLimit){
            Log.d("evtest", "["+tag + "] event  will not be tracked. (event limit: "+eventCountLimit+")");
            return;
        }

        // Check event name size

        if(getByteSize(tag)>eventNameLimit) {
            Log.d("evtest", tag + " evtest event will not be tracked. (byte size limit per event key: " +eventNameLimit+" bytes)");
            return;
        }
        // Check param count
        if(param!=null && param.size() <= eventParamLimit){
            int i = 0;
            for (Iterator it = param.entrySet().iterator(); it.hasNext();) {
                Map.Entry pair = (Map.Entry) it.next();

                if(i >= eventParamLimit) {
                    Log.d("evtest", "[" + pair.getKey() + " : " + pair.getValue() + "] param will not be tracked. (param limit: "+eventParamLimit+")");
                    i++;
                    continue;
                }

                if(getByteSize(String.valueOf(pair.getKey()))>eventParamValuesLimit){

                    Log.d("evtest", "["+pair.getKey() + " : " + pair.getValue()+"] param will not be tracked. (byte size limit per param key: "+eventParamValuesLimit+" bytes)");
                    i++;
                    continue;
                }

                if(getByteSize(String.valueOf(pair.getValue()))>eventParamValuesLimit){
                    Log.d("evtest", "["+pair.getKey() + " : " + pair.getValue()+"] param will not be tracked. (byte size limit per param value: "+eventParamValuesLimit+" bytes)");
                    i++;
                    continue;
                }

                newParams.put(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
                i++;
            }
        }else if(param!=null){
            String overloadMsg = "Too many properties in this event: " + param.size() + ". Limit is " + eventParamLimit + ".";
            newParams.put("_UXCam_Overload", overloadMsg);
            Timber.tag("UXCam").i(overloadMsg);
        }

        Event evt = new Event(tag, t, TimelineHandler.getInstance().getLastActivityName(), newParams);

        events.add(evt);
    }

    /**
     * Unlike addEvent, no limits or session check apply; the caller supplies the time, and the map
     * is stored as given, null included.
     */
    public void addInternalEvent(String tag, float time, Map param) {
        Timber.tag("rageClickDetector").d("internal event: " + time + " params: " + param);
        if(internalEvents==null){
            internalEvents=new ArrayList<>();
        }

        Event evt = new Event(tag, time, TimelineHandler.getInstance().getLastActivityName(), param);
        evt.setInternal(true);

        internalEvents.add(evt);
    }

    /**
     * UTF-8 byte length, so "é" counts as 2. Every Java platform must support UTF-8, so the 0-byte
     * fallback is not reached in practice.
     */
    private int getByteSize(String string){
        byte[] bytes = new byte[0];
        try {
            bytes = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return bytes.length;
    }


    /**
     * User events come first and internal events second, without sorting by time; both lists must
     * be non-null.
     */
    public JSONArray parseEventsToJSON(){
        JSONArray jsonArray = new JSONArray();

        jsonArray = addEventArrayToJSONArray(events, jsonArray);
        jsonArray = addEventArrayToJSONArray(internalEvents, jsonArray);

        return jsonArray;
    }

    /**
     * Appends objects with name, time rounded to 3 decimals, screen, an "internal" flag only when
     * set, and params when non-null. A JSONException stops the loop but keeps what was already
     * appended.
     */
    @NonNull
    private JSONArray addEventArrayToJSONArray(ArrayList<Event> events, JSONArray jsonArray) {
        Iterator<Event> eventIterator = events.iterator();

        try {
            while (eventIterator.hasNext()) {
                JSONObject eventJsonData = new JSONObject();
                Event e = eventIterator.next();
                eventJsonData.put("name", e.getTag());
                eventJsonData.put("time", Float.valueOf(String.format(
                        Locale.ENGLISH, "%.3f", e.getTime())));
                eventJsonData.put("screen", e.getActivity());

                if (e.isInternal()) {
                    eventJsonData.put("internal", true);
                }

                if (e.getParams() != null) {
                    eventJsonData.put("params", new JSONObject(e.getParams()));
                }
                jsonArray.put(eventJsonData);
            }
        } catch (JSONException ex) {
            Timber.e(TAG, ex.getMessage());
        }
        return jsonArray;
    }

    /**
     * Case-insensitive match against any recorded screen, not only the current one.
     */
    public boolean containActivity(String activityName) {
        for(TimelineData timelineData : timelineDataList) {
            if(timelineData.getActivityName().equalsIgnoreCase(activityName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts gestures across every screen entry. For example, gesture types 1, 2, 10 and 6 count
     * as 2.
     */
    public int getTotalNumberOfInteraction() {
        int totalCount = 0;
        for(TimelineData td: timelineDataList) {
            for(GestureData gestureData: td.getGestureList()) {
                // Gesture types 10, 3, 4, 5 and 2 are not counted as interactions
                if(gestureData.getGesture() == 10 || gestureData.getGesture() == 3 || gestureData.getGesture() == 4 || gestureData.getGesture() == 5 || gestureData.getGesture() == 2) {
                    Log.d("ign", "ignore this");
                } else {
                    totalCount++;
                }
            }
        }

        return totalCount;
    }

    /**
     * Duplicate screen names collapse according to ActivityComparable's equals and hashCode.
     */
    public Set<com.uxcam.filter.Comparable> getAllActivityComparables(){
        Set<com.uxcam.filter.Comparable> screensSet = new HashSet<>();
        for(TimelineData timelineData : timelineDataList){
            screensSet.add(new ActivityComparable(timelineData.getActivityName()));
        }

        return screensSet;
    }

    /**
     * Searches only the user events list, ignoring case; internal events are not checked.
     */
    public boolean containEvent(String name) {
        for(Event event : events) {
            if(event.getTag().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
