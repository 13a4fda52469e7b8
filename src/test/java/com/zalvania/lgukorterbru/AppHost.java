/*
 * A test creates one AppHost before launching. The constructor resets leftover statics and
 * registers the binds, and launch and settle then drive the app. Services live in the services
 * map, keyed by class name and shared by bind, service and settle, so a bound service and a
 * started one are the same object. settle repeats passes over the start queue, each
 * IntentService's worker looper, the task pool and the main looper. It stops after three quiet
 * passes in a row or 30 seconds.
 */
package com.zalvania.lgukorterbru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The system's part of running the app under Robolectric, which neither starts nor binds
 * services by itself: the app's services are created once, handed the intents the app starts
 * them with, and bound; AsyncTasks run on a pool it watches; the device's decoder is a MediaInfo
 * for every data source.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<>();
	private final List<Intent> bindOnlyIntents = new ArrayList<>();
	private int startId;
	/**
	 * Two fixed threads feed from an unbounded queue. settle reads the active count and the queue
	 * length to know whether tasks remain.
	 */
	private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

	AppHost() {
		// A new process: the statics an earlier test's app left behind are gone.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio522422_PlaylistManager.setCurrentPlaylist(null);
		// AsyncTasks run on that pool instead of their default executor, so settle can see them.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Every data source reports a 5000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The bound services, under the intents the app binds them with. Robolectric also lists a
		// bind among the started services: those of the first two are binds only.
		bind(new Intent(app, AudioCacheService.class), true);
		bind(new Intent("com.zalvania.lgukorterbru.audio.action.START", null, app, AudioService.class), true);
		bind(new Intent("com.zalvania.lgukorterbru.audio.action.PLAY", null, app, AudioService.class), false);
	}

	private void bind(Intent intent, boolean bindOnly) {
		// Any later bindService with an equal intent receives this binder. Calling service here
		// creates the service first if needed.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service(intent.getComponent()).onBind(intent));
		if (bindOnly) {
			bindOnlyIntents.add(intent);
		}
	}

	/** The one instance of a manifest service, created on first use. */
	Service service(ComponentName component) {
		// computeIfAbsent keeps one instance per class name, so a service bound in the constructor
		// and started later is the same object.
		return services.computeIfAbsent(component.getClassName(), name -> {
			try {
				Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
				return IntentService.class.isAssignableFrom(cls)
						? Robolectric.buildIntentService(cls.asSubclass(IntentService.class)).create().get()
						: Robolectric.buildService(cls).create().get();
			} catch (ClassNotFoundException e) {
				// A component that names no loadable class fails the test at once.
				throw new IllegalStateException(e);
			}
		});
	}

	/** Launches the manifest's launcher activity as the home screen would. */
	<T extends Activity> ActivityController<T> launch(Intent extras) throws ClassNotFoundException {
		// The component comes from the manifest's launcher entry, and the given extras are merged
		// in before the activity is built.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through create, start, resume and visible. settle then lets
		// the services and tasks those calls started finish.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller;
	}

	private boolean isBindOnly(Intent intent) {
		for (Intent bound : bindOnlyIntents) {
			// filterEquals compares action, data, type, component and categories but ignores
			// extras, so a started intent that has extras still matches.
			if (bound.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the main looper, hands started services their intents and waits for the services'
	 * worker threads and the AsyncTasks, until all is quiet.
	 */
	void settle() {
		// The deadline ends the loop even if something never goes quiet, such as a download that
		// never finishes.
		long deadline = System.currentTimeMillis() + 30000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
			boolean busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				if (!isBindOnly(intent)) {
					// Each delivered intent gets a fresh, increasing start id.
					service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
				}
			}
			for (Service service : new ArrayList<>(services.values())) {
				if (service instanceof IntentService) {
					// The worker looper is read from the IntentService's private field. Idling it
					// runs every queued onHandleIntent before the pass goes on.
					Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					busy |= !shadowOf(looper).isIdle();
					shadowOf(looper).idle();
				}
			}
			// Pending or running tasks make the pass busy. The short sleep lets them progress
			// instead of spinning.
			if (tasks.getActiveCount() + tasks.getQueue().size() > 0) {
				busy = true;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends settling at once, even with work left over.
					return;
				}
			}
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// Three quiet passes in a row are required because idling one queue can post work to
			// another. For example, a task's result posted to the main looper may start a service
			// that only the next pass delivers.
			quiet = busy ? 0 : quiet + 1;
		}
	}
}
