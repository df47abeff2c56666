package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMMapMarker implements Externalizable {

    // SM version is used to make sure the objects created with previous versions
    // are correctly deserialized.
    double smVersion = 3.4;

    /**
     * This must change if the stream layout changes incompatibly for Java serialization.
     */
    static final long serialVersionUID = 4L;

    /**
     * Gson maps the JSON keys "lng", "lat" and "desc" to these fields. title uses its own field
     * name.
     */
    @SerializedName("lng")
    double longitude;

    @SerializedName("lat")
    double latitude;

    @SerializedName("desc")
    String description;

    String title;

    /**
     * The version is read only to advance the stream. The layout is unchanged since 3.4, and a
     * future field change needs a version check here.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        ((Double)input.readObject()).doubleValue(); // serialized version, not used yet

        this.longitude = (Double)input.readObject();
        this.latitude = (Double)input.readObject();
        this.description = (String)input.readObject();
        this.title = (String)input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(this.smVersion);
        output.writeObject(this.longitude);
        output.writeObject(this.latitude);
        output.writeObject(this.description);
        output.writeObject(this.title);
    }

    /** The description of the marker. */
    public String getDescription() {
        return this.description;
    }

    /** The latitude of the marker. */
    public double getLatitude() {
        return this.latitude;
    }

    /** The longitude of the marker. */
    public double getLongitude() {
        return this.longitude;
    }

    /** The title of the marker. */
    public String getTitle() {
        return this.title;
    }
}
