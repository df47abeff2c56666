/*
 * Requests a SafetyNet attestation on a worker thread, then on the UI thread reads the returned
 * JWS payload to label the device before device info is sent. doInBackground stores the raw JWS in
 * the static RxBeacon.jws. onPostExecute decodes its middle part, checks the echoed nonce against
 * the one sent, and sets the static RxBeacon.systemName. DeviceInfoTask is started at the end
 * whatever the outcome, so on any failure systemName keeps the value it already had.
 */
package com.fenbenor.android.device;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.fenbenor.android_sdk.RxBeacon;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetTask extends AsyncTask<Void, Void, Void> {
    public final RxBeacon beacon;
    /**
     * These bytes go to attest and are later compared, as a String, with the nonce echoed in the
     * payload.
     */
    public final byte[] nonce;
    public final String apiKey;

    public SafetyNetTask(RxBeacon beacon, byte[] nonce, String apiKey) {
        this.beacon = beacon;
        this.nonce = nonce;
        this.apiKey = apiKey;
    }

    @Override
    public Void doInBackground(Void... voids) {
        if (beacon.debug) {
            Log.d("RX_DEBUG", "doInBackground");
        }
        try {
            SafetyNetClient client = SafetyNet.getClient(this.beacon.context);

            if (beacon.debug) {
                Log.d("RX_DEBUG", "trying safetynet, timeout 10 seconds");
            }
            Task<SafetyNetApi.AttestationResponse> task =
                    client.attest(nonce, apiKey);
                    // Tasks.await blocks this worker thread for up to 10 seconds; a timeout or
                    // failure throws, and RxBeacon.jws is left unchanged.
                    SafetyNetApi.AttestationResponse response = Tasks.await(task,10,TimeUnit.SECONDS);

            RxBeacon.jws = response.getJwsResult();
        } catch (Throwable t) {
            // Tasks.await wraps a failed task's exception in an ExecutionException, so the Play
            // services status code is found on the cause; any other throwable is only logged.
            if(t.getCause() instanceof ApiException) {
                ApiException apiException = (ApiException) t.getCause();
                if (beacon.debug) {
                    Log.d("RX_DEBUG", ("Error: " + apiException.getStatusCode() + ": " + apiException.getMessage()));
                }
            } else {
                if (beacon.debug) {
                    Log.d("RX_DEBUG", t.toString());
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        if (RxBeacon.jws != null) {
            if (beacon.debug) {
                Log.d("RX_DEBUG", "JWS: " + RxBeacon.jws);
            }
            // A JWS has three dot-separated parts (header.payload.signature), and only the middle
            // one is decoded below.
            final String[] jwtParts = RxBeacon.jws.split("[.]");
            if (jwtParts.length == 3) {
                byte[] decodedBytes = Base64.decode(jwtParts[1], Base64.NO_WRAP);
                String decoded = new String(decodedBytes);
                if (beacon.debug) {
                    Log.d("RX_DEBUG", "safetynet data = " + decoded);
                }
                try {
                    JSONObject result = new JSONObject(decoded);
                    // getBoolean and getString throw JSONException when a field is missing, which
                    // is caught below and leaves systemName unchanged.
                    boolean ctsProfileMatch = result.getBoolean("ctsProfileMatch");
                    boolean basicIntegrity = result.getBoolean("basicIntegrity");
                    String nonceFromJson = result.getString("nonce");
                    String decodedNonce = new String(Base64.decode(nonceFromJson, Base64.NO_WRAP));
                    if (decodedNonce.equals(new String(nonce))) {
                        if (beacon.debug) {
                            Log.d("RX_DEBUG", "nonces match");
                        }
                        // ctsProfileMatch true gives "android_device"; false with basicIntegrity
                        // true gives "android_unlocked"; both false give "android_emulator".
                        RxBeacon.systemName = ctsProfileMatch ? "android_device" : (basicIntegrity ? "android_unlocked" : "android_emulator");
                    }
                } catch (JSONException e) {
                    // malformed payload is ignored
                }
            }
        }
        if (beacon.debug) {
            Log.d("RX_DEBUG", "Sending device info after getting system name " + RxBeacon.systemName);
        }
        // Reached after every path, including a null JWS, a wrong part count, bad JSON or a nonce
        // mismatch.
        new DeviceInfoTask(this.beacon).execute();
    }
}
