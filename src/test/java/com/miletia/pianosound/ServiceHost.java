/*
 * Test helper that stands in for Android's service lifecycle. It keeps one ServiceController per
 * service class, created on first use. It also remembers which intents are binds, so that draining
 * Robolectric's started-service queue delivers only real starts as onStartCommand calls. await
 * alternates looper idling and queue draining until a condition holds. Intents that are binds must
 * be passed to bindable before await runs, or their recorded binds would be delivered as commands.
 */
package com.miletia.pianosound;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which records startService and
 * bindService calls but runs no service: every started intent goes to the one live instance of
 * its service (created on first use, as Android does), and a bind is answered with that
 * instance's binder.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; once destroy removes an entry, the next get builds a fresh instance
     * with onCreate run again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * FilterComparison matches intents as Intent.filterEquals does (action, data, type, component,
     * categories), ignoring extras.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Shared by all services and pre-incremented, so the first delivered command gets id 1 and
     * each later one a new id.
     */
    private int startId;

    /** The live instance of the service, created on first use. */
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs onCreate once, before any command or bind reaches the instance.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Answers bindService calls with this intent (action and component) with its service's binder.
     * Robolectric also records each bind among the started services; as the app only binds with
     * such an intent, it starts no command.
     */
    void bindable(Intent intent) {
        bindIntents.add(new Intent.FilterComparison(intent));
        ComponentName component = intent.getComponent();
        // Getting the service here creates it, so its onBind binder exists before any bindService
        // call asks for it.
        Service service = get(serviceClass(component));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                service.onBind(intent));
    }

    /** Destroys the live instance, as Android does once it is stopped and unbound. */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Destroys every live service, as Android does when the app's process ends. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Delivers every intent started so far to its service; returns how many there were. */
    int runStartedServices() {
        int count = 0;
        Intent intent;
        // getNextStartedService removes the intent it returns, so each recorded start is delivered
        // exactly once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind calls sit in the same queue, so they are skipped here.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            get(serviceClass(intent.getComponent())).onStartCommand(intent, 0, ++startId);
            count++;
        }
        return count;
    }

    /**
     * Runs the main looper and the started services until the condition holds; background
     * threads (IntentService workers, AsyncTasks, downloads) run on their own meanwhile.
     */
    void await(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds from the first call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling can post new starts and commands can post to the looper, so both repeat until
            // a pass delivers no intent.
            do {
                shadowOf(Looper.getMainLooper()).idle();
            } while (runStartedServices() > 0);
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition that becomes
            // true late still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 5 ms sleep leaves time for background threads to make progress before the
                // next pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so the runner still sees the
                // interruption.
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }

    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            // An unknown class name fails the test as an AssertionError; a class that is not a
            // Service throws ClassCastException from asSubclass.
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
