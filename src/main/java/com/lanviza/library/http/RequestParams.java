package com.lanviza.library.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one request, sent form-encoded. A null value leaves the field out.
 */
public class RequestParams {

    /**
     * Insertion order is kept, so the body lists the fields as they were put. A repeated key
     * replaces its value in its first place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void put(String key, String value) {
        // A null is dropped rather than sent as the text "null".
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public String encode() {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Form encoding: a space becomes "+" and "&" becomes "%26", so "a b&c" is sent as
                // "a+b%26c".
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is never reached.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
