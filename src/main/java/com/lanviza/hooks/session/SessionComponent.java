package com.lanviza.hooks.session;

import android.content.Context;

import com.lanviza.core.SessionContext;
import com.lanviza.hooks.Component;
import com.lanviza.network.transport.Transport;

import org.json.JSONObject;

/**
 * Takes from the server's start answer the collector that the session's events are to name, and
 * sets it on the session's Transport.
 */
public class SessionComponent extends Component {

    /**
     * Read at session start, not here, since the session and its Transport can change between
     * starts.
     */
    private final SessionContext sessionContext;

    public SessionComponent(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    @Override
    public void onSessionStarted(Context context, JSONObject startResponse) {
        Transport sender = sessionContext.getSession().getSender();
        if (sender != null) {
            // optString with a null fallback clears the collector when the start answer names
            // none, so no earlier session's collector carries over.
            sender.collector = startResponse.optString("collector", null);
        }
    }
}
