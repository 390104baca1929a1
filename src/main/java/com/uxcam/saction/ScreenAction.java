/*
 * Wraps the view that a gesture hit and describes it as JSON, using the view's simple class name
 * and, for text views, their text.
 */
package com.uxcam.saction;

import android.view.View;
import android.widget.TextView;

import com.uxcam.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view that a gesture hit.
 */
public class ScreenAction {

    private final View view;

    public ScreenAction(View view) {
        this.view = view;
    }

    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("class", view.getClass().getSimpleName());
            // Button extends TextView, so a button's label is also included as text.
            if (view instanceof TextView) {
                json.put("text", ((TextView) view).getText().toString());
            }
        } catch (JSONException e) {
            Timber.tag("ScreenAction").e(e.getMessage());
        }
        return json;
    }
}
