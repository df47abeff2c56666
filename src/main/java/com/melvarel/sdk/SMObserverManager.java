/*
 * Gives the SDK, through the package-private getters, the LiveData instances it posts to. The app
 * only reaches the public observe methods, so it can watch these values but not post them from
 * outside the package.
 */
package com.melvarel.sdk;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * One LiveData per kind of SDK event. The SDK posts to them from any thread; observers run on the
 * main thread while their owner is at least started, and a new observer first gets the latest
 * value.
 */
public class SMObserverManager {
    /**
     * The fields are final, so an observer stays attached to the same instance for the manager's
     * lifetime.
     */
    private final MutableLiveData<String> tokenLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> deviceIdLiveData = new MutableLiveData<>();
    private final MutableLiveData<SMInAppMessage[]> inAppMessageLiveData = new MutableLiveData<>();
    private final MutableLiveData<SMNotificationButton> clickedButtonLiveData = new MutableLiveData<>();
    private final MutableLiveData<SMNotificationMessage> pushReceivedLiveData = new MutableLiveData<>();
    /**
     * Typed Object, so observers cast the payload themselves.
     */
    private final MutableLiveData<Object> messageDismissedLiveData = new MutableLiveData<>();
    private final MutableLiveData<Object> messageDisplayedLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> eventLiveData = new MutableLiveData<>();

    /**
     * The getter returns the held instance; a value posted through it reaches every observer of
     * that kind.
     */
    MutableLiveData<String> getTokenLiveData() {
        return tokenLiveData;
    }

    MutableLiveData<String> getDeviceIdLiveData() {
        return deviceIdLiveData;
    }

    MutableLiveData<SMInAppMessage[]> getInAppMessageLiveData() {
        return inAppMessageLiveData;
    }

    MutableLiveData<SMNotificationButton> getClickedButtonLiveData() {
        return clickedButtonLiveData;
    }

    MutableLiveData<SMNotificationMessage> getPushReceivedLiveData() {
        return pushReceivedLiveData;
    }

    MutableLiveData<Object> getMessageDismissedLiveData() {
        return messageDismissedLiveData;
    }

    MutableLiveData<Object> getMessageDisplayedLiveData() {
        return messageDisplayedLiveData;
    }

    /**
     * Like the other observe methods, the observer is removed when its owner is destroyed.
     * LiveData throws if the same observer is attached with two different owners.
     */
    public void observeToken(LifecycleOwner owner, Observer<String> observer) {
        tokenLiveData.observe(owner, observer);
    }

    public void observeDeviceId(LifecycleOwner owner, Observer<String> observer) {
        deviceIdLiveData.observe(owner, observer);
    }

    /**
     * With includeLatest false, the messages already posted before this call are not delivered,
     * only the later ones.
     */
    public void observeInAppMessages(LifecycleOwner owner, Observer<SMInAppMessage[]> observer, boolean includeLatest) {
        // With nothing posted yet, there is no earlier value to skip, so the observer is attached
        // directly.
        if (includeLatest || inAppMessageLiveData.getValue() == null) {
            inAppMessageLiveData.observe(owner, observer);
        } else {
            // The array posted before this call is captured by reference.
            SMInAppMessage[] latest = inAppMessageLiveData.getValue();
            inAppMessageLiveData.observe(owner, messages -> {
                // The check is by identity. Example: array A is posted, then the app observes with
                // includeLatest false. The lifecycle delivers A first and the wrapper drops it. A
                // later post of array B differs from A, so it is passed on.
                if (messages != latest) {
                    observer.onChanged(messages);
                }
            });
        }
    }

    public void observeClickedButton(LifecycleOwner owner, Observer<SMNotificationButton> observer) {
        clickedButtonLiveData.observe(owner, observer);
    }

    public void observePushReceived(LifecycleOwner owner, Observer<SMNotificationMessage> observer) {
        pushReceivedLiveData.observe(owner, observer);
    }

    public void observeDismissedMessage(LifecycleOwner owner, Observer<Object> observer) {
        messageDismissedLiveData.observe(owner, observer);
    }

    public void observeDisplayedMessage(LifecycleOwner owner, Observer<Object> observer) {
        messageDisplayedLiveData.observe(owner, observer);
    }

    /**
     * The payload is the name of the custom event.
     */
    public void observeEvent(LifecycleOwner owner, Observer<String> observer) {
        eventLiveData.observe(owner, observer);
    }
}
