package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image off the main thread and gives the bitmap to the callback on the main
 * thread. Called as execute(url, afterDownload). The bitmap is null when the download or the
 * decoding fails.
 */
@SuppressWarnings("deprecation")
class DownloadImage extends AsyncTask<Object, Void, Bitmap> {
    private AfterDownload callback;

    @Override
    protected Bitmap doInBackground(Object... params) {
        callback = (AfterDownload) params[1];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL((String) params[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Failed to download the image " + params[0], e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (callback != null) {
            callback.onAfterDownload(bitmap);
        }
    }
}
