package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMLinkAction;

/**
 * Pairs each SDK link action with the integer code given to JavaScript as a button's type.
 */
enum ButtonAction {
    SIMPLE(30, SMLinkAction.simple),
    DEEPLINK(31, SMLinkAction.deeplink);

    private final Integer value;
    private final SMLinkAction smLinkAction;

    ButtonAction(Integer value, SMLinkAction linkAction) {
        this.value = value;
        smLinkAction = linkAction;
    }

    /**
     * Any SDK value not listed here falls back to SIMPLE.
     */
    static ButtonAction valueOf(SMLinkAction linkAction) {
        ButtonAction result = ButtonAction.SIMPLE;
        for (ButtonAction action : ButtonAction.values()) {
            if (linkAction == action.smLinkAction) {
                result = action;
            }
        }
        return result;
    }

    Integer getValue() {
        return value;
    }
}
