/*
 * Drives the Audio598302 screen from end to end with real AudioService and AudioCacheService
 * instances. The services are created on demand and bound through the shadow application, await()
 * hands them any started-service intents, and the main looper is stepped until the expected state
 * is reached. Tests open the screen and wait for its seven rows. They then tap rows, or open the
 * track-info dialog through a row's context menu and read its texts. tearDown destroys every
 * screen and service created.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio598302Test {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one controller per service class, so that bindings and starts all reach the same
	 * instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Goes up with each start handed over, so every onStartCommand call gets a new id.
	 */
	private int startId;
	/**
	 * Every screen opened, kept so tearDown can close it.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * The screen most recently opened by open().
	 */
	private Audio598302 screen;

	/** A row's long-press menu, as its listener fills it. */
	static final class RowMenu extends RoboMenu implements ContextMenu {
		RowMenu(Context context) { super(context); }
		/**
		 * Header calls are accepted and ignored, since only the items matter to the tests.
		 */
		public ContextMenu setHeaderTitle(int titleRes) { return this; }
		public ContextMenu setHeaderTitle(CharSequence title) { return this; }
		public ContextMenu setHeaderIcon(int iconRes) { return this; }
		public ContextMenu setHeaderIcon(Drawable icon) { return this; }
		public ContextMenu setHeaderView(View view) { return this; }
		public void clearHeader() {}
	}

	@Before
	public void setUp() {
		MediaServer.ensureStarted();
		// Every source the shadow player opens reports a length of 600000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Asset descriptors are keyed by their offset, so metadata added for one asset's
		// descriptor matches only that asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The screens and the player bind the real services, as the system would hand them over.
		bindable(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
				new Intent(app, AudioCacheService.class));
		bindable(AudioService.class, new Intent("com.mivorio.dev455392.app1038549.audio.action.START", null, app, AudioService.class));
		// The player's own binding of the cache is no start.
		while (shadowOf(app).getNextStartedService() != null);
	}

	private void bindable(Class<? extends Service> type, Intent... intents) {
		for (Intent intent : intents) {
			// onBind runs once per intent on the shared instance. The binder it returns is what
			// the shadow hands to a later bindService call with an equal intent.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
		}
	}

	@After
	public void tearDown() {
		// A screen left open would still answer the managers' broadcasts of the next test.
		for (ActivityController<?> opened : screens) {
			// Each screen is paused, stopped and destroyed in the order the system would use.
			opened.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	private <T extends Service> T service(Class<T> type) {
		if (!services.containsKey(type)) {
			// create() runs only once per class, and later calls reuse that controller.
			services.put(type, Robolectric.buildService(type).create());
		}
		return type.cast(services.get(type).get());
	}

	/** Hands the started services their intents and runs the main thread until the condition holds. */
	private void await(BooleanSupplier condition) throws Exception {
		// Fails after 20 s of wall time. Each pass delivers all pending starts before stepping the
		// looper, so a start made in response is picked up on the next pass.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// The service is chosen from the class named in the intent's component, and the
				// ids run 1, 2, 3 and so on across the test.
				service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			// The sleep lets real time pass between passes for work that does not run on the main
			// looper.
			Thread.sleep(5);
		}
	}

	private void open(Intent intent) throws Exception {
		// A null intent opens the screen as the default case that most tests use.
		ActivityController<Audio598302> controller = Robolectric.buildActivity(Audio598302.class, intent).setup();
		screens.add(controller);
		screen = controller.get();
		// Its feed expands into three episodes after its four plain tracks.
		await(() -> list().getAdapter().getItemCount() == 7);
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// The 100 ms step lets the list lay out before its holder is looked up. A position that is
		// not laid out has no holder, and the test fails there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void trackInfo(int position) {
		// Fills the menu through the row's own context-menu listener and selects the track-info
		// item, which the screen must report as handled.
		RowMenu menu = new RowMenu(screen);
		View row = row(position);
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
		assertTrue(screen.onContextItemSelected(menu.findMenuItem(screen.getString(R.string.audio_context_menu_track_info))));
	}

	private String infoText(int id) throws Exception {
		// Waits until the latest dialog is showing and has that view, then reads the text from
		// inside its scrollview.
		await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), id);
	}

	@Test
	public void openedFromTheLauncherNavigationShowsItsExpandedList() throws Exception {
		ActivityController<Audio598314> home = Robolectric.buildActivity(Audio598314.class).setup();
		screens.add(home);
		Audio598314 launcher = home.get();
		RecyclerView navigation = (RecyclerView) launcher.findViewById(R.id.navigation_list);
		// Position 3 of the launcher's navigation list starts this screen, and the intent it
		// starts is then opened.
		navigation.findViewHolderForAdapterPosition(3).itemView.performClick();
		open(shadowOf(launcher).getNextStartedActivity());
		assertEquals("Morning Mix", text(screen.getWindow().getDecorView(), R.id.toolbar_title));
		assertEquals("Track 1", text(row(0), R.id.row_title));
		// The expanded list is saved in the app's files directory under this name.
		assertTrue(app.getFileStreamPath("Audio598302_playlist.json").exists());
	}

	@Test
	public void tappedTrackPlays() throws Exception {
		open(null);
		AudioService audio = service(AudioService.class);
		// Row 1 is the second track.
		row(1).performClick();
		await(audio::isPlaying);
		assertEquals("Track 2", audio.getCurrentItem().title);
		// The row that is playing is marked activated.
		assertTrue(row(1).isActivated());
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
		open(null);
		// Row 3 is a stream, so its dialog shows the server status line.
		trackInfo(3);
		String status = infoText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		ShadowDialog.getLatestDialog().dismiss();

		AssetFileDescriptor afd = app.getAssets().openFd("audio/track1.wav");
		// The metadata is keyed by the same descriptor, offset and length as the screen's source
		// for track1, so only that track gets this artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		trackInfo(0);
		assertEquals("Asset Artist", infoText(R.id.artist_text));
		assertEquals("Track 1", infoText(R.id.title_text));
		// A track that is not a stream hides the status line.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aStreamWithoutStatusPageGivesTheFailureToastThenItsTitleOnly() throws Exception {
		open(null);
		// A station whose server has no status page.
		((PlaylistAdapter) list().getAdapter()).getItem(3).uri = "http://localhost:1/stream";
		trackInfo(3);
		// The first request fails and gives only the failure toast.
		await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));

		// Asked again, the dialog shows just the item's own title and hides the status line.
		trackInfo(3);
		assertEquals("Live Stream", infoText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}
}
