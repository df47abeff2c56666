package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * The type of an in-app content. Gson reads it from the integer "type" of the content JSON; the
 * codes are those of {@link SMMessageType}.
 */
public enum SMContentType {
    /**
     * The body is a URL.
     */
    @SerializedName("1")
    Url(1),
    /**
     * The body is HTML.
     */
    @SerializedName("2")
    Html(2),
    /**
     * The body is the URL of an image.
     */
    @SerializedName("3")
    Image(3);

    private final int value;

    SMContentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code gives null.
     */
    public static SMContentType fromInteger(int value) {
        for (SMContentType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
