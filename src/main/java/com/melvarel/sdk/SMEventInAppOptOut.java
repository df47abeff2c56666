package com.melvarel.sdk;

/**
 * Event reporting to the engine whether the in-app messages are enabled.
 */
class SMEventInAppOptOut extends SMEvent {
    static final long serialVersionUID = 1L;

    public SMEventInAppOptOut() {
        super();
        Action = SMEventActionEnum.InAppOptOut;
    }
}
