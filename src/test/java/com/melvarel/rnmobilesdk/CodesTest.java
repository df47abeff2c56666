/*
 * Checks that the integer codes passed to and from JavaScript map to the SDK's enum values in both
 * directions, and that Manager.eventsIntentFilter builds a filter holding each custom action once
 * alongside the SDK's own actions.
 */
package com.melvarel.rnmobilesdk;

import static org.junit.Assert.assertEquals;

import android.content.IntentFilter;

import com.melvarel.sdk.SMInAppRefreshType;
import com.melvarel.sdk.SMRemoteMessageDisplayType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The integer codes exchanged with JavaScript, and the broadcast filter of the events it listens to. */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {

    @Test
    public void codesMapToSdkValuesAndUnknownOnesFallBack() {
        // 22 maps to Notification and 23 to Automatic; going back, SMRemoteMessageDisplayType.None
        // gives the index 21.
        assertEquals(SMRemoteMessageDisplayType.Notification, RemoteMessageDisplayType.valueOf(22).getSmRemoteMessageDisplayType());
        assertEquals(SMRemoteMessageDisplayType.Automatic, RemoteMessageDisplayType.valueOf(23).getSmRemoteMessageDisplayType());
        assertEquals(Integer.valueOf(21), RemoteMessageDisplayType.valueOf(SMRemoteMessageDisplayType.None).getIndex());
        assertEquals(SMInAppRefreshType.Minutely, InAppMessageRefreshType.valueOf(11).getSmInAppRefreshType());
        assertEquals(SMInAppRefreshType.Daily, InAppMessageRefreshType.valueOf(13).getSmInAppRefreshType());
        // 11 gives Minutely, 13 Daily and 14 None.
        assertEquals(SMInAppRefreshType.None, InAppMessageRefreshType.valueOf(14).getSmInAppRefreshType());
    }

    @Test
    public void eventsIntentFilterAddsEachCustomActionOnce() {
        // An earlier call lists CartEvent twice next to the non-String 7; the filter from the next
        // call must still hold CartEvent exactly once.
        Manager.eventsIntentFilter(Arrays.asList("CartEvent", 7, "CartEvent"));
        IntentFilter filter = Manager.eventsIntentFilter(Collections.singletonList("CartEvent"));
        int carts = 0;
        // Counting over every action catches a duplicate that hasAction alone would miss.
        for (int i = 0; i < filter.countActions(); i++) {
            carts += filter.getAction(i).equals("CartEvent") ? 1 : 0;
        }
        assertEquals(1, carts);
        // The SDK's own actions, such as SMReceivedGCMToken, are in the filter as well.
        assertEquals(true, filter.hasAction("SMReceivedGCMToken"));
    }
}
