/*
 * Counts activities that have started but not yet stopped, to tell foreground from background, and
 * remembers the last started activity. When an activity starts while that count is zero, it
 * triggers in-app content and message fetches and may retry web service sending that was stopped.
 * It also creates one content, message, storage and web service manager each on first request and
 * keeps them. Unless HMS is used, it asks Google Play Services to resolve availability problems,
 * and shows any stored security provider error as a dialog. Both happen on the main activity, or
 * on any activity when no main activity class is set.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Follows the activity lifecycle to keep track of the current activity and of whether the application is in the
 * background.
 */
class ApplicationStateHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Set on every start. It is cleared on stop only when the stopped activity is still the
     * current one, because a newly started activity can start before the previous one stops.
     */
    Activity currentActivity;
    /**
     * Started activities not yet stopped. For example, A starts (1), then B starts (2), then A
     * stops (1), so the app is still in the foreground; zero means background.
     */
    int refs = 0;
    // Managers
    private InAppContentManager inAppContentManager = null;
    private InAppMessageManager inAppMessageManager = null;
    private StorageManager storageManager = null;
    private WebServiceManager webServiceManager = null;


    InAppContentManager getInAppContentManager() {
        if (this.inAppContentManager == null) {
            this.inAppContentManager = new InAppContentManager();
        }

        return this.inAppContentManager;
    }

    InAppMessageManager getInAppMessageManager() {
        if (this.inAppMessageManager == null) {
            this.inAppMessageManager = new InAppMessageManager();
        }

        return this.inAppMessageManager;
    }

    StorageManager getStorageManager() {
        if (this.storageManager == null) {
            this.storageManager = new StorageManager();
        }

        return this.storageManager;
    }

    WebServiceManager getWebServiceManager() {
        if (this.webServiceManager == null) {
            this.webServiceManager = new WebServiceManager();
        }

        return this.webServiceManager;
    }

    /**
     * Returns null instead of throwing when the Play Services classes are absent at runtime, so
     * every caller has to null-check the result, as both callers here do.
     */
    GoogleApiAvailability getGoogleApiAvailability() {
        GoogleApiAvailability googleApiAvailability;

        try {
            googleApiAvailability = GoogleApiAvailability.getInstance();
        } catch (NoClassDefFoundError e) {
            // Dependencies are missing
            googleApiAvailability = null;
            SMLog.e("SM_SDK", "Firebase dependecies missing", e);
        }

        return googleApiAvailability;
    }

    /**
     * Unlike the getters above, this builds a new DeviceManager on every call.
     */
    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    void checkGoogleServices(Activity activity) {
        // Skipped entirely with HMS. When MAIN_ACTIVITY is set, only activities of that class
        // trigger the check; when it is null, every activity does.
        if (!SMManager.useHMS && (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity))) {
            // Asks Google Play Services to resolve any problem with its availability
            GoogleApiAvailability googleApiAvailability = getGoogleApiAvailability();

            if (googleApiAvailability != null) {
                // Only cancellation and failure are logged; a successful resolution needs no
                // handling here.
                googleApiAvailability.makeGooglePlayServicesAvailable(activity).addOnCanceledListener(() -> {
                        SMLog.d("SM_SDK", "Google Play Services problem resolution dialog was cancelled");
                    }).addOnFailureListener((e) -> {
                        SMLog.d("SM_SDK", "Google Play Services problem resolution failed");
                    });
            }
        }
    }

    @SuppressWarnings("all")
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Checked on create and again on resume, so a user returning from the resolution dialog is
        // checked again.
        checkGoogleServices(activity);
    }

    @SuppressWarnings("all")
    public void onActivityStarted(Activity activity) {
        Context context = activity.getApplicationContext();
        this.currentActivity = activity;

        if (SMManager.securityProviderUpdateErrorCode != 0 && (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity))) {
            GoogleApiAvailability googleApiAvailability = getGoogleApiAvailability();

            if (googleApiAvailability != null) {
                Dialog errorDialog = googleApiAvailability.getErrorDialog(activity, SMManager.securityProviderUpdateErrorCode, 0);
                if (errorDialog != null) {
                    errorDialog.show();
                }

                // Cleared so the error dialog is shown only once. If Play Services is unavailable
                // the code is kept, and the next start tries again.
                SMManager.securityProviderUpdateErrorCode = 0;
            }
        }

        // A zero count before the increment means this is the first start since launch or since
        // every activity stopped.
        if (this.refs == 0) {
            this.getInAppContentManager().fetchNewContent(activity);
            this.getInAppMessageManager().fetchNewMessages(activity);
            // If the application was not in the foreground and sending was stopped because a webservice call
            // returned a status code of 5XX more than two minutes ago, retry the call
            if (SMManager.useSDC && SMManager.sendingStoppedDueTo5xx && System.currentTimeMillis() - SMManager.lastFailedSendAttempt > 120000L) {
                SMManager.sendingStoppedDueTo5xx = false;
                this.getWebServiceManager().retry(context.getApplicationContext());
            }
        }

        // Incremented after the zero check, so the fetches above run once per return to the
        // foreground and not for each activity.
        this.refs = this.refs + 1;
    }

    @SuppressWarnings("all")
    public void onActivityResumed(Activity activity) {
        checkGoogleServices(activity);
    }

    Activity getCurrentActivity() {
        return this.currentActivity;
    }

    boolean isBackground() {
        return this.refs == 0;
    }

    @SuppressWarnings("all")
    public void onActivityStopped(Activity activity) {
        // Paired with the increment in onActivityStarted; isBackground relies on the two staying
        // balanced.
        this.refs = this.refs - 1;

        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }

    @SuppressWarnings("all")
    public void onActivityPaused(Activity activity) {
    }

    @SuppressWarnings("all")
    public void onActivityDestroyed(Activity activity) {
    }

    @SuppressWarnings("all")
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
