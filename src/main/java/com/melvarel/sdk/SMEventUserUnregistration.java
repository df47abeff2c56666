package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Event reporting the unregistration of the user, identified by its e-mail.
 */
public class SMEventUserUnregistration extends SMEventUser {
    static final long serialVersionUID = 1L;

    public SMEventUserUnregistration() {
        super();
        Action = SMEventActionEnum.UserUnregistration;
    }

    /**
     * Create a new event. The time used is the current time in millisecond.
     *
     * @param email      the current subscriber e-mail to identify it
     * @param data       the Data for the engine
     * @param callback a callback to know if the Event has been successfully sent
     */
    public SMEventUserUnregistration(String email, Hashtable<String, String> data, SMCallback callback) {
        super(SMEventActionEnum.UserUnregistration.name(), email, data, callback);
        Action = SMEventActionEnum.UserUnregistration;
    }
}
