/*
 * Collects the device's build, locale and screen size into a JSON object off the main thread and
 * posts it to the beacon's "/device" path. There, RxBeacon.post adds the cookie, id type, system
 * name and package, then queues the send.
 */
package com.fenbenor.android.device;

import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fenbenor.android_sdk.RxBeacon;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoTask extends AsyncTask<Void, Void, Void> {
    public final RxBeacon beacon;

    public DeviceInfoTask(RxBeacon beacon) {
        this.beacon = beacon;
    }

    @Override
    public Void doInBackground(Void... voids) {
        DisplayMetrics metrics = beacon.context.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        try {
            // If a put throws, the chain stops there, and the keys put before it are still posted
            // below.
            info.put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("locale", Locale.getDefault().toString())
                    .put("screenWidth", metrics.widthPixels)
                    .put("screenHeight", metrics.heightPixels);
        } catch (JSONException e) {
            if (beacon.debug) {
                Log.d("RX_DEBUG", e.toString());
            }
        }
        if (beacon.debug) {
            // Logged before post adds the beacon's own keys, so the line shows only the device
            // fields.
            Log.d("RX_DEBUG", "Sending device info " + info);
        }
        beacon.post("/device", info);
        return null;
    }
}
