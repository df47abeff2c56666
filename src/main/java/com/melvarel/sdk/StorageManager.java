/*
 * Stores string settings in a private shared-preferences file named "MelvarelSDK" and reads back
 * objects that were saved to private app files with Java serialization. Preference writes go
 * through an editor committed with apply(), so the call returns before the disk write finishes.
 * Object files can be written or read in the background through FileWriter and FileReader, or read
 * at once through executeRead, which the synchronous readFromPrivateFile also uses.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

/**
 * Persistence helper: string settings live in the private "MelvarelSDK" shared preferences, and
 * whole objects live in private files written by FileWriter and read back through Java
 * serialization.
 */
class StorageManager {
    FileWriter getFileWriter() {
        return new FileWriter();
    }

    /**
     * Static because executeRead is static; closing the returned ObjectInputStream also closes the
     * wrapped file stream.
     */
    static ObjectInput getObjectInput(FileInputStream fileStream) throws Exception {
        return new ObjectInputStream(fileStream);
    }

    FileReader getFileReader() {
        return new FileReader();
    }

    SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE);
    }

    /*  ---------------- SHARED PREFERENCES ---------------- */
    void write(Context context, String key, String value) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        SMLog.d("SM_SDK", "Saving " + key + ": " + value);

        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(key, value);
        ed.apply();
    }

    /**
     * All keys are written through one editor and committed by a single apply(). A null keys array
     * means every key in the bundle is saved, and a bundle value that is not a String is read as
     * null.
     */
    void writeSeveral(Context context, Bundle bundle, String[] keys) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        if(keys == null) {
            keys = bundle.keySet().toArray(new String[0]);
        }

        for (String k: keys) {
            String value = bundle.getString(k);
            SMLog.d("SM_SDK", "Saving " + k + ": " + value);
            editor.putString(k, value);
        }
        editor.apply();
    }

    /**
     * A missing key yields "" rather than null, so callers comparing the result with "true" treat
     * an unset flag as false.
     */
    String read(Context context, String key) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        return sharedPrefs.getString(key, "");
    }

    /**
     * keys must not be null; each missing key is still put into the bundle, with the value "".
     */
    Bundle readSeveral(Context context, String[] keys) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);

        Bundle ret = new Bundle();
        for(String k: keys) {
            String value = sharedPrefs.getString(k, "");
            ret.putString(k, value);
        }

        return ret;
    }
    /*  ---------------- FILES ---------------- */
    void writeInPrivateFile(Context context, String file, Object o) {
        getFileWriter().execute(context, file, o);
    }

    void asyncReadFromPrivateFile(Context context, String file, GlobalCallback callback) {
        getFileReader().execute(context, file, callback);
    }

    Object readFromPrivateFile(Context context, String file) {
        return executeRead(context, file);
    }

    /**
     * Returns null when the file does not exist, when it cannot be opened or deserialized, or when
     * it is too large to load. OutOfMemoryError is caught separately because it is an Error, not
     * an Exception.
     */
    static Object executeRead(Context context, String file) {
        Object res = null;
        try {
            File f = context.getFileStreamPath(file);
            if (f != null && f.exists()) {
                // Try-with-resources closes both streams even when readObject throws.
                try (FileInputStream fileIn = context.openFileInput(file);
                     ObjectInput objectIn = getObjectInput(fileIn)) {
                    res = objectIn.readObject();
                }
            }
        } catch(OutOfMemoryError e) {
            SMLog.e("SM_SDK", "File too big", e);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Failed to read the file", e);
        }
        return res;
    }
}
