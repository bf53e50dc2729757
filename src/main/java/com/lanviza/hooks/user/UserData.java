package com.lanviza.hooks.user;

import android.content.Context;

import com.lanviza.core.SessionContext;
import com.lanviza.hooks.Component;
import com.lanviza.model.Event;
import com.lanviza.utils.ResponseKeys;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Who uses the app: the user id and the attributes the app set. Each change reaches the server
 * with the session (event 40, with the id and all attributes), and so does what was set before
 * the session started.
 */
public class UserData extends Component {

    static final int USER_DATA_EVENT = 40;

    private final SessionContext sessionContext;
    private String userId;
    private final JSONObject attributes = new JSONObject();

    public UserData(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
        report();
    }

    public synchronized String getUserId() {
        return userId;
    }

    /**
     * @return false, and nothing is set, for a missing key or value
     */
    public synchronized boolean setAttribute(String key, String value) {
        // An empty key is refused as well as a null one.
        if (key == null || key.isEmpty() || value == null) {
            return false;
        }
        put(key, value);
        return true;
    }

    public synchronized void setAttributes(String key, Map<String, Object> values) {
        // Unlike setAttribute, a null key or map is dropped without telling the caller.
        if (key != null && values != null) {
            put(key, new JSONObject(values));
        }
    }

    public synchronized JSONObject getAttributes() {
        try {
            // A copy made through the JSON text, so a caller cannot change the attributes the next
            // event carries.
            return new JSONObject(attributes.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * How the session records its user: "anonymous" until the app set a user id.
     */
    public synchronized String getMode() {
        return userId == null ? ResponseKeys.anonymousOption : "identified";
    }

    @Override
    public synchronized void onSessionStarted(Context context, JSONObject startResponse) {
        // Sends what was set before the session started. When nothing was set, no event goes out.
        if (userId != null || attributes.length() > 0) {
            report();
        }
    }

    private void put(String key, Object value) {
        try {
            // A key set again replaces its earlier value.
            attributes.put(key, value);
        } catch (JSONException ignored) {
            // a String or a JSONObject is always accepted
        }
        report();
    }

    private void report() {
        // Without a running session the change is only kept; onSessionStarted sends it later.
        if (!sessionContext.isSessionRunning()) {
            return;
        }
        // Every event carries the whole state, not only the change, so the latest event alone
        // describes the user.
        Map<String, Object> data = new HashMap<>(2);
        data.put("userId", userId);
        data.put("attributes", getAttributes());
        sessionContext.getEventQueue().addEvent(new Event(USER_DATA_EVENT, data));
    }
}
