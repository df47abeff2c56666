package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Objects;

/**
 * Event ACTION report for the engine.
 */
class SMEventAction extends SMEvent {
    static final long serialVersionUID = 1L;
    /**
     * This field hides the parent's, so the stream holds the parent's 4.5 block followed by this
     * 1.4 block.
     */
    double smVersion = 1.4;

    /**
     * The push ID to identify the push on the engine
     */
    public String PushID;
    /**
     * The type of message associated to the push
     */
    BaseMessage.LogicalType MessageType;

    /**
     * Create a new empty ACTION event report.
     */
    public SMEventAction() {
        // Externalizable needs this public no-arg constructor; reading then leaves MessageType as
        // push if the stream fails.
        super();
        MessageType = BaseMessage.LogicalType.push;
    }

    /**
     * Create a new ACTION event report with the pushID and the eventType.
     *
     * @param pushID    the ID of the push
     * @param eventType the type of message
     */
    public SMEventAction(String pushID, BaseMessage.LogicalType eventType, Hashtable<String, String> Data) {
        // Uses the parent constructor without a name, so the event keeps the default name.
        super(Data, null);
        PushID = pushID;
        MessageType = eventType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventAction that = (SMEventAction) o;

        if (MessageType != that.MessageType) return false;
        return Objects.equals(PushID, that.PushID);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Objects.hashCode(PushID);
        result = 31 * result + (MessageType.hashCode());
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The parent's fields come first in the stream, so they must be read before this class's
        // own block.
        super.readExternal(in);

        try {
            double version = (Double) in.readObject();
            PushID = (String) in.readObject();

            // Below 1.4 the stream holds a boolean instead of the type. True maps to inAppMessage
            // and false to push.
            if (version >= 1.4) {
                MessageType = (BaseMessage.LogicalType) in.readObject();
            } else {
                boolean isInAppMessage = (boolean) in.readObject();

                if (isInAppMessage) {
                    MessageType = BaseMessage.LogicalType.inAppMessage;
                } else {
                    MessageType = BaseMessage.LogicalType.push;
                }
            }
        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while deserializing action event", ex);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeObject(PushID);
        out.writeObject(MessageType);
    }
}
