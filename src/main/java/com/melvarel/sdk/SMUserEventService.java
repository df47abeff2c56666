package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends the user events queued in CacheManager.userEventQueue (SDC mode), one at a time: the next
 * event leaves when the previous one has its answer. The events are already in the events cache,
 * so they are sent as retries and are not cached again.
 */
public class SMUserEventService extends Service {
    private boolean sending = false;

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!sending) {
            sendNextEvent();
        }
        return START_NOT_STICKY;
    }

    /**
     * A 5xx answer stops the sending until ApplicationStateHandler retries, two minutes later at
     * the earliest. The events left in the queue are then marked Failed, so that the retry finds
     * them in the events cache.
     */
    void sendNextEvent() {
        SMManager smManager = getSMManager();
        ConcurrentLinkedQueue<SMEvent> queue = smManager.getCacheManager().userEventQueue;
        SMEvent event = SMManager.sendingStoppedDueTo5xx || !smManager.correctlyStarted ? null : queue.poll();

        if (event == null) {
            for (SMEvent left : queue) {
                left.setStatus(SMEvent.Status.Failed);
            }
            queue.clear();
            sending = false;
            stopSelf();
            return;
        }

        sending = true;
        if (event.getStatus() == SMEvent.Status.Failed) {
            event.tryCount++;
        }
        smManager.getWebServiceManager().sendEvent(getApplicationContext(), event, true, new SMCallback() {
            @Override
            public void onSuccess(String response) {
                sendNextEvent();
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (errorCode >= 500) {
                    SMManager.sendingStoppedDueTo5xx = true;
                    SMManager.lastFailedSendAttempt = getCurrentTimeInMillis();
                }
                sendNextEvent();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
