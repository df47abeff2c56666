package com.melvarel.rnmobilesdk;

/**
 * The names of the events sent to JavaScript. Those that the SDK also broadcasts keep the action
 * names of its broadcasts (see Manager.eventsIntentFilter), so JavaScript listens to one name.
 */
enum BroadcastEventType {
    ReceivedGCMToken("SMReceivedGCMToken"),
    ReceivedDeviceId("SMReceivedDeviceId"),
    ReceivedInAppMessage("SMReceivedInAppMessage"),
    ButtonClicked("SMEventButtonClicked"),
    ReceivedNotification("SMReceivedNotification"),
    WillDismissNotification("SMEventWillDismissNotification"),
    WillDisplayNotification("SMEventWillDisplayNotification"),
    TriggeredCustomEvent("SMTriggeredCustomEvent"),
    DisplayingInAppMessage("SMDisplayingInAppMessage");

    private final String broadcastEventType;

    BroadcastEventType(String broadcastEventType) {
        this.broadcastEventType = broadcastEventType;
    }

    String getBroadcastEventType() {
        return broadcastEventType;
    }
}
