package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * The type of an in-app message. Gson reads it from the integer "type" of the message JSON.
 */
public enum SMMessageType {
    /**
     * A title and a body shown in a dialog.
     */
    @SerializedName("0")
    Text(0),
    /**
     * The body is a URL, opened in the SDK web view.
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
    Image(3),
    /**
     * The body is a JSON array of map markers.
     */
    @SerializedName("4")
    Map(4);

    private final int value;

    SMMessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
