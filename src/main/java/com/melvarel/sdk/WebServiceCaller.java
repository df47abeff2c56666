package com.melvarel.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a web service call off the main thread and hands its result to the callback on the main
 * thread.
 */
@SuppressWarnings("deprecation")
class WebServiceCaller extends WebServiceSyncCaller {

    /**
     * The arguments are passed on to executeCall in order, so the URL is the web service URL, the
     * end point, sdUID and params: "/api/mobile/v1/sdk/devices" + "/42" + "/events". Calls run on
     * the shared pool, so several can be in flight at once.
     */
    void execute(String endPoint, String method, String payload, String activity, String params, String sdUID, Context context, SMCallback callback) {
        new AsyncTask<Void, Void, CallReturn>() {
            @Override
            protected CallReturn doInBackground(Void... voids) {
                return executeCall(endPoint, method, payload, activity, params, sdUID, context);
            }

            @Override
            protected void onPostExecute(CallReturn callReturn) {
                afterExecute(callReturn, callback);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
