package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Simple class to provide information about the notification buttons.
 */
public class SMNotificationButton implements Externalizable {

    // SM version is used to make sure the objects created with previous versions
    // are correctly deserialized.
    double smVersion = 4.0;

    static final long serialVersionUID = 2L;

    /** The label of the button. */
    @SuppressWarnings("CanBeFinal")
    public String label = "";

    /** The id of the button. */
    @SuppressWarnings("CanBeFinal")
    public String id = "";

    /** The type of the button. */
    public int type = 0;

    /** The link action of the button. */
    public SMLinkAction action = SMLinkAction.simple;

    /** The link value of the button. */
    public String value = "";

    /**
     * There is no default, so this stays null unless set or read from a stream.
     */
    public Hashtable<String, String> data;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        double version = (Double)input.readObject();

        this.label = (String)input.readObject();
        this.id =  (String)input.readObject();
        this.type =  (Integer)input.readObject();

        // Streams before 4.0 store the action as an Integer, converted with fromInteger. From 4.0
        // on, the enum itself is written.
        if (version >= 4.0) {
            this.action =  (SMLinkAction)input.readObject();
        }
        else {
            this.action =  SMLinkAction.fromInteger((Integer) input.readObject());
        }

        this.value =  (String)input.readObject();
        this.data =  (Hashtable<String, String>)input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws  IOException {
        // The action is always written as the enum with version 4.0, so the reader must keep both
        // branches for older streams.
        output.writeObject(this.smVersion);
        output.writeObject(this.label);
        output.writeObject(this.id);
        output.writeObject(this.type);
        output.writeObject(this.action);
        output.writeObject(this.value);
        output.writeObject(this.data);
    }

    /**
     * The link action of the button.
     *
     * @deprecated use {@link #getLinkAction()} instead.
     * @return an int with the SMLinkAction value
     */
    @Deprecated
    public int getAction() {
        // Returns the enum's integer value, matching the pre-4.0 representation.
        return this.action.getValue();
    }

    /** The identifier of the button. */
    public String getId() {
        return this.id;
    }

    /** The label of the button. */
    public String getLabel() {
        return this.label;
    }

    /** The link action of the button. */
    public SMLinkAction getLinkAction() {
        return this.action;
    }

    /** The link value of the button. */
    public String getValue() {
        return this.value;
    }
}
