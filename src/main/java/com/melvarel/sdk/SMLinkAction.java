package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * The action of a button or a link. Gson reads it from its integer code.
 */
public enum SMLinkAction {
    /**
     * The click is only reported.
     */
    @SerializedName("0")
    simple(0),
    /**
     * The value is a URI opened by the app that handles it.
     */
    @SerializedName("1")
    deeplink(1);

    private final int value;

    SMLinkAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code gives simple, the default action of a button.
     */
    public static SMLinkAction fromInteger(Integer value) {
        for (SMLinkAction action : values()) {
            if (value != null && action.value == value) {
                return action;
            }
        }
        return simple;
    }
}
