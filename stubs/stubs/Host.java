package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import wdtc.com.app.equalizer.activity.MainActivity;
import wdtc.com.app.equalizer.service.MusicService;

/**
 * Stand-in for the Android host's part under Robolectric: it creates MusicService, hands its
 * binder to bindService as Android would, launches MainActivity, delivers the service intents
 * that the app starts (its notification's PendingIntents among them) and destroys a service that
 * stopped itself.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<MusicService> service;
    public ActivityController<MainActivity> activity;

    /** Creates MusicService, launches MainActivity bound to it and lets the screen settle. */
    public static Host start() {
        Host host = new Host();
        host.service = host.createService();
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        host.settle();
        return host;
    }

    /** A new MusicService, whose binder bindService hands on from now on. */
    public ServiceController<MusicService> createService() {
        ServiceController<MusicService> created = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                created.get().onBind(new Intent(app, MusicService.class)));
        return created;
    }

    /** Runs what the main thread has queued, posted delays included, and delivers service intents. */
    public void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.withIntent(intent).startCommand(0, 1);
                }
            }
            if (shadowOf(service.get()).isStoppedBySelf() && MusicService.serviceRunning) {
                service.destroy();
            }
        }
    }
}
