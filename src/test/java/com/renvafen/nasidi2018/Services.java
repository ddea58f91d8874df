package com.renvafen.nasidi2018;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the app's services, which Robolectric records but does not run:
 * run() hands each intent of the started-services queue to the real service (onHandleIntent for
 * an IntentService, else onStartCommand), and a bind is connected to the real service's onBind
 * binder. Each service class is created once per test; one that was never started ends when its
 * last bind is undone. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Services extends ShadowContextImpl {

	private static final Map<String, Service> running = new HashMap<>();
	private static final Set<String> started = new HashSet<>();
	private static final Map<ServiceConnection, String> bound = new HashMap<>();
	/** The application the running services belong to: a new test's starts them afresh. */
	private static Application application;
	private static int startId;

	/**
	 * Starts a test afresh: no service runs, and the app's one LocalBroadcastManager, which the
	 * support library keeps for the whole process, is made anew without the last test's receivers.
	 */
	public static void reset() {
		running.clear();
		started.clear();
		bound.clear();
		startId = 0;
		application = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/**
	 * The running instance of a service class, created on first use.
	 */
	public static <T extends Service> T get(Class<T> serviceClass) {
		if (application != RuntimeEnvironment.getApplication()) {
			running.clear();
			started.clear();
			bound.clear();
			application = RuntimeEnvironment.getApplication();
		}
		Service service = running.get(serviceClass.getName());
		if (service == null) {
			service = IntentService.class.isAssignableFrom(serviceClass)
					? Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class)).create().get()
					: Robolectric.buildService(serviceClass).create().get();
			running.put(serviceClass.getName(), service);
		}
		return serviceClass.cast(service);
	}

	/**
	 * Runs every started intent, and those they start in turn, then idles the main looper.
	 */
	public static void run() throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if (service instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, ++startId);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Takes the started intents up to the next one for the service class, and gives that one; null
	 * when none is left.
	 */
	public static Intent nextStarted(Class<? extends Service> serviceClass) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !serviceClass.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		try {
			final ComponentName name = intent.getComponent();
			final IBinder binder = get(Class.forName(name.getClassName()).asSubclass(Service.class)).onBind(intent);
			bound.put(connection, name.getClassName());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					connection.onServiceConnected(name, binder);
				}
			});
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		if (service.getComponent() != null) {
			started.add(service.getComponent().getClassName());
		}
		return super.startService(service);
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		String name = bound.remove(connection);
		if (name != null && !started.contains(name) && !bound.containsValue(name) && running.containsKey(name)) {
			running.remove(name).onDestroy();
		}
	}
}
