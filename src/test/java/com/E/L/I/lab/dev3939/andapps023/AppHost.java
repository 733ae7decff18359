/*
 * Stands in for the system's service handling in Robolectric. startService and bindService record
 * the request and queue a delivery. Deliveries run on the main looper one at a time, creating,
 * starting, binding or unbinding the single Running entry kept per service class. idle()
 * alternates running the main looper with reaping services that asked to stop, until three quiet
 * passes in a row. Nothing a test starts, binds or stops takes effect until the main looper runs.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host's part for the app's services under Robolectric: startService (also
 * through startForegroundService or a PendingIntent) and bindService reach the service on the main
 * looper, as on a device; one instance per service class is created for them, binders come from
 * onBind, and stopSelf or the last unbind destroys it. idle() runs the main looper and waits for
 * background work. A test opts in with @Config(shadows = AppHost.class); started activities stay
 * the test's business.
 */
@Implements(Instrumentation.class)
public class AppHost extends ShadowInstrumentation {
	/**
	 * Posting to the main looper makes a delivery run when the looper is idled, not inside the
	 * caller's startService or bindService.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/** Work for the main thread, done one at a time: ServiceController's own idling must not run the next. */
	private final ArrayDeque<Runnable> deliveries = new ArrayDeque<>();
	/**
	 * True while next() runs a delivery; deliver() then only queues, and next() posts the
	 * following item when it finishes.
	 */
	private boolean delivering;
	/**
	 * Keyed by service class, which gives one instance per class; insertion order sets the order
	 * in which reapStopped checks them.
	 */
	private final Map<Class<?>, Running> running = new LinkedHashMap<>();
	/** The bound connections and the service class each is bound to, from bindService to unbindService. */
	private final Map<ServiceConnection, Class<?>> connections = new HashMap<>();

	/** One running service: its controller, the last start id, whether it is started, its binders. */
	private static class Running {
		ServiceController<? extends Service> controller;
		int startId;
		boolean started;
		final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
	}

	/** The host of the running test. */
	static AppHost get() {
		// Works only while this class is installed as the Instrumentation shadow; the extracted
		// shadow is cast to AppHost.
		return Shadow.extract(InstrumentationRegistry.getInstrumentation());
	}

	/** The running instance of the service class, or null. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		Running r = get().running.get(cls);
		return r == null ? null : (T) r.controller.get();
	}

	/** Plays the host until nothing is left to do, for at most 10 seconds; false when still busy. */
	static boolean idle() {
		return idle(10_000);
	}

