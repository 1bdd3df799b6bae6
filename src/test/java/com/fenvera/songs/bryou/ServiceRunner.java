package com.fenvera.songs.bryou;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for services under Robolectric, which only records startService and connects
 * bindService with no binder. One real instance is kept per service class; bindService gets its
 * onBind binder, and run() hands every recorded start (PendingIntents included) to onStartCommand,
 * waiting for IntentService workers, AsyncTasks and the main looper until nothing is left.
 */
final class ServiceRunner {
    private final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceRunner(Application app) {
        this.app = app;
        ShadowApplication shadow = shadowOf(app);
        bindable(shadow, new Intent("com.fenvera.songs.bryou.audio.action.START", null, app, AudioService.class));
        bindable(shadow, new Intent("com.fenvera.songs.bryou.audio.action.PLAY", null, app, AudioService.class));
        bindable(shadow, new Intent("com.fenvera.songs.bryou.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private void bindable(ShadowApplication shadow, Intent intent) {
        Service service = get(intent.getComponent());
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        return (T) get(new ComponentName(app, serviceClass));
    }

    private Service get(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(name.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /**
     * Delivers the recorded starts one by one until none is left and all work has settled.
     */
    void run() {
        ShadowApplication shadow = shadowOf(app);
        for (int round = 0; round < 1000; round++) {
            settle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                settle();
                if (shadow.peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            get(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        }
        throw new IllegalStateException("services did not settle");
    }

    /**
     * Waits until the IntentService workers and the AsyncTask pool are idle, with the main looper
     * run in between, since each may hand work to the others.
     */
    void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Service service : services.values()) {
                Looper looper = workerLooper(service);
                if (looper != null && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                busy = true;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            quiet = busy ? 0 : quiet + 1;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Playback (helper "playback"): the device's part of MediaPlayer ----

    /**
     * How long every track lasts here. Robolectric's stand-in MediaPlayer plays nothing and must
     * be told each data source's length; it then prepares at once and reports the track's end
     * when the main looper's clock has passed it.
     */
    static final int TRACK_MS = 10000;

    /**
     * Runs for every new ServiceRunner, since Robolectric forgets the lengths after each test.
     */
    {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }
}
