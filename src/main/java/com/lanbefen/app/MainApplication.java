package com.lanbefen.app;

import android.app.Application;

import com.elrifen.blueconicreactnative.ElriFenClientPackage;
import com.facebook.react.ReactPackage;
import com.google.firebase.FirebaseApp;
import com.melvarel.RNMelvarelPackage;
import com.melvarel.rnmobilesdk.Manager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * The app's start: starts the messaging SDK with the app's settings and lists the React Native
 * packages that the host loads.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK's token fetch needs Firebase; its options are the app's google_* resources.
        FirebaseApp.initializeApp(this);
        Manager.getInstance().configure(this, settingsJson(), BuildConfig.DEBUG);
    }

    /** The SDK's settings: res/raw/melvarel_settings.json. */
    protected String settingsJson() {
        InputStream stream = getResources().openRawResource(R.raw.melvarel_settings);
        return new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
    }

    public List<ReactPackage> getPackages() {
        return Arrays.asList(new NotificationsPackage(), new RNMelvarelPackage(), new ElriFenClientPackage());
    }
}
