package com.melvarel.sdk;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * A push message. Its payload holds string values under the keys that CacheManager keeps for the
 * latest notification:
 * <ul>
 * <li>"aps": {"alert": {"title": ..., "body": ...}, "sound": ...}, the system notification;</li>
 * <li>"btn": a JSON array of notification buttons, "mainAction": the button run on a tap;</li>
 * <li>"pushMedia": {"type": "3", "url": ...}, where type "3" is an image;</li>
 * <li>"pushType": the display type code;</li>
 * <li>"sm": the in-app message shown when the push is opened. When encrypted it holds the "id",
 * the base64 "iv" and the base64 "encrypted" text of the in-app message JSON, decrypted with
 * SMManager.SECURITY_DECRYPTION_KEY. Without that key needsDecryption is set and only the id is
 * read.</li>
 * </ul>
 */
class NotificationMessage extends InternalInAppMessage {
    static final long serialVersionUID = 1L;

    String notificationTitle;
    String notificationBody;
    SMNotificationButton[] notificationButtons;
    SMNotificationButton mainAction;
    String mediaType;
    String mediaUrl;
    String sound;
    DisplayType displayType;
    boolean needsDecryption = false;

    public NotificationMessage() {
        super();
        logicalType = LogicalType.push;
    }

    NotificationMessage(Bundle bundle) {
        this();
        try {
            JSONObject payload = new JSONObject();
            for (String key : new String[]{"aps", "btn", "mainAction", "pushMedia", "pushType", "sm"}) {
                payload.putOpt(key, bundle.getString(key));
            }
            init(payload);
        } catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    NotificationMessage(String json) {
        this();
        try {
            init(new JSONObject(json));
        } catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    /**
     * Missing or empty keys keep their defaults. A parse error stops the reading, and the fields
     * read before it keep their values.
     */
    private void init(JSONObject payload) throws Exception {
        Gson gson = new Gson();

        JSONObject aps = getObject(payload, "aps");
        if (aps != null) {
            JSONObject alert = aps.optJSONObject("alert");
            if (alert != null) {
                notificationTitle = alert.optString("title");
                notificationBody = alert.optString("body");
            }
            sound = aps.optString("sound");
        }

        if (!payload.optString("btn").equals("")) {
            notificationButtons = gson.fromJson(payload.getString("btn"), SMNotificationButton[].class);
        }
        if (!payload.optString("mainAction").equals("")) {
            mainAction = gson.fromJson(payload.getString("mainAction"), SMNotificationButton.class);
        }

        JSONObject media = getObject(payload, "pushMedia");
        if (media != null) {
            mediaType = media.optString("type");
            mediaUrl = media.optString("url");
        }

        if (!payload.optString("pushType").equals("")) {
            displayType = gson.fromJson(payload.getString("pushType"), DisplayType.class);
        }

        JSONObject sm = getObject(payload, "sm");
        if (sm != null) {
            // An encrypted message shows its id in the clear; the rest is read once decrypted.
            initInAppMessageProperties(sm);
            if (!sm.isNull("encrypted")) {
                if (SMManager.SECURITY_DECRYPTION_KEY == null || SMManager.SECURITY_DECRYPTION_KEY.equals("")) {
                    needsDecryption = true;
                } else {
                    CryptographyHelper cryptographyHelper = new CryptographyHelper();
                    cryptographyHelper.aes256Init(SMManager.SECURITY_DECRYPTION_KEY, sm.getString("iv"));
                    initInAppMessageProperties(new JSONObject(cryptographyHelper.aes256Decrypt(sm.getString("encrypted"))));
                }
            }
        }
    }

    private static JSONObject getObject(JSONObject payload, String key) throws Exception {
        String value = payload.optString(key);
        return value.equals("") ? null : new JSONObject(value);
    }

    /**
     * What opening the push shows besides the app.
     */
    enum DisplayType {
        /**
         * Only the notification; opening it shows no in-app message.
         */
        @SerializedName("0")
        Notification,
        /**
         * Opening the notification shows its in-app message.
         */
        @SerializedName("1")
        ShowInApp
    }
}
