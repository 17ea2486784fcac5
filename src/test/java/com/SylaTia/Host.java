package com.SylaTia;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the tests: keeps one instance of each started or bound service,
 * binds clients to it, hands it the intents that the app starts, and runs the main looper.
 */
final class Host {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Map<Class<?>, IntentService> workers = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /**
     * Starts a fresh process: no receiver or download cache of an earlier one is left. Creates the
     * bound services, so that bindService hands out the real binders.
     */
    static void install() {
        services.clear();
        workers.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(android.Manifest.permission.INTERNET);
        // The cache service first: AudioService binds to it when it is created.
        String[][] binds = {
                {AudioCacheService.class.getName(), null, "com.SylaTia.AudioCache.action.START"},
                {AudioService.class.getName(), null, "com.SylaTia.audio.action.START", "com.SylaTia.audio.action.PLAY"},
        };
        for (String[] bind : binds) {
            ComponentName component = new ComponentName(app, bind[0]);
            for (int i = 1; i < bind.length; i++) {
                Intent intent = new Intent(bind[i]).setComponent(component);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, binderOf(component));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static IBinder binderOf(ComponentName component) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            return service(type).onBind(new Intent().setComponent(component));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * A server on localhost at the port the app's data names; the port may still be held for a
     * moment by the server of a test that is stopping.
     */
    static HttpServer serve(int port) throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    @SuppressWarnings("unchecked")
    static void settle() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (workers.containsKey(type)) {
                    workers.get(type).onStartCommand(intent, 0, ++startId);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app keeps starting services");
    }

    /**
     * Hands the next intent the app started, which is for this IntentService, to an instance that
     * works on its own worker thread, as on a device. From then on settle hands that instance the
     * service's later intents through onStartCommand, so that they reach the running work.
     */
    static void runOnWorker(Class<? extends IntentService> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("no intent for " + type.getSimpleName() + ": " + intent);
        }
        IntentService worker = Robolectric.buildIntentService(type, intent).create().get();
        workers.put(type, worker);
        worker.onStartCommand(intent, 0, ++startId);
    }
}
