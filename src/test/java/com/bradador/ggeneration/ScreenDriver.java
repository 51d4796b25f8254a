/*
 * Plays the system's role that Robolectric leaves to the test. One AudioService and one
 * AudioCacheService answer bind requests, started-service intents recorded by the shadow
 * application are handed to their services, and paused AsyncTask work is queued until run(). run()
 * loops until the downloader's executor, the main looper, the task queue and the started-service
 * queue are all empty, while handed() reports which IntentService actions went by. Make one per
 * test, since the constructor resets LocalBroadcastManager's singleton and installs its own task
 * executor.
 */
package com.bradador.ggeneration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for a screen test: the screens' bound services answer bindService, each
 * started service's recorded intent goes to its service, and tasks, downloads and the main looper
 * run until nothing is left to do. Any screen test uses it as it is.
 */
final class ScreenDriver {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	/** The started services that stay, by class name; an IntentService is made anew for each intent. */
	private final Map<String, Service> services = new HashMap<>();
	private final List<Runnable> tasks = new ArrayList<>();
	/** The actions handed to IntentServices since the last call of handed(). */
	private final List<String> actions = new ArrayList<>();

	ScreenDriver() throws Exception {
		// The support library's LocalBroadcastManager would outlive the test with its screens' receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// A task's background work waits for run(), as it would wait for its thread.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Robolectric answers every bindService with one binder unless the intent is named: the
		// player's binds carry actions, the cache's bind names only the class.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
				cache.onBind(cacheIntent));
		// Registered so that started intents for these two classes reach the same instances that
		// answer binds, not fresh ones.
		services.put(AudioService.class.getName(), audio);
		services.put(AudioCacheService.class.getName(), cache);
	}

	/** Runs the main looper, the started services, the tasks and the downloads until all is quiet. */
	void run() throws Exception {
		while (true) {
			// FileDownloader only appears once an intent has started it. Waiting up to 10 seconds
			// for an empty job submitted behind its queued downloads lets them finish first; a
			// timeout throws TimeoutException out of run().
			FileDownloader downloader = (FileDownloader)services.get(FileDownloader.class.getName());
			if (downloader != null) {
				downloader.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// One task per pass, then back to the top, so each task's downloads and posted work
			// are drained before the next task runs.
			if (!tasks.isEmpty()) {
				tasks.remove(0).run();
				continue;
			}
			// Started services come last; the loop ends only on a pass that finds no task and no
			// started intent.
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			String name = intent.getComponent().getClassName();
			Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type)) {
				// its worker thread's job, done here and now
				if (intent.getAction() != null) {
					actions.add(intent.getAction());
				}
				// A new instance per intent, destroyed afterwards, as an IntentService stops once
				// its queue is empty. onHandleIntent is protected, hence the reflection.
				Service service = Robolectric.buildService(type, intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} else {
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(type, intent).create().get());
				}
				// Later intents for the same class reach the stored instance, so its state carries
				// over between them.
				services.get(name).onStartCommand(intent, 0, 1);
			}
		}
	}

	/**
	 * The actions handed to IntentServices (the playlist managers) since the last call, those that
	 * start with prefix and without it; then forgets them all.
	 */
	List<String> handed(String prefix) {
		// For example, prefix P and actions P+"LOAD", "OTHER", P+"EXPAND" give LOAD, EXPAND. OTHER
		// is dropped from the result but cleared all the same.
		List<String> list = new ArrayList<>();
		for (String action : actions) {
			if (action.startsWith(prefix)) {
				list.add(action.substring(prefix.length()));
			}
		}
		actions.clear();
		return list;
	}

	List<String> handed() {
		return handed("");
	}

	/** Calls the static method of one of these names (the playlist managers name them differently). */
	static Object callStatic(Class<?> type, String names, Object... args) throws Exception {
		// The first static method found with a listed name and the same parameter count wins.
		// Argument types are not compared, so a mismatch fails in invoke with
		// IllegalArgumentException.
		for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
			if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length
					&& java.util.Arrays.asList(names.split(" ")).contains(m.getName())) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(names);
	}
}
