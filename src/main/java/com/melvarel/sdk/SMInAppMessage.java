/*
 * Holds one in-app message and writes it to, or reads it from, a versioned serialized form.
 * writeExternal always puts the smVersion value first, followed by every field in a fixed order.
 * readExternal reads that version and then only the field groups that version contains, so data
 * written in an older format still loads, with the newer fields left at their defaults. Equality
 * and hashing depend on the id alone.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Provide information about an In App Message.
 */
public class SMInAppMessage extends InternalInAppMessage implements Externalizable {
    /**
     * Stays fixed so that Java serialization accepts stored instances; format changes are tracked
     * through the smVersion value in the stream instead.
     */
    static final long serialVersionUID = 3L;

    // SM version is used to make sure the objects created with previous versions
    // are correctly deserialized.
    double smVersion = 4.5;

    /** The identifier of the message */
    @SuppressWarnings("CanBeFinal")
    public String id = "";

    /** The title of the message. */
    @SuppressWarnings("CanBeFinal")
    public String title = "";

    /**
     * Read and written with the message; the content fragment checks it before sending an opened
     * event.
     */
    boolean seen = false;

    // Marks the message as deleted.
    boolean deleted = false;

    /**
     * Externalizable deserialization calls this public no-argument constructor before
     * readExternal.
     */
    public SMInAppMessage() {
        super();
    }

    public SMInAppMessage(String json) {
        super(json);
        // These id and title fields hide same-named superclass fields, so both copies are assigned
        // to keep them equal.
        this.id = super.id;
        this.title = super.title;
    }

    /**
     * seen and deleted are not copied and start as false; the arrays and the data table are the
     * same references as in source, not copies.
     */
    SMInAppMessage(InternalInAppMessage source) {
        super.id = this.id = source.id;
        super.title = this.title = source.title;

        this.body = source.body;
        this.buttons = source.buttons;
        this.data = source.data;
        this.logicalType = source.logicalType;
        this.markers = source.markers;
        this.receptionDate = source.receptionDate;
        this.type = source.type;
        this.expiration = source.expiration;
        this.creation = source.creation;
        this.profileId = source.profileId;
        this.metadata = source.metadata;
        this.tags = source.tags;
    }

    @Override
    public boolean equals(Object obj) {
        // Two messages with the same id are equal even if every other field differs, and hashCode
        // below agrees because it also uses only the id.
        return obj instanceof SMInAppMessage && this.id.equals(((SMInAppMessage)obj).id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    // Externalizable
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The version comes first, and each later read must match the order used in writeExternal
        // exactly.
        double version = (Double)input.readObject();
        super.id = this.id = (String)input.readObject();
        super.title = this.title = (String)input.readObject();

        // For example, a stream with version 3.5 fills the 3.4 group and deleted, while profileId,
        // metadata and tags keep their defaults; below 3.4 only id and title are read.
        if (version >= 3.4) {

            //3.4
            this.body = (String)input.readObject();
            this.type = (SMMessageType)input.readObject();
            this.receptionDate = (Long)input.readObject();

            //Deserialize NotificationButtons
            this.buttons = (SMNotificationButton[]) input.readObject();
            this.data = (Hashtable<String, String>)input.readObject();
            this.logicalType = (BaseMessage.LogicalType)input.readObject();

            //markers
            this.markers = (SMMapMarker[])input.readObject();

            //creation and expiration
            this.creation = (Long)input.readObject();
            this.expiration = (Long)input.readObject();
            this.seen = (Boolean)input.readObject();
        }
        if (version >= 3.5) {
            //3.5
            this.deleted = (Boolean)input.readObject();
        }
        if (version >= 4.5) {
            //4.5
            this.profileId = (String) input.readObject();
            this.metadata = (String) input.readObject();
            this.tags = (String[]) input.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes the smVersion field (4.5 unless changed), so reading this output back enters all
        // three version branches.
        output.writeObject(this.smVersion);
        output.writeObject(this.id);
        output.writeObject(this.title);

        output.writeObject(this.body);
        output.writeObject(this.type);
        output.writeObject(this.receptionDate);
        output.writeObject(this.buttons);
        output.writeObject(this.data);
        output.writeObject(this.logicalType);
        output.writeObject(this.markers);

        output.writeObject(this.creation);
        output.writeObject(this.expiration);
        output.writeObject(this.seen);
        output.writeObject(this.deleted);
        output.writeObject(this.profileId);
        output.writeObject(this.metadata);
        output.writeObject(this.tags);
    }

    /** The body of the In-App message. */
    public String getBody() {
        return this.body;
    }

    /** The markers of the In-App message. */
    public SMMapMarker[] getMarkers() {
        // Returns the array itself, so changes made through it affect this message.
        return this.markers;
    }

    /** The buttons of the In-App message. */
    public SMNotificationButton[] getButtons() {
        return this.buttons;
    }

    /** The type of the message. */
    public SMMessageType getType() {
        return this.type;
    }

    /** The identifier of the In-App message. */
    public String getId() {
        return this.id;
    }

    /** The title of the message. */
    public String getTitle() {
        return this.title;
    }

    /** True if this message has been marked as seen. */
    public boolean hasBeenSeen() {
        return this.seen;
    }

}
