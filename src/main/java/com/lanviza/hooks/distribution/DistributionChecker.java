package com.lanviza.hooks.distribution;

import com.lanviza.DistributionStatusListener;
import com.lanviza.core.SessionContext;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.network.transport.Transport;
import com.lanviza.utils.ResponseKeys;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Asks the server how the app is distributed (SessionManager.startDistributionCheck) and hands
 * the answer to the app's listener: the answer's fields, or why there is none.
 */
public class DistributionChecker {

    private final SessionContext sessionContext;
    private final Transport transport;

    public DistributionChecker(SessionContext sessionContext, Transport transport) {
        this.sessionContext = sessionContext;
        this.transport = transport;
    }

    public void check(String appToken, final DistributionStatusListener listener) {
        RequestParams params = new RequestParams();
        params.put(ResponseKeys.APP_TOKEN, appToken);
        params.put(ResponseKeys.APP_VERSION_CODE, sessionContext.getVersionCode());
        params.put(ResponseKeys.PLATFORM, sessionContext.getPlatform());
        transport.getDistributionStatus(params, new HttpClient() {
            @Override
            public void onSuccess(String responseData) {
                try {
                    JSONObject json = new JSONObject(responseData);
                    // Any status other than ResponseKeys.okValue is a failure. optInt gives 0 when
                    // the code is missing.
                    if (!ResponseKeys.okValue.equals(json.optString(ResponseKeys.statusKey))) {
                        listener.onDistributionFailure("Distribution check failed with code " + json.optInt(ResponseKeys.codeKey));
                        return;
                    }
                    Map<String, String> status = new HashMap<>();
                    // Every field, the status included, is handed on. getString turns values that
                    // are not strings into their text.
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        status.put(key, json.getString(key));
                    }
                    listener.onDistributionStatus(status);
                } catch (Exception e) {
                    // A listener that throws in onDistributionStatus also lands here, so it may
                    // hear of a failure after the status.
                    listener.onDistributionFailure("Unreadable answer: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable error, String responseData) {
                listener.onDistributionFailure("Server unreachable: " + error.getMessage());
            }
        });
    }
}
