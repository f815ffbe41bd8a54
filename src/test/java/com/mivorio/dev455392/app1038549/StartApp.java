/*
 * Runs the whole app under Robolectric with native graphics and writes a PNG of each screen. start
 * brings up the local media server, wires the services by hand through bindServices, launches the
 * launcher activity, then alternates runServices, which feeds started intents to service instances
 * and advances the main looper, with screenshot. The running map holds one instance per service
 * class, so binds and later starts reach the same object.
 */
package com.mivorio.dev455392.app1038549;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as the phone starts it, on its launcher screen, opens
 * each list screen from its navigation, and writes a screenshot of each to target/screens. Its name does not end in Test, so `mvn test` runs
 * it only when asked (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MediaServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		bindServices(app);

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first launcher activity the manifest declares; get(0) throws if there is none.
		ActivityInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
		intent.setClassName(app, launcher.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), intent).setup().get();
		// The services connect and the list lays out their changes in the next frames.
		runServices(app, 1000);
		screenshot(activity);

		// Each other list screen, opened from the launcher's navigation drawer.
		RecyclerView navigation = (RecyclerView) activity.findViewById(R.id.navigation_list);
		// findViewHolderForAdapterPosition gives null for rows that are not laid out, so every
		// drawer row must fit on screen or the click throws.
		for (int i = 1; i < navigation.getAdapter().getItemCount(); i++) {
			navigation.findViewHolderForAdapterPosition(i).itemView.performClick();
			// Robolectric only records the start, so the next screen is built from that intent by
			// hand.
			Intent next = shadowOf(activity).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Feeds are expanded from the media stand-in by the playlist managers.
			runServices(app, 5000);
			screenshot(screen);
		}
	}

	/**
	 * Creates the services that the screens bind to and hands their binders to those binds, as
	 * the system would: the cache service first, since the player binds to it. Returns the
	 * player and the cache service.
	 */
	static Object[] bindServices(Application app) {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		running.put(AudioCacheService.class, cache);
		bind(app, cache, new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.START", null, app, AudioCacheService.class));
		// The bare intent is registered too, because the player binds the cache with an intent
		// that has no action.
		bind(app, cache, new Intent(app, AudioCacheService.class));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		running.put(AudioService.class, player);
		bind(app, player, new Intent("com.mivorio.dev455392.app1038549.audio.action.START", null, app, AudioService.class));
		return new Object[] {player, cache};
	}

	/**
	 * Filled by bindServices and runServices; static and never cleared, so it outlives one start
	 * call.
	 */
	private static final Map<Class<?>, Service> running = new HashMap<>();

	/**
	 * Hands the services that the app started their intents, as the system would, creating each
	 * service once, and runs the main thread for the given time.
	 */
	static void runServices(Application app, long millis) throws Exception {
		// Start ids count from 1 across all services and restart with each call.
		int startId = 0;
		// Each round drains the recorded starts, advances the main looper's clock by 10 ms and
		// sleeps 10 ms of real time so background threads progress; 1000 ms gives at most about
		// 100 rounds.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				// Binds are listed too: the player binds the cache service with a bare intent.
				if (started.getAction() == null && type == AudioCacheService.class) {
					continue;
				}
				if (!running.containsKey(type)) {
					// A service that only the app starts is created on its first start and reused
					// afterwards.
					running.put(type, Robolectric.buildService(type).create().get());
				}
				running.get(type).onStartCommand(started, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	private static void bind(Application app, android.app.Service service, Intent intent) {
		// onBind runs once, here, and that one binder answers every later bind with this intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	static void screenshot(Activity activity) throws Exception {
		View window = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Named by class, so two screens of the same class overwrite one file.
		File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
