package com.mivorio.dev476632.app478969;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which records started and bound services, started
 * activities and media sources without delivering them: this hands them to the app's real
 * classes, as Android would.
 */
public class Host {

    public final Application app;
    /** Activities created for started intents, in order. */
    public final List<Activity> activities = new ArrayList<>();
    /** Started intents for other apps (e.g. ACTION_SEND), left for the caller to read. */
    public final List<Intent> foreignIntents = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private int startId;

    public Host(Application app) {
        this.app = app;
        // A new process: the app's static state starts empty.
        Podcast12978_PlaylistManager.setPlaylist(null);
        ReflectionHelpers.setStaticField(Podcast12978_PlaylistManager.class, "status", PlaylistStatus.NONE);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByKey", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source plays for a minute, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Lets clients bind to the service with intents of these actions (Robolectric matches binds by intent). */
    public Host bindable(Class<?> cls, String... actions) {
        Service service = (Service) service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
        return this;
    }

    /** The list and episode screens' bindings. */
    public static Host forApp(Application app) {
        return new Host(app)
                .bindable(AudioService.class, "com.mivorio.dev476632.app478969.audio.action.START",
                        "com.mivorio.dev476632.app478969.audio.action.PLAY")
                .bindable(AudioCacheService.class, "com.mivorio.dev476632.app478969.AudioCache.action.START");
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    public <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(controller);
            T activity = controller.get();
            activities.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the app as its process going would: the activities, last first, through onDestroy,
     * then the services. A static field (LocalBroadcastManager's) outlives a test, so this also
     * keeps their receivers from hearing the next test's broadcasts.
     */
    public void close() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
        controllers.clear();
        activities.clear();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Opens the app as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    public <T extends Activity> T launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the list screen from the launcher and waits until it shows that many rows. */
    public Podcast12978 openList(int rows) {
        Podcast12978 list = launch();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows);
        settle();
        return list;
    }

    /** Delivers what is pending; returns whether anything was. */
    public boolean deliver() {
        return deliver(true);
    }

    private boolean deliver(boolean waitForWorkers) {
        boolean delivered = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (waitForWorkers && looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            delivered = true;
            try {
                Service service = (Service) service(Class.forName(intent.getComponent().getClassName()));
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            delivered = true;
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                start(intent);
            } else {
                foreignIntents.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    /** Delivers until the condition holds; fails after ten seconds. */
    public void await(BooleanSupplier condition) {
        await(condition, true);
    }

    /**
     * Like await, but without waiting for busy background loopers (an IntentService in the
     * middle of a download), so a long job can be watched and interrupted while it runs.
     */
    public void awaitWhileRunning(BooleanSupplier condition) {
        await(condition, false);
    }

    private void await(BooleanSupplier condition, boolean waitForWorkers) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver(waitForWorkers);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            sleep();
        }
    }

    /** Delivers until nothing has been pending for a while. */
    public void settle() {
        for (int quiet = 0; quiet < 5; ) {
            quiet = deliver() ? 0 : quiet + 1;
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T last(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i))) {
                return (T) activities.get(i);
            }
        }
        return null;
    }
}
