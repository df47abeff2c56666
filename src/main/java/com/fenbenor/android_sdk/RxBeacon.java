package com.fenbenor.android_sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenbenor.android.device.StartupInfoTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device beacon: started by the app, it finds the device's cookie and id type, posts /startup,
 * asks for the system name (attestation) and then posts the device's information, each post as
 * JSON to its collector.
 */
public class RxBeacon {
    public static String rCookie;
    public static String idType;
    public static String jws;
    public static String systemName;

    public final Context context;
    public final boolean debug;
    // The collector's base URL (no trailing slash): the paths are appended to it.
    private final String collectorUrl;

    public RxBeacon(Context context, String collectorUrl, boolean debug) {
        this.context = context.getApplicationContext();
        this.collectorUrl = collectorUrl;
        this.debug = debug;
    }

    /** Starts the chain: StartupInfoTask -> SafetyNetTask -> DeviceInfoTask. Call on the main thread. */
    public void start() {
        new StartupInfoTask(this).execute();
    }

    public void post(String path) {
        post(path, new JSONObject());
    }

    /**
     * Adds what the beacon knows to the data and posts it to the collector. The send runs on the
     * tasks' serial executor, off the main thread and after the tasks started before it.
     */
    public void post(final String path, JSONObject data) {
        try {
            data.put("rCookie", rCookie)
                    .put("idType", idType)
                    .put("systemName", systemName)
                    .put("app", context.getPackageName());
        } catch (JSONException e) {
            if (debug) {
                Log.d("RX_DEBUG", e.toString());
            }
        }
        final byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> send(path, body));
    }

    private void send(String path, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(collectorUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            if (debug) {
                Log.d("RX_DEBUG", "POST " + path + ": " + status);
            }
        } catch (IOException e) {
            if (debug) {
                Log.d("RX_DEBUG", "POST " + path + " failed: " + e);
            }
        }
    }
}
