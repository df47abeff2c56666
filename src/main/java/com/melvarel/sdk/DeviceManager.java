package com.melvarel.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.os.ConfigurationCompat;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and the app that the SDK reports or checks. Every string getter returns
 * "" rather than null, because the values are compared with equals and stored.
 */
class DeviceManager {

    int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Throws ClassNotFoundException when the class is not on this device.
     */
    Class<?> getClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    @SuppressWarnings("deprecation")
    boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    String getOS() {
        return "Android";
    }

    /**
     * The country of the first locale of the app's configuration, e.g. "FR".
     */
    String getCountry(Context context) {
        return getLocale(context).getCountry();
    }

    /**
     * The language of the first locale of the app's configuration, e.g. "fr".
     */
    String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    private Locale getLocale(Context context) {
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * The time zone id, e.g. "Europe/Paris".
     */
    String getTimeZoneInfo() {
        return TimeZone.getDefault().getID();
    }

    String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Could not read the app version", e);
            return "";
        }
    }

    boolean areNotificationsAllowedByOS(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Recognises the usual emulator builds by their build fingerprint, model or product.
     */
    boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk");
    }
}
