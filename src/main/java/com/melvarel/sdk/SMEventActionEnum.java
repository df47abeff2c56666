package com.melvarel.sdk;

/**
 * The action of an event. The names are sent to the platform and written with writeObject, so they
 * must not change.
 */
enum SMEventActionEnum {
    UserCustomEvent,
    UserRegistration,
    UserUnregistration,
    UserLogin,
    UserLogout,
    SetInfo,
    InAppOptOut,
    ClickButton,
    ClickButtonCancel,
    PushReceived,
    PushOpened
}
