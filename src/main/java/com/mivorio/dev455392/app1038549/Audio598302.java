/*
 * Ties three asynchronous sources to one screen: local broadcasts from the playlist manager and
 * AudioService, a bound AudioService, and the track-info lookup tasks. A context-menu choice sets
 * trackInfoItem, and showDialog(3) reaches onPrepareDialog, which starts a lookup. Its callback
 * fills the info fields and shows dialog 2. The info fields survive recreation through the saved
 * bundle while infoAvailable is set. The receiver lives from onCreate to onDestroy, the service
 * binding from onStart to onStop.
 */
package com.mivorio.dev455392.app1038549;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Morning Mix screen: its tracks (a feed among them, so its playlist manager loads the saved
 * list, or expands and saves it), a tapped track played by AudioService, and Track info from a
 * row's menu. Track info shows the progress dialog 3 while Audio598302TrackListener (a live
 * stream's status) or Audio598302DialogCallback (a file's tags) waits, then the info dialog 2;
 * Audio598302Task shows only title and description when there is nothing to look up, and
 * Audio598302ErrorTask tells of a lookup that failed.
 */
public class Audio598302 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * A private file among the app's files, used both to load the saved list and as the target
	 * when the expanded list is saved.
	 */
	private static final String PLAYLIST_FILE = "Audio598302_playlist.json";
	/**
	 * The name given to the empty playlist shell before it is expanded.
	 */
	private static final String PLAYLIST_ID = "Audio598302/playlist_1";
	/**
	 * Package-visible ids for the activity's managed dialogs, built in onCreateDialog and prepared
	 * in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The context-menu group id; each item's id carries the row position, which
	 * onContextItemSelected reads back.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 1;

	/**
	 * infoTitle through infoDescription are the six strings the info dialog shows, saved and
	 * restored in that order as the TrackInfo array.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	/** The stream's status, for a live stream. */
	String infoComment;
	String infoDescription;
	/** Set while the info dialog shows the fields. */
	boolean infoAvailable;
	/** The url of a stream whose status page could not be read; it is not asked again. */
	volatile String lastBadHtml;

	/**
	 * Created while the activity is built on the main thread, so posted tasks run on the main
	 * thread after the current call returns.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private PlaylistAdapter adapter;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Records whether bindService succeeded, so that onStop unbinds only a binding that exists.
	 */
	private boolean serviceBound;
	private AudioItem trackInfoItem;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the screen can
	 * cancel it.
	 */
	private CancellableTask trackInfoTask;
	/**
	 * The inflated info layout; it is null until dialog 2 is first created, and updateTrackInfo
	 * does nothing before then.
	 */
	private View trackInfoView;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only a WeakBinder is accepted; any other binder leaves audioService as it was.
			if(binder instanceof WeakBinder) {
				audioService = (AudioService) ((WeakBinder) binder).reference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With no saved list the manager asks for expansion, and this screen starts it.
			if(Audio598302_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if(AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
				// Redraws every row when the service changes track.
				adapter.notifyDataSetChanged();
			} else {
				// Loaded or expanded: the manager holds the list.
				playlist = Audio598302_PlaylistManager.getCurrentPlaylist();
				// Marks this screen, by class name, as the owner of the playlist.
				playlist.ownerClassName = getClass().getName();
				adapter.setPlaylist(playlist);
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio598302_activity_title);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The bundle holds TrackInfo only if infoAvailable was set at save time. The fields then
		// come back and the flag is set again, so a later save keeps them.
		String[] info = savedInstanceState != null ? savedInstanceState.getStringArray("TrackInfo") : null;
		if(info != null) {
			infoTitle = info[0];
			infoArtist = info[1];
			infoAlbum = info[2];
			infoYear = info[3];
			infoComment = info[4];
			infoDescription = info[5];
			infoAvailable = true;
		}

		adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio598302);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(Audio598302_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
		filter.addAction(Audio598302_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio598302_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		// A broadcast that carries categories matches only if the filter lists each of them; this
		// admits broadcasts tagged CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver is registered before the load request below, so the reply cannot arrive
		// before it is listening.
		broadcastManager.registerReceiver(receiver, filter);

		// A saved list comes back as PLAYLIST_LOADED; without one, PLAYLIST_NOT_LOADED expands it.
		startService(Audio598302_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds with the START action; BIND_AUTO_CREATE creates the service if it is not running.
		Intent intent = new Intent("com.mivorio.dev455392.app1038549.audio.action.START", null, this, AudioService.class);
		serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		// Cleared even if onServiceDisconnected never ran, so no tap reaches the service once the
		// screen has unbound.
		audioService = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(receiver);
		// The task is cancelled, possibly interrupting its worker, before its reference and the
		// pending item are dropped.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		cancelTrackInfoRequest();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only info the user is viewing is saved; dismissing dialog 2 clears the flag.
		if(infoAvailable) {
			outState.putStringArray("TrackInfo", new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription });
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Delegates to MivorioActivity's shared menu builder with the flag false.
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/** The manager expands the four track arrays into the list, then saves it. */
	private void expandPlaylist() {
		// An empty playlist with the name PLAYLIST_ID becomes the manager's current playlist
		// before the expand request starts.
		Playlist.Builder shell = new Playlist.Builder(this);
		shell.name = PLAYLIST_ID;
		Audio598302_PlaylistManager.setCurrentPlaylist(shell.build());

		Intent intent = new Intent(Audio598302_PlaylistManager.ACTION_EXPAND, null, this, Audio598302_PlaylistManager.class);
		intent.putExtra(Audio598302_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio598302_track_files);
		intent.putExtra(Audio598302_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio598302_track_titles);
		intent.putExtra(Audio598302_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio598302_track_descriptions);
		intent.putExtra(Audio598302_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio598302_track_types);
		intent.putExtra(Audio598302_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// After expanding, the manager saves the list to PLAYLIST_FILE, so the next load request
		// finds a saved list.
		intent.putExtra(Audio598302_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// Taps before the service is bound or the list has arrived, and taps on a stale position,
		// are ignored.
		if(audioService != null && playlist != null && playlist.isValidIndex(position)) {
			// The service gets the list object first; the play intent then picks the track by its
			// index within that list.
			audioService.setPlaylist(playlist);
			Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
			startService(intent);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = adapter.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			// The position is stored as the menu item's id, so onContextItemSelected can find the
			// row again.
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// item can be null for an id that names no row; both the group check and the null check
		// must pass.
		AudioItem item = adapter.getItem(menuItem.getItemId());
		if(menuItem.getGroupId() == CONTEXT_MENU_TRACK_INFO && item != null) {
			// Read by onPrepareDialog, which starts the lookup.
			trackInfoItem = item;
			showDialog(DIALOG_GETTING_TRACK_INFO);
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == DIALOG_TRACK_INFO) {
			// Inflated with no parent because the AlertDialog supplies the container.
			trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
			// Filled at once so the dialog opens with the current fields.
			updateTrackInfo();
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing the flag keeps a later save from bringing back info that was
					// dismissed.
					infoAvailable = false;
				}
			});
			return dialog;
		}
		if(id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Back or a touch outside cancels: the task stops, the pending item is
					// forgotten, and the dialog is removed so that a fresh one is built next time.
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					cancelTrackInfoRequest();
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Starts the lookup of trackInfoItem each time the progress dialog is shown. A stream whose
	 * status page could not be read shows only its title and description. The dialog comes back
	 * without its item after the screen was recreated: that lookup is lost.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id != DIALOG_GETTING_TRACK_INFO) {
			return;
		}
		// Chooses the lookup in order: a missing item is reported as an error, a live stream asks
		// its status page, an asset has its tags read from the packed file, and any other uri goes
		// to LocalMetadataTask by path.
		AudioItem item = trackInfoItem;
		if(item == null) {
			// Posted rather than run directly, so it runs after onPrepareDialog has returned.
			handler.post(new Audio598302ErrorTask(this));
		} else if(item.type.isLiveStream()) {
			if(item.uri.equals(lastBadHtml)) {
				handler.post(new Audio598302Task(this, item));
			} else {
				ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio598302TrackListener(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		} else if(item.isAsset()) {
			try {
				// The descriptor is handed to the task, which closes it; if opening fails, no task
				// exists and only the plain info is shown.
				AssetFileDescriptor afd = getAssets().openFd(item.uri);
				AssetMetadataTask task = new AssetMetadataTask(new Audio598302DialogCallback(this, item));
				trackInfoTask = task;
				task.execute(afd);
			} catch(IOException e) {
				handler.post(new Audio598302Task(this, item));
			}
		} else {
			LocalMetadataTask task = new LocalMetadataTask(new Audio598302DialogCallback(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/** A live stream's status has arrived, or ShoutcastInfo.empty() when it could not be read. */
	void handleStreamInfo(AudioItem item, ShoutcastInfo info) {
		// The request is forgotten before branching, so both outcomes end the pending lookup.
		cancelTrackInfoRequest();
		// Compared by reference: only the shared empty instance means failure.
		if(info == ShoutcastInfo.empty()) {
			handler.post(new Audio598302ErrorTask(this));
			return;
		}
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		String song = info.getSongTitle();
		// For example, title "News" and song "Song A" give "News", a blank line, then "Song A"; an
		// empty song leaves just "News".
		infoTitle = song.length() > 0 ? item.title + "\n\n" + song : item.title;
		// A stream has no tags, so these stay empty and their headings are hidden.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		// Any nonzero serverStatus reads as online; each following line fills its resource's
		// format arguments, the first with current and unique listeners.
		infoComment = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ "\n" + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ "\n" + getString(R.string.metadata_bitrate, info.bitrate);
		infoDescription = item.description;
		// The views are filled before infoAvailable is set; dialog 2 is then shown, and is created
		// on its first use.
		updateTrackInfo();
		infoAvailable = true;
		refreshTrackInfoViews();
		showDialog(DIALOG_TRACK_INFO);
	}

	/** Forgets the running lookup and its track. */
	void cancelTrackInfoRequest() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** Puts the info fields into the info dialog's views; an empty detail hides its heading. */
	void updateTrackInfo() {
		if(trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(infoTitle) ? getString(R.string.track_has_no_title) : infoTitle);
		showDetail(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
		showDetail(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
		showDetail(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
		showDetail(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
		showDetail(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
	}

	private void showDetail(int headingId, int lineId, int textId, String text) {
		// The heading, line and text are hidden together, so an empty detail leaves no gap.
		int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** New info opens at the top. */
	void refreshTrackInfoViews() {
		if(trackInfoView != null) {
			// A managed dialog is reused, so its view could keep the scroll position from the last
			// track.
			trackInfoView.scrollTo(0, 0);
		}
	}
}
