package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMInAppRefreshType;

/**
 * Pairs each SDK refresh type with the integer code exchanged with JavaScript.
 */
enum InAppMessageRefreshType {
    NONE(10, SMInAppRefreshType.None),
    MINUTELY(11, SMInAppRefreshType.Minutely),
    HOURLY(12, SMInAppRefreshType.Hourly),
    DAILY(13, SMInAppRefreshType.Daily);

    private final Integer index;
    private final SMInAppRefreshType smInAppRefreshType;

    InAppMessageRefreshType(Integer index, SMInAppRefreshType refreshType) {
        this.index = index;
        smInAppRefreshType = refreshType;
    }

    /**
     * An unknown index falls back to NONE; for example, 14 gives NONE.
     */
    static InAppMessageRefreshType valueOf(Integer index) {
        InAppMessageRefreshType result = InAppMessageRefreshType.NONE;
        for (InAppMessageRefreshType value : InAppMessageRefreshType.values()) {
            if (value.index.equals(index)) {
                result = value;
            }
        }
        return result;
    }

    SMInAppRefreshType getSmInAppRefreshType() {
        return smInAppRefreshType;
    }
}
