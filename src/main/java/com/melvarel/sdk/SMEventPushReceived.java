/*
 * Adds nothing to SMEventAction but the PushReceived action, set after super in both constructors.
 * Externalizable needs the public no-argument constructor.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Event reporting a received push or in-app message.
 */
class SMEventPushReceived extends SMEventAction {
    static final long serialVersionUID = 1L;

    public SMEventPushReceived() {
        super();
        Action = SMEventActionEnum.PushReceived;
    }

    SMEventPushReceived(String messageId, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(messageId, type, data);
        Action = SMEventActionEnum.PushReceived;
    }
}
