package com.melvarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.platform.PlatformServer;

/**
 * Base of the SDK's tests: before each test, a platform stand-in on a free port and the SDK's
 * statics and singleton put back as they were first loaded (they outlive a test in Robolectric's
 * sandbox); helpers to start it against the stand-in and wait for its background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
abstract class Sdk {
    private static final Map<Field, Object> STATICS = new HashMap<>();

    // Read from a copy of SMManager loaded afresh: a test that ran the app's MainApplication before
    // this class was loaded has already started the SDK in the same sandbox.
    static {
        ClassLoader sandbox = SMManager.class.getClassLoader();
        ClassLoader fresh = new ClassLoader(sandbox) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.melvarel.sdk.")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try (InputStream in = sandbox.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        try {
            Class<?> first = fresh.loadClass(SMManager.class.getName());
            for (Field field : SMManager.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    Field firstField = first.getDeclaredField(field.getName());
                    firstField.setAccessible(true);
                    field.setAccessible(true);
                    Object value = firstField.get(null);
                    if (value instanceof Enum) {
                        value = Enum.valueOf((Class) field.getType(), ((Enum<?>) value).name());
                    } else if (value instanceof Class) {
                        value = Class.forName(((Class<?>) value).getName(), false, sandbox);
                    }
                    STATICS.put(field, value);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    PlatformServer server;
    SMManager sdk;

    @Before
    public void startPlatform() throws Exception {
        server = PlatformServer.start(0);
        sdk = reset();
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    /** A new SDK state: first-load statics and a singleton whose fields are those of a new one. */
    static SMManager reset() throws Exception {
        for (Map.Entry<Field, Object> entry : STATICS.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        SMManager fresh = new SMManager();
        SMManager instance = SMManager.getInstance();
        for (Field field : SMManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(instance, field.get(fresh));
            }
        }
        FirebaseApp.initializeApp(app());
        return instance;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A loopback server that answers every path with the bytes (the images that contents and pushes name). */
    static HttpServer serve(byte[] bytes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Legacy settings (client id and private key) pointing at the stand-in. */
    static SMSettings legacy(PlatformServer server) {
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = server.url();
        settings.ClientId = "client";
        settings.PrivateKey = "private-key";
        return settings;
    }

    /** SDC settings: an API key selects the SDC API. */
    static SMSettings sdc(PlatformServer server) {
        SMSettings settings = legacy(server);
        settings.PrivateKey = "";
        settings.ApiKey = "api-key";
        return settings;
    }

    /** Runs the main looper until the condition holds (the SDK calls the platform off the main thread). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the SDK's pending background work and main-thread callbacks finish. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
