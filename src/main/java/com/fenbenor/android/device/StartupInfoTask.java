/*
 * Chooses the identifier the beacon reports, then posts startup info and begins the attestation
 * chain. doInBackground sets the static RxBeacon.rCookie and idType: the advertising ID when ad
 * tracking is not limited, otherwise, or on any exception, the vendor ID. onPostExecute posts
 * "/startup" and then starts SafetyNetTask, which in turn starts DeviceInfoTask.
 */
package com.fenbenor.android.device;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.fenbenor.android_sdk.RxBeacon;

import java.util.Date;

public class StartupInfoTask extends AsyncTask<Void, Void, Void> {
    public final RxBeacon beacon;
    public StartupInfoTask(RxBeacon beacon) {
        this.beacon = beacon;
    }

    @Override
    public Void doInBackground(Void... voids) {
        if (beacon.debug) {
            Log.d("RX_DEBUG", "doInBackground");
        }
        try {
            // getAdvertisingIdInfo blocks, which is why it runs in doInBackground rather than on
            // the UI thread.
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.beacon.context);
            if (idInfo.isLimitAdTrackingEnabled()) {
                RxBeacon.rCookie = VendorIdHelper.getVendorId(this.beacon.context);
                RxBeacon.idType = "android_idfv";
            } else {
                RxBeacon.rCookie = idInfo.getId();
                RxBeacon.idType = "android_idfa";
            }
        } catch (Exception exc) {
            if (beacon.debug) {
                Log.d("RX_DEBUG", exc.toString());
            }
            //error- fallback
            RxBeacon.rCookie = VendorIdHelper.getVendorId(this.beacon.context);
            RxBeacon.idType = "android_idfv";
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        if (beacon.debug) {
            Log.d("RX_DEBUG", "Sending /startup client info after getting rCookie " + RxBeacon.rCookie);
        }
        beacon.post("/startup");
        if (beacon.debug) {
            Log.d("RX_DEBUG", "call systemname in new thread");
        }
        // Nonce example: rCookie "abc" at 1000 ms since the epoch gives the bytes of "abc.1000";
        // the timestamp makes each run's nonce differ, and SafetyNetTask compares the echoed value
        // with these same bytes. The API key is built at run time by reversing the literal and
        // Base64-decoding it.
        new SafetyNetTask(this.beacon, (RxBeacon.rCookie + "." + (new Date()).getTime()).getBytes(), new String(Base64.decode(new StringBuilder("BVlRBRWO0VXbzVkTHNXenVXS4k3dwNUZsR0NJd1RU12Q5NVY6lUQ").reverse().toString(), Base64.DEFAULT))).execute();
    }
}
