package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Objects;
import java.util.UUID;

/**
 * Event which can be sent to the engine.
 */
public class SMEvent implements Externalizable {
    /**
     * Serial Version UID
     */
    static final long serialVersionUID = 1L;
    /**
     * Written first by writeExternal and checked by readExternal to decide which trailing fields
     * are present. New fields must be appended at the end and this number raised.
     */
    double smVersion = 4.5;
    /**
     * A Set containing all the data send with the event.
     */
    public Hashtable<String, String> Data;

    /**
     * A Callback to know if the event has been successfully send to the engine.
     */
    public SMCallback Callback;

    /**
     * The type of action of the event.
     */
    SMEventActionEnum Action;

    /**
     * The time when the event was created.
     */
    long Time;

    /**
     * Starts at 1 for a new event and is restored from the stream for version 1.43 and later.
     */
    int tryCount = 1;
    Status status = Status.Sending;
    /**
     * Random for each instance and part of equals, so two events built with the same data are
     * never equal.
     */
    UUID id = UUID.randomUUID();
    /**
     * Kept when a constructor is given a null or empty name.
     */
    String name = "SLGNT_CUSTOM_EVENT";
    public String Profile = "";


    /**
     * Create a new Event using the current time in millisecond.
     */
    public SMEvent() {
        Action = SMEventActionEnum.UserCustomEvent;
        Time = getCurrentTimeInMillis();
    }

    /**
     * Create a new Event with the current time in millisecond.
     *
     * @param Data     a set of text information to be send with the event
     * @param Callback a Callback to know if the event has been send to the server
     */
    @Deprecated
    public SMEvent(Hashtable<String, String> Data, SMCallback Callback) {
        Action = SMEventActionEnum.UserCustomEvent;
        this.Data = Data;
        this.Callback = Callback;
        Time = getCurrentTimeInMillis();
    }

    public SMEvent(String eventName, Hashtable<String, String> Data, SMCallback Callback) {
        Action = SMEventActionEnum.UserCustomEvent;
        this.Data = Data;
        this.Callback = Callback;

        Time = getCurrentTimeInMillis();
        // A null or empty name keeps the default name.
        if (eventName != null && !eventName.equals("")) {
            name = eventName;
        }
    }

    public SMEvent(String eventName, String profile, Hashtable<String, String> Data, SMCallback Callback) {
        Action = SMEventActionEnum.UserCustomEvent;
        this.Data = Data;
        this.Callback = Callback;

        Time = getCurrentTimeInMillis();
        if (eventName != null && (!eventName.equals(""))) {
            name = eventName;
        }
        Profile = profile;
    }

    long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMEvent smEvent = (SMEvent) o;

        if (Time != smEvent.Time) return false;
        if (Action != smEvent.Action) return false;
        if (!Objects.equals(id, smEvent.id)) return false;
        if (!name.equals(smEvent.name)) return false;
        if (!Objects.equals(Profile, smEvent.Profile)) return false;

        return Objects.equals(Data, smEvent.Data);

    }

    @Override
    public int hashCode() {
        int result = (int) (Time ^ (Time >>> 32));
        result = 31 * result + Action.hashCode();
        result = 31 * result + (Data != null ? Data.hashCode() : 0);
        result = 31 * result + id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + Objects.hashCode(Profile);
        return result;
    }

    /**
     * Reads fields in the order writeExternal wrote them. Fields missing from older versions keep
     * their initial values, including a fresh random id. Any error is logged, and the remaining
     * fields keep their defaults.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        try {
            double version = (Double) in.readObject();
            Action = (SMEventActionEnum) in.readObject();
            Data = (Hashtable<String, String>) in.readObject();
            Time = (Long) in.readObject();

            if (version >= 1.43)
                tryCount = (Integer) in.readObject();

            if (version >= 4.0) {
                id = (UUID) in.readObject();
                name = (String) in.readObject();
            }

            if (version >= 4.5)
                Profile = (String) in.readObject();

        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while deserializing event", ex);
        }

        // Every restored event is marked Failed, whether or not reading succeeded.
        status = Status.Failed;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order here must match readExternal exactly.
        out.writeObject(smVersion);
        out.writeObject(Action);
        out.writeObject(Data);
        out.writeObject(Time);
        out.writeObject(tryCount);
        out.writeObject(id);
        out.writeObject(name);
        out.writeObject(Profile);
    }

    protected SMEventActionEnum getAction() {
        return Action;
    }

    protected Status getStatus() {
        return status;
    }

    protected void setStatus(Status status) {
        this.status = status;
    }

    enum Status {
        Failed,
        Sending
    }
}
