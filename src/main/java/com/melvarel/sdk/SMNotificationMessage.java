/*
 * Public read-only accessor over NotificationMessage, built from a Bundle or a JSON string inside
 * the package or empty from outside it. The getters expose the push part (notification title,
 * body, buttons, main action, media) apart from the in-app part (title, body, buttons, markers,
 * type), and they return the fields themselves, arrays included.
 */
package com.melvarel.sdk;

import android.os.Bundle;

public class SMNotificationMessage extends NotificationMessage {

    static final long serialVersionUID = 1L;

    public SMNotificationMessage() {
        super();
    }

    SMNotificationMessage(Bundle aBundle) {
        super(aBundle);
    }

    SMNotificationMessage(String aJsonString) {
        super(aJsonString);
    }
    public String getId() {
        return this.id;
    }

    public String getNotificationTitle() {
        return this.notificationTitle;
    }
    public String getNotificationBody() {
        return this.notificationBody;
    }
    public SMNotificationButton[] getNotificationButtons() {
        return this.notificationButtons;
    }
    public SMNotificationButton getMainAction() {
        return this.mainAction;
    }
    public String getMediaType() {
        return this.mediaType;
    }
    public String getMediaUrl() {
        return this.mediaUrl;
    }

    /**
     * The IAM getters read title, body and buttons, which are fields separate from
     * notificationTitle, notificationBody and notificationButtons.
     */
    public String getIAMTitle() {
        return this.title;
    }
    public String getIAMBody() {
        return this.body;
    }
    public SMNotificationButton[] getIAMButtons() {
        return this.buttons;
    }
    public SMMapMarker[] getIAMMarkers() {
        return this.markers;
    }
    public SMMessageType getIAMType() {
        return this.type;
    }

}
