package com.melvarel.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Writes one object with Java serialization into a private file, off the main thread. Called as
 * execute(context, fileName, object). Writes run one after the other, in the order they were
 * asked for, so the last write of a file wins.
 */
@SuppressWarnings("deprecation")
class FileWriter extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        Context context = (Context) params[0];
        String file = (String) params[1];
        try (FileOutputStream fileOut = context.openFileOutput(file, Context.MODE_PRIVATE);
             ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
            objectOut.writeObject(params[2]);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Failed to write the file " + file, e);
        }
        return null;
    }
}
