package com.lanviza.model;

import android.util.Base64;

/**
 * A log line whose message left the device encrypted (event 2, with "encrypted" set): the
 * message is the encrypted bytes in Base64.
 */
public class EncryptedLogEvent extends Event {
    public EncryptedLogEvent(double timestamp, String level, String tag, byte[] encryptedMessage) {
        super(2, LogEvent.fields(level, tag));
        getData().put("message", Base64.encodeToString(encryptedMessage, Base64.NO_WRAP));
        getData().put("encrypted", true);
        setTimestamp(timestamp);
    }
}
