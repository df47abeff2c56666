package com.fenbenor.android.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class VendorIdHelper {
    private static final String PREFS = "com.fenbenor.android.device";
    private static final String KEY = "vendor_id";

    /** An id for this app on this device: made once, then kept in the app's preferences. */
    public static synchronized String getVendorId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).commit();
        }
        return id;
    }
}
