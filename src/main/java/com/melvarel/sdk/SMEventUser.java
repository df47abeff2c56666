package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Objects;

/**
 * Event identifying the user by its profile.
 */
class SMEventUser extends SMEvent {
    static final long serialVersionUID = 1L;
    /**
     * This field hides the parent's; it is written after the parent's block.
     */
    double smVersion = 4.5;

    /**
     * The subscriber e-mail
     */
    @Deprecated
    public String Email;

    /**
     * Create a new user event. The time used is the current time in millisecond.
     */
    public SMEventUser() {
        super();
    }

    /**
     * Create a new user event. The time used is the current time in millisecond.
     *
     * @param name       the name of the event
     * @param email      the current subscriber email to identify it.
     * @param data       the Data for the engine
     * @param callback a callback to know if the Event has been successfully sent
     */
    public SMEventUser(String name, String email, Hashtable<String, String> data, SMCallback callback) {
        super(name, data, callback);

        Email = email;
        // The email is also used as the profile, so both fields hold the same value.
        Profile = email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventUser smEventUser = (SMEventUser) o;

        return Objects.equals(Email, smEventUser.Email) &&
                Objects.equals(Profile, smEventUser.Profile);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (Email != null ? Email.hashCode() : 0);
        result = 31 * result + (Profile != null ? Profile.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        try {
            double version = (Double) in.readObject();
            // The version is read but not used to choose fields. The one stored value fills both
            // Profile and Email.
            Profile = (String) in.readObject();
            Email = Profile;

        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while deserializing user event", ex);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeObject(smVersion);
        // Writes Profile unless it is null or empty, then Email. Reading it back sets both fields to
        // that one value.
        out.writeObject(Profile != null && !Profile.equals("") ? Profile : Email);

    }


}
