package com.lanbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.melvarel.sdk.SMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's start: the Application that the manifest names, as Robolectric creates it. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void appStartsTheSdkAndListsItsReactNativePackages() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Written to this app's fresh storage by the SDK's start, with the settings' refresh type.
        assertTrue(SMManager.getInstance().areInAppMessagesEnabled());

        List<String> modules = new ArrayList<>();
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(new ReactApplicationContext(app))) {
                modules.add(module.getName());
            }
        }
        assertEquals(List.of("RCHNotifications", "RNMelvarel", "ElriFenClientModule"), modules);
    }
}
