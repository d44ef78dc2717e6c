/*
 * Runs app services inside Robolectric tests the way the framework would run them. service() keeps
 * one created controller per service class and drops them all when Robolectric hands out a new
 * Application, so each test gets fresh instances. serveBinds() points bindService at those same
 * instances. settle() feeds queued startService intents to them and idles the main looper. until()
 * repeats settle() while work on other threads finishes. serveBinds() must run before the code
 * under test binds, because it registers only binders that exist at the time of the call.
 */
package com.velvodex.seventeen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: it starts the services the app asks for, with the intents it
 * sends them, hands out their binders and runs the main looper. An IntentService works on its own
 * thread, as on a device.
 */
final class Host {

	/**
	 * Keyed by service class, and valid only for the Application held in owner, which is checked
	 * at every lookup.
	 */
	private static final Map<Class<?>, ServiceController<?>> services =
			new HashMap<Class<?>, ServiceController<?>>();
	private static Application owner;
	/**
	 * The start id passed to onStartCommand; it grows across all settle calls and is never reset,
	 * so ids stay distinct within a run.
	 */
	private static int startId;

	private Host() {
	}

	/**
	 * The application of every test (robolectric.properties). A device starts each process with
	 * a new LocalBroadcastManager; so does each test here, so no receiver of a past test hears it.
	 */
	public static class App extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		}
	}

	/** The running instance of a service, created the first time it is asked for. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		// A new test brings a new Application, so the last test's controllers are thrown away
		// before any lookup.
		if (app != owner) {
			services.clear();
			owner = app;
		}
		ServiceController<?> controller = services.get(type);
		if (controller == null) {
			// Only onCreate runs here; start commands arrive later through settle().
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/** Lets bindService with intents like these (same action and class) reach the service. */
	static void serveBinds(Intent... intents) {
		for (Intent intent : intents) {
			// The binder comes from the instance service() returns, so a bind and a later start of
			// the same class reach one object.
			Service service = service(serviceClass(intent));
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					intent, intent.getComponent(), service.onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			// The intent must name a component; a class name that cannot be loaded fails the test
			// with an AssertionError.
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Delivers every intent started so far, and those they start, and runs the main looper. */
	static void settle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Idling first runs posted work that may itself start services, so those intents are
		// already queued for the loop below.
		shadowOf(Looper.getMainLooper()).idle();
		// Each idle inside the loop can queue more started intents, so chains of starts are
		// followed until the queue is empty.
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			Service service = service(serviceClass(intent));
			service.onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Settles until the condition holds, while services and tasks work on other threads. */
	static void until(BooleanSupplier condition) {
		// Ten-second deadline; each round settles, tests the condition, then sleeps 10 ms so other
		// threads can make progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