	static boolean idle(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// calm counts consecutive passes with nothing reaped and nothing busy. Three in a row,
		// about 20 ms apart, count as idle, so work posted by another thread just after one quiet
		// pass is still caught.
		for (int calm = 0; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			// A reap resets the count, so the loop makes more passes after a service is destroyed.
			calm = get().reapStopped() || busy() ? 0 : calm + 1;
			if (calm == 3 || System.currentTimeMillis() > end) {
				return calm == 3;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** True while a looper has work due or another thread runs the app's code. */
	private static boolean busy() {
		// Any looper with a message due counts as busy, including a service's own worker looper.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (!shadowOf(looper).isIdle()) {
				return true;
			}
		}
		// Scans the stacks of other threads for frames in the app's package. Frames of classes
		// whose name contains .StationServer are ignored, so a thread that only sits in that class
		// does not keep idle() waiting.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread()) {
				for (StackTraceElement frame : thread.getValue()) {
					String c = frame.getClassName();
					if (c.startsWith("com.E.L.I.lab.dev3939.andapps023.") && !c.contains(".StationServer")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	protected ComponentName startService(Intent intent) {
		// The super call records the intent as Robolectric normally does, so the started-service
		// queue still sees it.
		super.startService(intent);
		// An intent the package manager cannot resolve is only recorded, and the caller gets null.
		Class<?> cls = declared(intent);
		if (cls == null) {
			return null;
		}
		deliver(() -> {
			Running r = obtain(cls, intent);
			r.started = true;
			// Start ids count from 1 within each instance; reapStopped compares a stop request's
			// id with the last one.
			r.controller.get().onStartCommand(intent, 0, ++r.startId);
		});
		return new ComponentName(RuntimeEnvironment.getApplication(), cls);
	}

	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		Class<?> cls = declared(intent);
		if (cls == null) {
			return false;
		}
		// Recorded at once, so an unbind that comes before this delivery makes the check below
		// find no class or another one, and the connect is dropped.
		connections.put(connection, cls);
		deliver(() -> {
			if (connections.get(connection) != cls) {
				return;
			}
			// Without BIND_AUTO_CREATE, a bind only connects to an instance that is already
			// running; otherwise it does nothing.
			Running r = (flags & Context.BIND_AUTO_CREATE) != 0 ? obtain(cls, intent) : running.get(cls);
			if (r == null) {
				return;
			}
			Service service = r.controller.get();
			// onBind runs once per distinct intent as Intent.filterEquals judges it (extras are
			// ignored); later binds with an equal intent reuse that binder.
			IBinder binder = r.binders.computeIfAbsent(new Intent.FilterComparison(intent), i -> service.onBind(intent));
			ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
			if (binder != null) {
				connection.onServiceConnected(name, binder);
			} else {
				connection.onNullBinding(name);
			}
		});
		return true;
	}

	@Override
	protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
		// The Executor is not used; callbacks still arrive on the main looper.
		return bindService(intent, connection, flags);
	}

	@Override
	protected void unbindService(ServiceConnection connection) {
		// Removed before the delivery, so the check below can see whether any other connection
		// still binds this class. An unknown connection gives a null class, which matches no
		// running entry.
		Class<?> cls = connections.remove(connection);
		deliver(() -> {
			Running r = running.get(cls);
			// Only the last connection's unbind calls onUnbind, once for each intent that was
			// bound. A service that is also started survives it; one that is only bound is
			// destroyed.
			if (r != null && !connections.containsValue(cls)) {
				for (Intent.FilterComparison bound : r.binders.keySet()) {
					r.controller.get().onUnbind(bound.getIntent());
				}
				if (!r.started) {
					destroy(r);
				}
			}
		});
	}

	private void deliver(Runnable work) {
		synchronized (deliveries) {
			deliveries.add(work);
			// Only the first queued item posts next(), and only when no delivery is running;
			// next() posts each later one, so the main looper sees one delivery at a time.
			if (deliveries.size() == 1 && !delivering) {
				main.post(this::next);
			}
		}
	}

	private void next() {
		Runnable work;
		synchronized (deliveries) {
			work = deliveries.poll();
			delivering = true;
		}
		try {
			work.run();
		} finally {
			// Runs even if a delivery throws, so the rest of the queue is still posted.
			synchronized (deliveries) {
				delivering = false;
				if (!deliveries.isEmpty()) {
					main.post(this::next);
				}
			}
		}
	}

	/** The class of the service the intent names, when the manifest declares it. */
	private static Class<?> declared(Intent intent) {
		// An undeclared service is a no-op. A declared one must carry an explicit component, whose
		// class is then loaded by name.
		if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) == null) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Running obtain(Class<?> cls, Intent intent) {
		Running r = running.get(cls);
		if (r == null) {
			r = new Running();
			// A raw cast, because buildService needs a concrete Service type. The entry is put
			// before create(), so calls made from onCreate already find it through service().
			r.controller = Robolectric.buildService((Class) cls, intent);
			running.put(cls, r);
			r.controller.create();
		}
		return r;
	}

	/** Stops the services that called stopSelf() or stopSelf(their last start id); true if one was. */
	private boolean reapStopped() {
		boolean reaped = false;
		// Iterates over a copy because destroy removes entries from running.
		for (Running r : running.values().toArray(new Running[0])) {
			ShadowService shadow = shadowOf(r.controller.get());
			if (shadow.isStoppedBySelf()) {
				// The higher of the two recorded ids counts; both are 0 after a plain stopSelf().
				int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
				// Clearing the shadow's fields makes each stop request count once, so a later pass
				// does not act on it again.
				ReflectionHelpers.setField(shadow, "selfStopped", false);
				ReflectionHelpers.setField(shadow, "stopSelfId", 0);
				ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
				// As on a device, an older id is ignored; e.g. after start 2 has arrived,
				// stopSelf(1) leaves the service started.
				if (id <= 0 || id == r.startId) {
					r.started = false;
					// A stopped service that is still bound stays alive; since started is now
					// false, the last unbindService destroys it.
					if (!connections.containsValue(r.controller.get().getClass())) {
						destroy(r);
						reaped = true;
					}
				}
			}
		}
		return reaped;
	}

	private void destroy(Running r) {
		// Removes the entry by value, because the class key is not at hand here.
		running.values().remove(r);
		r.controller.destroy();
	}
}
