/*
 * Replaces Android's service lifecycle for Robolectric tests. Each test makes one runner, which
 * clears statics left by earlier tests, sends AsyncTasks to its own single thread and binds the
 * known intents to real service instances. run() then repeatedly settles all work and hands the
 * next recorded start to its service's onStartCommand until nothing more is started; settle()
 * alone serves tests that only need pending work finished. Instances are made once per class name
 * and shared by bindService and run().
 */
package com.fenvera.songs.bryou;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for services under Robolectric, which only records startService and connects
 * bindService with no binder. One real instance is kept per service class; bindService gets its
 * onBind binder, and run() hands every recorded start (PendingIntents included) to onStartCommand,
 * waiting for IntentService workers, AsyncTasks and the main looper until nothing is left.
 */
final class ServiceRunner {
    private final Application app;
    /**
     * Keyed by class name, so a start and a bind of the same class reach the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts every delivered start, so each onStartCommand gets a new id, from 1 upward.
     */
    private int startId;
    /**
     * AsyncTasks run one after another on a thread of their own, counted from execute to the end
     * of their background work, so settle() knows when none is left.
     */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    /**
     * Read by settle(): above zero means a task was handed over and has not finished.
     */
    private final AtomicInteger pendingTasks = new AtomicInteger();

    ServiceRunner(Application app) {
        this.app = app;
        // What earlier tests left in statics: their services never end, so a new broadcast
        // manager leaves them deaf, and the playlist and cache maps start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        Audio587999_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counting before queueing makes a task visible to settle() even before the thread
            // picks it up.
            pendingTasks.incrementAndGet();
            tasks.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decrementing in finally keeps the count right when a task throws.
                    pendingTasks.decrementAndGet();
                }
            });
        });
        ShadowApplication shadow = shadowOf(app);
        // Binding needs the instance, so AudioService and AudioCacheService are created here,
        // before any start reaches them.
        bindable(shadow, new Intent("com.fenvera.songs.bryou.audio.action.START", null, app, AudioService.class));
        bindable(shadow, new Intent("com.fenvera.songs.bryou.audio.action.PLAY", null, app, AudioService.class));
        bindable(shadow, new Intent("com.fenvera.songs.bryou.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private void bindable(ShadowApplication shadow, Intent intent) {
        // get() creates the service on first use; its onBind result is what bindService hands the
        // caller for this exact intent.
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
                // The class comes from the component name, so any service class on the test
                // classpath can be started.
                Class<? extends Service> serviceClass = Class.forName(name.getClassName()).asSubclass(Service.class);
                // create() runs onCreate, so an IntentService has its worker looper before its
                // first start.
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
        // The cap of 1000 rounds turns services that keep starting each other into a failure
        // rather than a hang.
        for (int round = 0; round < 1000; round++) {
            // Settling first lets earlier starts finish and record any starts they make.
            settle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                settle();
                // The second settle may record new starts; peeking leaves such a start for the
                // next round to take.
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
        // The 30-second limit bounds a wait on work that never finishes.
        long deadline = System.currentTimeMillis() + 30000;
        // Three quiet passes in a row are required, since work handed across threads may appear
        // only on a later pass.
        for (int quiet = 0; quiet < 3; ) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("work did not settle");
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Service service : services.values()) {
                Looper looper = workerLooper(service);
                if (looper != null && !shadowOf(looper).isIdle()) {
                    // Idling runs the worker's queued intents through onHandleIntent before the
                    // pass counts as quiet.
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (pendingTasks.get() > 0) {
                busy = true;
                try {
                    // Polls every 10 ms while a task still runs on the pool thread.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            quiet = busy ? 0 : quiet + 1;
        }
        // A last idle, so the caller sees the main thread after everything posted has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            // mServiceLooper is a private field of IntentService, so reflection reads it.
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
        // Instance initializers run before the constructor body, so these lengths are set before
        // the constructor clears statics and binds the services.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }
}
