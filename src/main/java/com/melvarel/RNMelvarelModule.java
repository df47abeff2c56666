package com.melvarel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.melvarel.rnmobilesdk.DelayedEvent;
import com.melvarel.rnmobilesdk.Manager;
import com.melvarel.rnmobilesdk.StringReturn;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's React Native module: JavaScript calls reach Manager, results come back through a
 * Promise (errors as rejections with the error text), and SDK events are emitted to JavaScript
 * under their broadcast event type, or kept by Manager while they cannot be emitted yet.
 */
public class RNMelvarelModule extends ReactContextBaseJavaModule {

  private final Manager manager = Manager.getInstance();

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Map<String, Object> data = new HashMap<>();
      Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          data.put(key, extras.get(key));
        }
      }
      emit(intent.getAction(), data);
    }
  };

  RNMelvarelModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return Manager.RN_MELVAREL_NAME;
  }

  private void emit(String eventType, Map<String, Object> data) {
    if (!manager.canEmitEvent()) {
      manager.storeEvent(eventType, data);
      return;
    }
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventType, RNHelpers.convertMapToWritableMap(data));
  }

  /** Resolves with null when there is no error text, else rejects with it. */
  private static StringReturn answer(Promise promise) {
    return error -> {
      if (error == null) {
        promise.resolve(null);
      } else {
        promise.reject(Manager.RN_MELVAREL_NAME, error);
      }
    };
  }

  @ReactMethod
  public void enableInAppMessages(boolean enable) {
    manager.enableInAppMessages(enable);
  }

  /** The refresh type is a code of InAppMessageRefreshType. */
  @ReactMethod
  public void enableInAppMessagesWithRefreshType(int refreshType) {
    manager.enableInAppMessages(Integer.valueOf(refreshType));
  }

  @ReactMethod
  public void areInAppMessagesEnabled(Promise promise) {
    promise.resolve(manager.areInAppMessagesEnabled());
  }

  @ReactMethod
  public void displayMessage(String messageId) {
    manager.displayMessage(messageId, getCurrentActivity());
  }

  @ReactMethod
  public void getInAppMessages(Promise promise) {
    manager.getInAppMessages(list -> promise.resolve(RNHelpers.convertListToWritableArray(list)));
  }

  @ReactMethod
  public void setInAppMessageAsSeen(String messageId, Promise promise) {
    manager.setInAppMessageAsSeen(messageId, answer(promise));
  }

  @ReactMethod
  public void setInAppMessageAsUnseen(String messageId, Promise promise) {
    manager.setInAppMessageAsUnseen(messageId, answer(promise));
  }

  @ReactMethod
  public void setInAppMessageAsDeleted(String messageId, Promise promise) {
    manager.setInAppMessageAsDeleted(messageId, answer(promise));
  }

  @ReactMethod
  public void executeButtonAction(String buttonId, String messageId, Promise promise) {
    manager.executeButtonAction(getReactApplicationContext(), buttonId, messageId, answer(promise));
  }

  @ReactMethod
  public void setDebug(boolean debug) {
    Manager.setDebug(debug);
  }

  /** Resolves with the platform's answer, or rejects with the error text. */
  @ReactMethod
  public void sendEvent(ReadableMap event, Promise promise) {
    manager.sendEvent(event.toHashMap(), promise::resolve, error -> promise.reject(Manager.RN_MELVAREL_NAME, error));
  }

  @ReactMethod
  public void getDeviceId(Promise promise) {
    promise.resolve(manager.getDeviceId());
  }

  @ReactMethod
  public void enableNotifications(boolean enable) {
    manager.enableNotifications(enable);
  }

  @ReactMethod
  public void areNotificationsEnabled(Promise promise) {
    promise.resolve(manager.areNotificationsEnabled());
  }

  @ReactMethod
  public void displayLastReceivedRemotePushNotification() {
    manager.displayLastReceivedRemotePushNotification(getCurrentActivity());
  }

  @ReactMethod
  public void displayLastReceivedNotification() {
    manager.displayLastReceivedNotification();
  }

  @ReactMethod
  public void getLastRemotePushNotification(Promise promise) {
    promise.resolve(RNHelpers.convertMapToWritableMap(manager.getLastRemotePushNotification()));
  }

  @ReactMethod
  public void setNotificationSmallIcon(String icon) {
    manager.setNotificationSmallIcon(getReactApplicationContext(), icon);
  }

  @ReactMethod
  public void setNotificationLargeIcon(String icon) {
    manager.setNotificationLargeIcon(getReactApplicationContext(), icon);
  }

  @ReactMethod
  public void setNotificationIconColor(String color, Promise promise) {
    answer(promise).onRetrieve(manager.setNotificationIconColor(color));
  }

  @ReactMethod
  public void setNotificationActivity(String activityName, Promise promise) {
    answer(promise).onRetrieve(Manager.setNotificationActivity(activityName));
  }

  @ReactMethod
  public void getGCMToken(Promise promise) {
    promise.resolve(manager.getGCMToken());
  }

  @ReactMethod
  public void setFirebaseToken(String token) {
    manager.setFirebaseToken(token);
  }

  @ReactMethod
  public void getVersionLib(Promise promise) {
    promise.resolve(manager.getVersionLib());
  }

  /** Resolves with a code of RemoteMessageDisplayType. */
  @ReactMethod
  public void getRemoteMessagesDisplayType(Promise promise) {
    promise.resolve(manager.getRemoteMessagesDisplayType());
  }

  /**
   * Needs the current activity to be an AppCompatActivity, as React Native's activity is; the
   * observers are registered on its UI thread, as LiveData requires.
   */
  @ReactMethod
  public void initializeObservers() {
    AppCompatActivity activity = (AppCompatActivity) getCurrentActivity();
    activity.runOnUiThread(() -> manager.initializeObservers(activity, this::emit));
  }

  /** Emits the SDK's broadcasts of the default actions and of the given custom ones. */
  @ReactMethod
  public void registerForEvents(ReadableArray eventTypes) {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
    // The filter only grows, and actions count from registration on: register it again.
    broadcastManager.unregisterReceiver(receiver);
    broadcastManager.registerReceiver(receiver, Manager.eventsIntentFilter(eventTypes.toArrayList()));
  }

  /** Shows the message of the push that opened the current activity. */
  @ReactMethod
  public void checkAndDisplayMessage() {
    Activity activity = getCurrentActivity();
    manager.checkAndDisplayMessage(activity.getIntent(), activity, this::emit);
  }

  /** JavaScript is ready: the display requests parked until now run, then the kept events go out in order. */
  @ReactMethod
  public void executePushAction() {
    manager.executePushAction(getCurrentActivity());
    for (DelayedEvent event : manager.delayedEvents) {
      emit(event.Name, event.Data);
    }
    manager.delayedEvents.clear();
  }
}
