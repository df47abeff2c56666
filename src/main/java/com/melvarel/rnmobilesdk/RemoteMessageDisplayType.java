/*
 * Maps the SDK's three remote message display types to integer indexes 20, 21 and 22, and back
 * again. Both valueOf lookups scan every constant and fall back to AUTOMATIC when nothing matches;
 * for example, index 21 gives NONE and index 5 gives AUTOMATIC.
 */
package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMRemoteMessageDisplayType;

enum RemoteMessageDisplayType {
    AUTOMATIC(20, SMRemoteMessageDisplayType.Automatic),
    NONE(21, SMRemoteMessageDisplayType.None),
    NOTIFICATION(22, SMRemoteMessageDisplayType.Notification);

    /**
     * A boxed Integer, so valueOf compares it with equals rather than ==.
     */
    private final Integer index;
    private final SMRemoteMessageDisplayType smRemoteMessageDisplayType;

    RemoteMessageDisplayType(Integer index, SMRemoteMessageDisplayType displayType) {
        this.index = index;
        smRemoteMessageDisplayType = displayType;
    }

    static RemoteMessageDisplayType valueOf(Integer index) {
        RemoteMessageDisplayType result = RemoteMessageDisplayType.AUTOMATIC;
        // The loop does not stop at a match; because the indexes are distinct, the result is the
        // same.
        for (RemoteMessageDisplayType value : RemoteMessageDisplayType.values()) {
            if (index.equals(value.index)) {
                result = value;
            }
        }
        return result;
    }

    static RemoteMessageDisplayType valueOf(SMRemoteMessageDisplayType displayType) {
        RemoteMessageDisplayType result = RemoteMessageDisplayType.AUTOMATIC;
        for (RemoteMessageDisplayType value : RemoteMessageDisplayType.values()) {
            if (displayType == value.smRemoteMessageDisplayType) {
                result = value;
            }
        }
        return result;
    }

    Integer getIndex() {
        return this.index;
    }

    SMRemoteMessageDisplayType getSmRemoteMessageDisplayType() {
        return smRemoteMessageDisplayType;
    }
}
