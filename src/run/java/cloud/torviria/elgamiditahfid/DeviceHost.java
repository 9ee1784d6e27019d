/*
 * Stands in for the system while the app runs under Robolectric. The constructor clears static
 * state left by an earlier run, starts the podcast host, sets network, storage and media, and
 * creates the two bindable services. runUntil, settle and advance then repeatedly drain the
 * recorded service starts into one cached instance per service class and run the main looper, so a
 * test drives the app by calling these between its own steps. All methods must run on the test
 * thread that owns the main looper.
 */
package cloud.torviria.elgamiditahfid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cloud.torviria.elgamiditahfid.host.PodcastHost;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's part of a run under Robolectric. Robolectric records service starts, service
 * PendingIntents and binds but runs no service itself, so this host plays the system: it keeps one
 * instance of each service, hands every recorded start to it, and connects the binds the app makes
 * to the services' binders. It also starts the podcast host stand-in, puts the device on Wi-Fi with
 * external storage mounted, and lets MediaPlayer "play" any source for TRACK_MILLIS.
 */
public final class DeviceHost {

    /**
     * The duration every MediaPlayer source reports, so a track ends after 60000 ms of device
     * time.
     */
    public static final int TRACK_MILLIS = 60000;
    /**
     * Wall-clock limit for a single runUntil, including the one inside settle.
     */
    private static final long TIMEOUT_MILLIS = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; entries are added lazily by service() and removed by
     * destroy().
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every launched activity stays listed, even once stopped, so stop and restart can find it
     * again.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Filled only by dispatchServiceStarts, so a service that has never been started has no entry.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all services, so start ids rise across services, not per service.
     */
    private int startId;

    public DeviceHost() throws ReflectiveOperationException, IOException {
        // A process starts with no local broadcast receivers; Robolectric does not reset this
        // library singleton between runs in one JVM.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        // Nor does it hold cache maps.
        Field cacheMaps = AudioCacheService.class.getDeclaredField("caches");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        // Must be running before any test asks the app to fetch a PodcastHost URL.
        PodcastHost.start();
        // Each source reports TRACK_MILLIS as its duration and the second argument sets no
        // preparation delay, so prepare completes on the next looper pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An available, connected Wi-Fi network, so code that checks for Wi-Fi before a download
        // proceeds.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates both services now and registers their binders, so a bind made before any start
        // still connects to the same instance that later starts reach.
        bindable(AudioCacheService.class, "cloud.torviria.elgamiditahfid.AudioCache.action.START");
        bindable(AudioService.class, "cloud.torviria.elgamiditahfid.audio.action.START",
                 "cloud.torviria.elgamiditahfid.audio.action.PLAY");
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate once; later starts and binds reuse this instance until
            // destroy removes it.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Destroys the service, as the system does once it is stopped and unbound. The next use
     * creates it again.
     */
    public void destroy(Class<? extends Service> serviceClass) {
        // After this the next service() call builds a new instance, so anything held in the old
        // object's fields is gone while static state remains.
        services.remove(serviceClass).destroy();
    }

    /**
     * The start id of the last start handed to the service.
     */
    public int lastStartId(Class<? extends Service> serviceClass) {
        return lastStartIds.get(serviceClass);
    }

    /**
     * Only binds whose intent matches one of these actions with the service component get the
     * binder; a bind with another action is not connected by this host.
     */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                                                                            service.onBind(intent));
        }
    }

    /**
     * Starts an activity with the intent and brings it to the resumed state.
     */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start, post-create and resume and makes it
        // visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /**
     * Starts the activity the app asked for last, as the system would.
     */
    @SuppressWarnings("unchecked")
    public Activity launchStartedActivity() throws ClassNotFoundException {
        // Consumes the recorded start, so a second call returns the next one or null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null
            : launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Stops the activity as the system does when it leaves the screen.
     */
    public void stop(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                // Leaves the controller in the list, which is what restart relies on.
                controller.pause().stop();
            }
        }
    }

    /**
     * Brings a stopped activity back to the screen, as when the user returns to it.
     */
    public void restart(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                // restart runs onRestart and onStart; the resume after it brings the activity back
                // to the foreground.
                controller.restart().resume();
            }
        }
    }

    /**
     * Hands every recorded service start to its service and runs the main thread's due work, again
     * and again, until done answers true.
     * @return false when done did not come true within the timeout
     */
    public boolean runUntil(BooleanSupplier done) {
        // The deadline is wall-clock time, because the condition may wait on real threads such as
        // downloads, not on device time.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            // Starts are handed over before the looper runs; starts recorded while it runs are
            // picked up on the next pass, so a chain of starts is followed to its end.
            dispatchServiceStarts();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // A short sleep lets worker threads make progress before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Lets the background work of the services finish: runs for a while after the last started
     * service.
     */
    public void settle() {
        // A one-element array so the lambda can move the quiet time forward.
        long[] quietSince = { System.currentTimeMillis() };
        runUntil(() -> {
            // Pending main-thread work or a queued service start resets the quiet clock, so this
            // returns only after 500 ms with neither; the outer 20 s timeout still bounds it, and
            // its result is ignored.
            if (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 500;
        });
    }

    /**
     * Lets device time pass, as for a track that plays on.
     */
    public void advance(Duration time) {
        // Starts are drained before the clock moves so their work is scheduled at the current
        // time, then again after, because playback reaching its end during the jump may start
        // services.
        dispatchServiceStarts();
        // Moves the main looper's clock forward by the given time, running every task that falls
        // due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        dispatchServiceStarts();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void dispatchServiceStarts() {
        // Each call to getNextStartedService removes the start it returns, so this loop ends once
        // the recorded queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Creates the service first if this start is its first use.
                service(serviceClass);
                // Each start gets the next shared id: if AudioService is started first and
                // FileDownloader next, they get 1 and 2.
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
                lastStartIds.put(serviceClass, startId);
            } catch (ClassNotFoundException e) {
                // A started component that cannot be loaded makes the whole run fail rather than
                // dropping the start.
                throw new IllegalStateException(e);
            }
        }
    }
}
