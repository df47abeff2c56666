/*
 * Maps the type codes 40 to 44 of a JavaScript event to the SDK's user registration, login,
 * logout, unregistration or custom event. The profile, data and callback pass through unchanged.
 */
package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMCallback;
import com.melvarel.sdk.SMEvent;
import com.melvarel.sdk.SMEventUserLogin;
import com.melvarel.sdk.SMEventUserLogout;
import com.melvarel.sdk.SMEventUserRegistration;
import com.melvarel.sdk.SMEventUserUnregistration;

/**
 * Turns a JavaScript event into the SDK event of its type code.
 */
class SMEventFactory {
    static final int USER_REGISTRATION = 40;
    static final int USER_LOGIN = 41;
    static final int USER_LOGOUT = 42;
    static final int USER_UNREGISTRATION = 43;
    static final int CUSTOM = 44;

    /**
     * Returns null for a missing or unknown type code.
     */
    static SMEvent getSMEvent(Event event, SMCallback callback) {
        // Checked first because switching on a null Integer would throw a NullPointerException
        // when it is unboxed.
        if (event.type == null) {
            return null;
        }
        switch (event.type) {
            case USER_REGISTRATION:
                return new SMEventUserRegistration(event.profile, event.data, callback);
            case USER_LOGIN:
                return new SMEventUserLogin(event.profile, event.data, callback);
            case USER_LOGOUT:
                return new SMEventUserLogout(event.profile, event.data, callback);
            case USER_UNREGISTRATION:
                return new SMEventUserUnregistration(event.profile, event.data, callback);
            case CUSTOM:
                // Only the custom event takes the name. For example, type 44 with name "purchase"
                // gives an SMEvent named "purchase", while the user events ignore any name.
                return new SMEvent(event.name, event.profile, event.data, callback);
            default:
                return null;
        }
    }
}
