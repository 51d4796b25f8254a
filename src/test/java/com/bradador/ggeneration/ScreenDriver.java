package com.bradador.ggeneration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	/** The started services that stay, by class name; an IntentService is made anew for each intent. */
	private final Map<String, Service> services = new HashMap<>();
	/** The actions handed to services since the last call of handed(). */
	private final List<String> actions = new ArrayList<>();

	ScreenDriver() {
		// A task's background work runs inside execute(); its answer waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Robolectric answers every bindService with one binder unless the intent is named: the
		// player's binds carry actions, the cache's bind names only the class.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
				cache.onBind(cacheIntent));
		services.put(AudioService.class.getName(), audio);
		services.put(AudioCacheService.class.getName(), cache);
	}

	/** Runs the main looper, the started services and the downloads until all is quiet. */
	void run() throws Exception {
		while (true) {
			FileDownloader downloader = (FileDownloader)services.get(FileDownloader.class.getName());
			if (downloader != null) {
				downloader.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			actions.add(intent.getAction());
			String name = intent.getComponent().getClassName();
			Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type)) {
				// its worker thread's job, done here and now
				Service service = Robolectric.buildService(type, intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} else {
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(type, intent).create().get());
				}
				services.get(name).onStartCommand(intent, 0, 1);
			}
		}
	}

	/** The actions of the intents handed to services since the last call, then forgets them. */
	List<String> handed() {
		List<String> list = new ArrayList<>(actions);
		actions.clear();
		return list;
	}
}
