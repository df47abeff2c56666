package com.melvarel.sdk;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * In App Content Message. This class contains all the data of the message received through the notification center. It is also capable of parsing a JSON string.
 */
public class SMInAppContent extends BaseMessage implements Externalizable {
    static final long serialVersionUID = 1L;
    /**
     * Written first by writeExternal. readExternal reads the download flag and image only when
     * this is 1.5 or higher.
     */
    double smVersion = 3.4;

    /**
     * Category associated to the message.
     */
    String category = "";

    /**
     * The date when the message was created.
     */
    long creation;

    /**
     * The date when the message will be no longer valid.
     */
    long expiration;

    /**
     * The custom links associated to the message.
     */
    SMLink[] links = null;

    /**
     * To know if the message has already been seen by the user (opened).
     */
    boolean seen = false;

    /**
     * True if the message has been seen in the current session.
     */
    boolean firstSeenInCurrentSession = false;

    /**
     * If true the image of the content needs to be downloaded.
     */
    boolean toBeDownloaded = false;

    /**
     * If the image was downloaded, the image will be in here.
     */
    transient Bitmap image = null;

    /**
     * The type of the content.
     */
    SMContentType type;

    /**
     * Whether the content is shown only once or until it is replaced.
     * <p>
     * Defined in the display-mode or display_mode key in the message.
     */
    DisplayMode displayMode;

    /**
     * A new helper is made on every call.
     */
    BitmapHelper getBitmapHelper() {
        return new BitmapHelper();
    }

    public SMInAppContent() {

    }

    /**
     * The payload may be wrapped in an "sm" object. Missing or null keys keep their defaults. Any
     * parse error is logged and leaves the object partly filled, and logicalType is set only when
     * parsing reaches the end.
     */
    public SMInAppContent(String json) {
        Gson gson = new Gson();
        try {
            JSONObject jsonContent = new JSONObject(json);

            if (!jsonContent.isNull("sm")) {
                jsonContent = jsonContent.getJSONObject("sm");
            }

            if (!jsonContent.isNull("title")) {
                title = jsonContent.getString("title");
            }

            if (!jsonContent.isNull("body")) {
                body = jsonContent.getString("body");
            }

            if (!jsonContent.isNull("id")) {
                id = jsonContent.getString("id");
            }

            if (!jsonContent.isNull("type")) {
                type = gson.fromJson(jsonContent.get("type").toString(), SMContentType.class);
            }

            if (!jsonContent.isNull("category")) {
                category = jsonContent.getString("category");
            }

            if (!jsonContent.isNull("creation")) {
                // A value that JSONObject returns as a number (Integer or Long) is used as is;
                // anything else is cast to String and passed to convertToTimestamp.
                Object creationObj = jsonContent.get("creation");
                if (creationObj instanceof Number)
                    creation = ((Number) creationObj).longValue();
                else
                    creation = convertToTimestamp((String) creationObj);
            }

            if (!jsonContent.isNull("expiration")) {
                Object expirationObject = jsonContent.get("expiration");
                if (expirationObject instanceof Number)
                    expiration = ((Number) expirationObject).longValue();
                else
                    expiration = convertToTimestamp((String) expirationObject);
            }

            // When both keys are present, "display-mode" takes precedence over "display_mode".
            if (!jsonContent.isNull("display-mode") || !jsonContent.isNull("display_mode")) {
                if (jsonContent.isNull("display-mode")) {
                    this.displayMode = gson.fromJson(jsonContent.getString("display_mode"), DisplayMode.class);
                } else {
                    // Gson maps "0" or "once" to OnlyOnce and "1" or "always" to UntilReplaced,
                    // through the SerializedName annotations.
                    this.displayMode = gson.fromJson(jsonContent.get("display-mode").toString(), DisplayMode.class);
                }
            }

            if (!jsonContent.isNull("data")) {
                // "data" holds a JSON string of a string map. An empty string leaves data unset.
                String dataString = jsonContent.getString("data");
                if (!dataString.equals("")) {
                    this.data = gson.fromJson(dataString, new TypeToken<Hashtable<String, String>>() {
                    }.getType());
                }
            }

            // When both keys are present, "links" takes precedence over "lnks".
            if (!jsonContent.isNull("lnks") || !jsonContent.isNull("links")) {
                String linksString = "";

                if (jsonContent.isNull("links")) {
                    linksString = jsonContent.getString("lnks");
                } else {
                    linksString = jsonContent.getString("links");
                }
                if (!linksString.equals("")) {
                    links = gson.fromJson(linksString, SMLink[].class);
                }
            }

            if (!jsonContent.isNull("download")) {
                int download = jsonContent.getInt("download");
                // Only the value 1 requests a download; any other number clears the flag.
                toBeDownloaded = download == 1;
            }

            this.logicalType = LogicalType.inAppContent;
        } catch (Exception ex) {
            SMLog.e("SM_SDK", ex.getMessage(), ex);
        }
    }

