package com.melvarel.sdk;

/**
 * A link of an in-app content. It carries what a button carries (label, id, action, value and
 * data) and is run the same way.
 */
public class SMLink extends SMNotificationButton {
    static final long serialVersionUID = 1L;
}
