package com.lanviza.hooks.sensors.recorders;

import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the mobile carrier and network: the operator's name, the data network type
 * (TelephonyManager.NETWORK_TYPE_*) and, from API 28, the signal level (0 to 4). Each record
 * queues event 33 {"carrier", "networkType", "signal"} when any of them differs from what was
 * queued last ("signal" is left out where unknown). SessionManager creates it only with
 * READ_PHONE_STATE granted.
 */
public class TelephonyRecorder extends Recorder {

    static final int TYPE = 33;

    private final TelephonyManager telephonyManager;

    public TelephonyRecorder(EventQueue queue, TelephonyManager telephonyManager) {
        super(queue);
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void record() {
        if (telephonyManager == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(3);
        // This may be an empty name, for example with no network. It is still reported.
        data.put("carrier", telephonyManager.getNetworkOperatorName());
        // getDataNetworkType exists from API 24. Older versions fall back to getNetworkType.
        data.put("networkType", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? telephonyManager.getDataNetworkType()
                : telephonyManager.getNetworkType());
        // getSignalStrength exists from API 28. Below that, "signal" is never present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SignalStrength strength = telephonyManager.getSignalStrength();
            // A null strength leaves the key out instead of putting a placeholder level.
            if (strength != null) {
                data.put("signal", strength.getLevel());
            }
        }
        // A change in the signal level alone queues a new event.
        reportChange(TYPE, data);
    }
}
