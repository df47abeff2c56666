/*
 * In-app message model, built from a server JSON payload and persisted with Java externalization.
 * The JSON constructor unwraps an optional "sm" object and fills only the fields whose keys are
 * present, leaving defaults otherwise; any parse error is logged and leaves the object partly
 * filled. writeExternal writes a version number and then every field in a fixed order, and
 * readExternal reads them back in that order, reading later field groups only when the stored
 * version is high enough, so data saved by older versions still loads.
 */
package com.melvarel.sdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

class InternalInAppMessage extends BaseMessage implements Externalizable {
    static final long serialVersionUID = 1;

    SMMessageType type;
    /**
     * Written first by writeExternal and compared by readExternal to decide which field groups
     * follow.
     */
    double smVersion = 4.5;
    SMNotificationButton[] buttons = null;
    long receptionDate = 0;

    SMMapMarker[] markers = null;
    long creation = 0;
    long expiration = 0;

    String profileId = "";
    String metadata = "";
    String[] tags = null;

    /**
     * Externalizable deserialization needs a public no-argument constructor.
     */
    public InternalInAppMessage() {
        super();
    }

    InternalInAppMessage(String json) {
        super();
        init(json);
        // Set after init, so the logical type is inAppMessage even when parsing failed.
        logicalType = LogicalType.inAppMessage;
    }

    private void init(String msg) {
        try {
            JSONObject payload = new JSONObject(msg);
            // Fields may sit under an "sm" object or directly at the top level.
            JSONObject jsonSmMessage = !payload.isNull("sm")
                    ? payload.getJSONObject("sm")
                    : payload;

            initInAppMessageProperties(jsonSmMessage);

        } catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    void initInAppMessageProperties(JSONObject jsonSmMessage) throws Exception {
        Gson gson = new Gson();
        Object dateCreation;
        Object dateExpiration;
        if (!jsonSmMessage.isNull("title")) {
            title = jsonSmMessage.getString("title");
        }

        // Handle map message type
        if (!jsonSmMessage.isNull("body")) {
            body = jsonSmMessage.getString("body");
            // For a map message the body holds a JSON array of markers, which is parsed and then
            // cleared; a type given as a string rather than an integer skips this.
            if (!body.isEmpty() && !jsonSmMessage.isNull("type") &&
                    jsonSmMessage.get("type") instanceof Integer && jsonSmMessage.getInt("type") == SMMessageType.Map.getValue()) {
                markers = gson.fromJson(body, SMMapMarker[].class);
                body = "";
            }
        }

        if (!jsonSmMessage.isNull("id")) {
            id = jsonSmMessage.getString("id");
        }
        if (!jsonSmMessage.isNull("type")) {
            type = gson.fromJson(jsonSmMessage.get("type").toString(), SMMessageType.class);
        }
        if (!jsonSmMessage.isNull("data")) {
            String jsonString = jsonSmMessage.get("data").toString();
            if (!jsonString.equals("")) {
                Type stringStringMap = new TypeToken<Hashtable<String, String>>(){}.getType();
                data = gson.fromJson(jsonString, stringStringMap);
            }
        }
        // When both keys are present, "links" wins over "btn".
        if (!jsonSmMessage.isNull("btn") || !jsonSmMessage.isNull("links")) {
            Object jsonButton = jsonSmMessage.isNull("links") ? jsonSmMessage.get("btn") : jsonSmMessage.get("links");
            String jsonString = jsonButton.toString();
            if (!jsonString.equals("")) {
                buttons = gson.fromJson(jsonString, SMNotificationButton[].class);
            }
        }

        if (!jsonSmMessage.isNull("creation")) {
            dateCreation = jsonSmMessage.get("creation");
            // A number (Integer or Long) is used as is. Any other value is cast to String and
            // converted, and that cast throws for other non-string types.
            if (dateCreation instanceof Number) {
                creation = ((Number) dateCreation).longValue();
            } else {
                creation = convertToTimestamp((String) dateCreation);
            }
        }
        if (!jsonSmMessage.isNull("expiration")) {
            // Same conversion rule as creation above.
            dateExpiration = jsonSmMessage.get("expiration");
            if (dateExpiration instanceof Number) {
                expiration = ((Number) dateExpiration).longValue();
            } else {
                expiration = convertToTimestamp((String) dateExpiration);
            }
        }

        // manage context
        if (!jsonSmMessage.isNull("context")) {
            // getJSONObject throws when context is not an object; init catches it, so the fields
            // after that point keep their defaults.
            JSONObject context = jsonSmMessage.getJSONObject("context");
            if (!context.isNull("metadata")) {
                metadata = context.getString("metadata");
            }
            if (!context.isNull("tags")) {
                String jsonString = context.get("tags").toString();
                if (!jsonString.equals("")) {
                    tags = gson.fromJson(jsonString, String[].class);
                }
            }
            if (!context.isNull("profile")) {
                profileId = context.getString("profile");
            }
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Values were written as boxed objects, so they are read back as boxed objects and cast.
        double previousVersion = (Double) in.readObject();

        title = (String) in.readObject();
        body = (String) in.readObject();
        id = (String) in.readObject();
        type = (SMMessageType) in.readObject();
        receptionDate = (Long)in.readObject();
        buttons = (SMNotificationButton[]) in.readObject();
        data = (Hashtable<String,String>)in.readObject();
        logicalType = (LogicalType)in.readObject();

        // Example: data saved with version 3.4 reads markers, creation and expiration, while
        // profileId, metadata and tags keep their defaults ("", "" and null).
        if (previousVersion >= 3.4) {
            markers = (SMMapMarker[]) in.readObject();
            creation = (Long) in.readObject();
            expiration = (Long) in.readObject();
        }

        if (previousVersion >= 4.5) {
            profileId = (String) in.readObject();
            metadata = (String) in.readObject();
            tags = (String[]) in.readObject();
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The order here must match readExternal; new fields must be appended, with smVersion
        // raised and a matching version check added when reading.
        out.writeObject(smVersion);

        out.writeObject(title);
        out.writeObject(body);
        out.writeObject(id);
        out.writeObject(type);
        // The primitive long is autoboxed to Long, which readExternal casts back.
        out.writeObject(receptionDate);
        out.writeObject(buttons);
        out.writeObject(data);
        out.writeObject(logicalType);
        out.writeObject(markers);
        out.writeObject(creation);
        out.writeObject(expiration);

        out.writeObject(profileId);
        out.writeObject(metadata);
        out.writeObject(tags);
    }

    public long getCreationDate() {
        return creation;
    }

    public long getExpirationDate() {
        return expiration;
    }

    String getMetadata() {
        return metadata;
    }

    String getProfileId() {
        return profileId;
    }

    public long getReceptionDate() {
        return receptionDate;
    }

    String[] getTags() {
        return tags;
    }

}
