package com.lanviza.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Describes the device: maker, model, Android version, screen and carrier.
 */
public class DeviceDataCollector {

    public JSONObject collect(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("model", Build.MODEL);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("sdkInt", Build.VERSION.SDK_INT);
            data.put("locale", Locale.getDefault().toString());
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Width by height in pixels, e.g. "1080x2340".
            data.put("screenSize", metrics.widthPixels + "x" + metrics.heightPixels);
            data.put("density", metrics.densityDpi);
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Null where the system has no telephony service; the carrier key is then left out.
            if (telephony != null) {
                data.put("carrier", telephony.getNetworkOperatorName());
            }
        } catch (JSONException ignored) {
        }
        return data;
    }
}
