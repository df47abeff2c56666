/*
 * Event for an opened push, in-app message or in-app content. The content constructor chains to
 * the typed one and adds the display mode. writeExternal appends a version number and the display
 * mode after the parent's fields, and readExternal reads them back in that order. A failure while
 * reading them is logged, and displayMode is then left null.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Event reporting an opened push, in-app message or in-app content.
 */
class SMEventPushOpened extends SMEventAction {
    static final long serialVersionUID = 1L;
    double smVersion = 4.5;

    /**
     * How the opened in-app content is shown; null for the other messages.
     */
    SMInAppContent.DisplayMode displayMode;

    /**
     * Externalizable deserialization calls this public no-arg constructor before readExternal.
     */
    public SMEventPushOpened() {
        super();
        Action = SMEventActionEnum.PushOpened;
    }

    /**
     * An opened in-app content.
     */
    SMEventPushOpened(String messageId, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        this(messageId, BaseMessage.LogicalType.inAppContent, data);
        this.displayMode = displayMode;
    }

    SMEventPushOpened(String messageId, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(messageId, type, data);
        Action = SMEventActionEnum.PushOpened;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        try {
            double version = (Double) in.readObject();
            displayMode = (SMInAppContent.DisplayMode) in.readObject();
        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while deserializing push opened event", ex);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Written in the order readExternal reads: the version first, then the display mode.
        out.writeObject(smVersion);
        out.writeObject(displayMode);
    }
}