    /**
     * Equality and hash use only id, so id must be set before instances are compared or put into
     * hashed collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMInAppContent that = (SMInAppContent) o;

        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The order here must match writeExternal exactly.
        double ver = (Double) in.readObject();
        title = (String) in.readObject();
        body = (String) in.readObject();
        id = (String) in.readObject();
        type = (SMContentType) in.readObject();
        category = (String) in.readObject();
        creation = (long) in.readObject();
        expiration = (long) in.readObject();
        logicalType = (LogicalType) in.readObject();
        displayMode = (DisplayMode) in.readObject();
        seen = (boolean) in.readObject();
        data = (Hashtable<String, String>) in.readObject();
        links = (SMLink[]) in.readObject();

        if (ver >= 1.5) {
            toBeDownloaded = (boolean) in.readObject();

            // The image bytes follow the download flag, null when there is no image.
            byte[] byteArray = (byte[]) in.readObject();
            image = getBitmapHelper().getBitmapFromByteArray(byteArray);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(smVersion);
        out.writeObject(title);
        out.writeObject(body);
        out.writeObject(id);
        out.writeObject(type);
        out.writeObject(category);
        out.writeObject(creation);
        out.writeObject(expiration);
        out.writeObject(logicalType);
        out.writeObject(displayMode);
        out.writeObject(seen);
        out.writeObject(data);
        out.writeObject(links);
        out.writeObject(toBeDownloaded);

        // The bitmap is not serialized with the object itself, so it is converted to bytes and
        // written last.
        byte[] byteArray = getBitmapHelper().getByteArrayFromBitmap(image);
        out.writeObject(byteArray);
    }

    /**
     * Return the ID of the message.
     *
     * @return the ID of the message.
     */
    public String getId() {
        return id;
    }

    /**
     * Return the title of the message.
     *
     * @return the title of the message.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Return the body content of the message.
     *
     * @return the body content of the message.
     */
    public String getBody() {
        return body;
    }

    /**
     * Return the category of the message.
     *
     * @return the category of the message.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Return the creation date of the message.
     *
     * @return the creation date of the message.
     */
    public long getCreationDate() {
        return creation;
    }

    /**
     * Return the display mode of the message.
     *
     * @return the display mode of the message.
     */
    public DisplayMode getDisplayMode() {
        return displayMode;

    }

    /**
     * Return the expiration date of the message.
     *
     * @return the expiration date of the message.
     */
    public long getExpirationDate() {
        return expiration;
    }

    /**
     * Return the image of the content if any.
     *
     * @return the image of the content if any.
     */
    public Bitmap getImage() {
        return image;
    }

    /**
     * Return the links associated to the content.
     *
     * @return the links associated to the content.
     */
    public SMLink[] getLinks() {
        return links;
    }

    /**
     * Return the type of the content.
     *
     * @return the type of the content.
     */
    public SMContentType getType() {
        return type;
    }

    /**
     * Return true if the message has been seen at least one time in the current session.
     *
     * @return true if the message has been seen at least one time in the current session.
     */
    public boolean hasBeenFirstSeenInCurrentSession() {
        return firstSeenInCurrentSession;
    }

    /**
     * Return true if the message has already been seen.
     *
     * @return true if the message has already been seen.
     */
    public boolean hasBeenSeen() {
        return seen;
    }

    /**
     * @exclude
     */
    public enum DisplayMode {
        /**
         * Gson reads "0" or "once" here and writes "0".
         */
        @SerializedName(alternate = {"once"}, value = "0")
        OnlyOnce,
        @SerializedName(alternate = {"always"}, value = "1")
        UntilReplaced
    }
}
