package com.melvarel.sdk;

/**
 * Event sending the information of the device to the engine.
 */
class SMEventSetInfo extends SMEvent {
    static final long serialVersionUID = 1L;

    /**
     * True for the first SetInfo, which registers the device and is not cached.
     */
    boolean first = false;

    public SMEventSetInfo() {
        super();
        Action = SMEventActionEnum.SetInfo;
    }

    SMEventSetInfo(SMCallback callback, boolean first) {
        this();
        this.Callback = callback;
        this.first = first;
    }
}
