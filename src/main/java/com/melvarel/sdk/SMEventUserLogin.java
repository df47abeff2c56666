package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Event reporting the login of the user, identified by its e-mail.
 */
public class SMEventUserLogin extends SMEventUser {
    static final long serialVersionUID = 1L;

    public SMEventUserLogin() {
        super();
        Action = SMEventActionEnum.UserLogin;
    }

    /**
     * Create a new event. The time used is the current time in millisecond.
     *
     * @param email      the current subscriber e-mail to identify it
     * @param data       the Data for the engine
     * @param callback a callback to know if the Event has been successfully sent
     */
    public SMEventUserLogin(String email, Hashtable<String, String> data, SMCallback callback) {
        super(SMEventActionEnum.UserLogin.name(), email, data, callback);
        Action = SMEventActionEnum.UserLogin;
    }
}
