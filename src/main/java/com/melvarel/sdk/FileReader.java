package com.melvarel.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Reads one object from a private file off the main thread and gives it to the callback on the
 * main thread. Called as execute(context, fileName, callback). The callback gets null when the
 * file is absent or unreadable. Reads share the writers' queue, so they see every write asked for
 * before them.
 */
@SuppressWarnings("deprecation")
class FileReader extends AsyncTask<Object, Void, Object> {
    private GlobalCallback callback;

    @Override
    protected Object doInBackground(Object... params) {
        callback = (GlobalCallback) params[2];
        return StorageManager.executeRead((Context) params[0], (String) params[1]);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onAfterProcess(result);
        }
    }
}
