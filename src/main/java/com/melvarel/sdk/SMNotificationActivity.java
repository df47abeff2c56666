package com.melvarel.sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Default activity opened by a tap on a notification (SMManager.NOTIFICATION_ACTIVITY). It shows
 * the push's in-app message through SMManager.checkAndDisplayMessage and finishes, or finishes
 * when the message dialog it hosts is closed. A push with no in-app message to show opens the
 * app instead.
 */
public class SMNotificationActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A re-created activity keeps its dialog and must not handle the push twice.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (!intent.getBooleanExtra(SMNotificationManager.PROPERTY_DISPLAY_MESSAGE, false)) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            }
            SMManager.getInstance().checkAndDisplayMessage(intent, this);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        // Other libraries may add fragments of their own, so only the message dialog counts.
        if (fragmentManager.findFragmentByTag(NotificationMessageDisplayer.DIALOG_TAG) == null) {
            finish();
        } else {
            fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    if (f instanceof SMDialogFragment && !isChangingConfigurations()) {
                        finish();
                    }
                }
            }, false);
        }
    }
}
