/*
 * Shows one podcast's episode list, plays it through a bound AudioService, and manages downloads,
 * ringtone requests, sharing and track-info lookups for its tracks. The playlist is either built
 * directly from resource arrays in onCreate or, when the resources mark it expandable, loaded or
 * expanded by Podcast_1597234990_8db0725d5d_PlaylistManager, whose results come back as local
 * broadcasts and through its static shared-playlist slot. onStart binds the player and cache
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them, so
 * the service fields are null-checked throughout. The playlist field is the state everything
 * shares: it is handed to the service, the adapter and the manager, and is replaced when the
 * service already holds the same playlist or when a load or expansion finishes. CacheSyncTask
 * reconciles cache records with files on disk and with the service's playback state after each
 * binding and each cache load.
 */
package com.mivorio.dev455392.app1038549;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives the player-panel button clicks and the PlaylistAdapter row clicks and context-menu
 * requests; updateAdapter creates the adapter with this activity as both listeners.
 */
public class Podcast_1597234990_8db0725d5d extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and the "material" string.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate, before onStart registers the receivers through it, and used again in
     * onStop to unregister them.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The one playlist this screen shows and controls. It stays null until onCreate builds it or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it, and onServiceConnected may swap
     * it for the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * These views are looked up lazily or in onStart; onStop nulls titleView and seekBar and
     * playTrack nulls titleView, so they are found again in the current layout before use.
     */
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Each of these three flags gates one of the menu groups 1 to 3 in onContextItemSelected;
     * while a flag is false, selecting that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls both whether the Share entry (group 4) is added to a track's context menu and
     * whether selecting it does anything.
     */
    private boolean shareEnabled = true;

    /**
     * Static, so the setting is shared by every instance; it gates only the download and
     * download-and-play entries, not cancel or stream.
     */
    static private boolean downloadOptionsEnabled = true;

    /**
     * When true, onCreateOptionsMenu forces the toolbar Share action to always show with its icon;
     * when false it removes the action.
     */
    private boolean showShareAction = true;
    /**
     * Set only while the menu keeps the refresh action and null otherwise;
     * start/stopRefreshAnimation then only change progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is known. It is saved under "StartProgressWhenActionReady", so the
     * request survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; it is set true for expandable
     * playlists and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources say the playlist can be expanded. It picks between the
     * load/expand path and the build-from-resources path, and decides whether onRestart and onStop
     * talk to the PlaylistManager.
     */
    private boolean playlistExpandable;

    /**
     * Obtained from the WeakBinder in playerConnection and kept until onDestroy nulls it, even
     * after the service disconnects; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * The track whose info dialog is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, cleared by showTrackInfo, by cancelling the progress dialog and in
     * onDestroy, and saved as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * URL of the last stream whose info lookup reported an error; isNewBadHtml uses it to skip a
     * repeat lookup. It is volatile, so a write made on one thread is visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * The track-info dialog's contents: showTrackInfo fills them, onPrepareDialog reads them, and
     * they are written to and read back from the saved state so the dialog shows the same values
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private AudioCacheService audioCacheService;
    private CacheConnectionHolder cacheHolder;

    /**
     * The running track-info lookup, if any; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    CancellableTask pendingTask;

    /**
     * A "binding" flag turns true when bindService is called and a "bound" flag when the
     * connection arrives. onStop unbinds whenever binding is true, because a bind request needs
     * unbindService even before it connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * At most one sync runs: each place that starts a new one cancels the previous first, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Auto-play requests: autoPlayTrack comes from the "AutoPlayTrack" intent extra and
     * autoPlayFirst means play index 0. Whichever of onServiceConnected or updateAdapter acts
     * first consumes them, so playback starts once; -1 means no track.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Last text shown in the track title view, kept so onSaveInstanceState can store it and
     * onCreate can show it again.
     */
    private String statusText;

    /**
     * Content view of dialog 2, inflated by onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up the text fields and the scroll view inside it.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills the
     * dialog only while it is true, and onCreate uses it to load the playlist file with a zero
     * maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Last colour delivered by onToolbarSwatchReady other than -1.
     */
    private int toolbarColor;

    private int titleTextColor = 0xDFFFFFFF;
    private int subtitleTextColor = 0xDFFFFFFF;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The pending sound request while permission dialogs or the settings screen are open: the
     * request code (1 ringtone, 2 notification, 3 alarm) and the track index. Both return to -1
     * when the request finishes, is declined or is cancelled.
     */
    private int permissionRequest = -1;
    private int permissionItemId = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds share text for one track. With a title it is the title, then an optional
     * parenthesised album, artist and formatted date, then a space and the URI; without a title it
     * is the URI alone. Example: title "Ep 1" with artist "Ann" and no album or year gives "Ep 1
     * (Ann) " followed by the URI. The result is always wrapped in the listening_to string, even
     * for a null item.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty; otherwise the bare title is used.
                if (haveAlbum || haveArtist || haveYear) {
                    String str = title + " (";

                    // With an album, the artist and date follow after commas; with no album the
                    // artist leads; with neither, the date stands alone. No parenthesis starts
                    // with a comma.
                    if (haveAlbum) {
                        str += album;

                        if (haveArtist) {
                            str += ", " + artist;
                        }

                        if (haveYear) {
                            // DateParser may not understand the stored date; a null result drops
                            // only the date part.
                            Date date = DateParser.parse(year);
                            if (date != null)
                                str += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (haveArtist) {
                            str += artist;

                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                if (date != null)
                                    str += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                if (date != null)
                                    str += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }

                    str += ")";

                    title = str;
                }

                // The title is non-empty at this point, so a single space always separates it from
                // the URI.
                if (title.length() > 0)
                    title += " ";

                title += item.uri;

                listeningText = title;
            } else {
                // A track with neither title nor URI leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    listeningText = uri;
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    int activityIndex = -1;

    /**
     * Carries a sound request through the storage permission. If WRITE_EXTERNAL_STORAGE is
     * missing, it shows a rationale dialog or a direct system prompt and returns at once; the
     * answer then arrives in onRequestPermissionsResult under the same request code. With the
     * permission already granted, the code is mapped to a RingtoneManager type, setAsSound runs,
     * and the pending fields are cleared.
     */
    private void saveWithStoragePermission(int permissionRequest, int permissionItemId) {
        // Stored in fields so the asynchronous permission callbacks, which only receive the
        // request code, can find the track index again.
        this.permissionRequest = permissionRequest;
        this.permissionItemId = permissionItemId;

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says one should be shown, such
            // as after an earlier denial; otherwise the system prompt appears straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed here is the sound type code, which is
                                // how onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Podcast_1597234990_8db0725d5d.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast_1597234990_8db0725d5d.this.permissionRequest);
                                break;

                            // Any button other than OK drops the pending request, and so does
                            // cancelling the dialog.
                            default:
                                Podcast_1597234990_8db0725d5d.this.permissionRequest = -1;
                                Podcast_1597234990_8db0725d5d.this.permissionItemId = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast_1597234990_8db0725d5d.this.permissionRequest = -1;
                                Podcast_1597234990_8db0725d5d.this.permissionItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast_1597234990_8db0725d5d.this.permissionRequest = -1;
                        Podcast_1597234990_8db0725d5d.this.permissionItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }

            return;
        }

        // Request codes outside 1 to 3 do nothing here except clear the pending fields below.
        switch (permissionRequest) {
            case 1:
                setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after use, so a later onActivityResult cannot repeat the request.
        this.permissionRequest = -1;
        this.permissionItemId = -1;
    }

    /**
     * Validates the request in order: external storage mounted, playlist present, index valid, not
     * a live stream, and telephony for ringtones. At the first failure it shows a toast and
     * returns. Only then does it start SetRingtoneService with the item, the playlist folder and
     * the sound type; the outcome arrives as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index yields null instead of calling getItem, so a stale menu id ends in
        // the error toast.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone is useless on devices without telephony
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only the alarm, ringtone and
     * notification types are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A null TelephonyManager counts as having telephony, so a ringtone is refused only when the
     * device reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only media does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the PlaylistManager service to load this screen's JSON playlist file and passes the
     * maximum age along. The outcome arrives as PLAYLIST_LOADED, where the shared playlist is
     * taken over, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.action.LOAD", null, this, Podcast_1597234990_8db0725d5d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", "Podcast_1597234990_8db0725d5d_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Runs once the AudioService is bound. If the service already holds a non-empty playlist that
     * is the same as this one, this screen adopts the service's instance, so both share its
     * current index and state. If the service holds none or an empty one, it receives this
     * screen's playlist; a different non-empty playlist is left alone. Then the cache sync
     * restarts, any pending auto-play starts, and the controls and menu refresh.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds only a weak reference, so get() can return null; the checks below
            // cover that.
            audioService = (AudioService) ((WeakBinder) service).reference.get();

            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if (samePlaylist) {
                        // From here on, the activity and the service share one Playlist object,
                        // which setShuffleMode relies on to avoid shuffling it twice.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service's playlist is null or empty, so this screen's
                    // playlist becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cancelling first keeps a single sync running; the new task reads the fields as
                // they are now.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();

                // A specific track from the intent wins over autoPlayFirst; both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            // Runs even without a playlist, so the play and pause buttons reflect whatever the
            // service reports.
            updateControls();
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs once the AudioCacheService is bound: selects the cache files, re-activates the player
     * when it holds this playlist, hands the cache to the adapter and restarts the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();

            cacheBound = true;

            // audio_cache.dat is selected first and Podcast_1597234990_8db0725d5d_cache.dat is
            // merged into it. onStart repeats the same pair when the service is already bound, and
            // a LOADED broadcast for either name restarts the sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1597234990_8db0725d5d_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter receives the service here and loses it again on disconnect and in
            // onStop.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the adapter's reference and the flags are cleared here; audioCacheService
            // itself is nulled in onStop.
            cacheBound = false;
            cacheHolder = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Updates the seek bar and elapsed time from the service, then reposts itself every 1000 ms
     * while the service plays. A position of -1 sets progress to -1 and shows "0:00". The loop
     * ends once playback stops or onStop nulls seekBar, and updateControls starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows pause while the service plays this playlist, play otherwise, and keeps the seek bar
     * following the playing track.
     */
    private void updateControls() {
        // The && stops before isPlaying when isPlayingThisPlaylist is false, so audioService is
        // non-null whenever isPlaying is called.
        boolean playing = isPlayingThisPlaylist() && audioService.isPlaying();
        View play = findViewById(R.id.play);
        View pause = findViewById(R.id.pause);
        if (play != null && pause != null) {
            play.setVisibility(playing ? View.GONE : View.VISIBLE);
            pause.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
        // The maximum is refreshed from the service's duration, and any queued updater run is
        // removed before posting, so only one update loop runs.
        if (seekBar != null && playing) {
            seekBar.setMax(audioService.getDuration());
            seekBar.removeCallbacks(seekBarUpdater);
            seekBar.post(seekBarUpdater);
        }
    }

    /**
     * Looks the view up on first use, since it lives in the player panel inflated in onCreate.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets up the toolbar, player panel and list, restores saved state, reads the auto-play extra,
     * then chooses how to get the playlist. If the PlaylistManager is already loading or
     * expanding, no new request is made and its broadcast will deliver the list. An expandable
     * playlist is loaded from its JSON file; any other is built here from resource arrays and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1597234990_8db0725d5d_activity_title);

        // The player panel goes into its stub, and its buttons come to onClick.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.inflate();
        }
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null)
                button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance.
        if (activityIndex == -1) {
            activityIndex = NavigationHelper.getActivityIndex(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was running when the state was saved;
            // gettingTrackInfo then makes the playlist load below use a zero maximum age.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            // These flags are restored here and are not recomputed below when the manager is busy,
            // which keeps the refresh action and any pending animation from before recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The default -1 means no track is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every create, so only the intent's track index can trigger auto-play from
        // this screen.
        autoPlayFirst = false;

        // A request already in flight will broadcast its result to the receiver registered in
        // onStart, so none is started here.
        if (Podcast_1597234990_8db0725d5d_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only on a fresh start; after recreation both flags come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1597234990_8db0725d5d_track_types,
                        R.array.Podcast_1597234990_8db0725d5d_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshAnimation only sets progressPending, and
            // onCreateOptionsMenu shows the animation later.
            if (Podcast_1597234990_8db0725d5d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1597234990_8db0725d5d_track_types,
                    R.array.Podcast_1597234990_8db0725d5d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age of the saved playlist file. It is 0 while a track-info dialog is
                // showing or being fetched.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // Example: on a normal start, with no info dialog shown or pending, maxAge is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, and that value is what loadPlaylist
                // passes to the manager.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four track resource
                // arrays. On a fresh instance both playlist and audioService are still null here,
                // so getShuffleMode returns SEQUENTIAL.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Podcast_1597234990_8db0725d5d/podcast_playlist_4";
                Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Podcast_1597234990_8db0725d5d_track_files,
                        R.array.Podcast_1597234990_8db0725d5d_track_titles,
                        R.array.Podcast_1597234990_8db0725d5d_track_descriptions,
                        R.array.Podcast_1597234990_8db0725d5d_track_types);
                tracksBuilder.creationMode = Playlist.CreationMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The episode activity class is recorded as the playlist's owner; onItemClick
                // opens the same class.
                tracksBuilder.ownerClassName = "com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d_Episode";
                this.playlist = tracksBuilder.build();

                // Creates the adapter now, since no broadcast will deliver this playlist.
                updateAdapter();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads the banner into the same layout again.
        AdHelper.loadBannerAd(this, layout);

        // Keeps the display rotation at creation in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE in the "SoundBoardActivity" preferences file, and shows the text as a toast when
     * it is non-empty. Null or empty text, as from the options menu, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app1038549.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk when this returns.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's. Switching to SHUFFLE reorders
     * the tracks; the current one stays current.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // When the service shares the same object, as after onServiceConnected adopts it, the
        // identity check stops that object being shuffled a second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                servicePlaylist.shuffle();
        }

        // The rows refresh because shuffling changes their order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Unlike setRepeatMode, an empty non-null text still shows a toast.
        if (text != null) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState takes it from the
     * view, onCreate restores it, each new dialog resets it to 0, and onPrepareDialog applies it.
     */
    int trackInfoScrollY;

    /**
     * Fills the track-info fields and swaps the progress dialog for the info dialog. Clearing
     * pendingTask and pendingItem first marks the lookup as finished. The rest is posted to
     * handler, so it runs on the activity's main thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo, final TrackDetails details) {
        pendingTask = null;
        pendingItem = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String shoutcastInfoText;

                // With stream info, the title gains two line separators and the current song title
                // when there is one, and a five-line block reports status, listeners, peak,
                // maximum and bitrate. Example: title "Radio" with song "Song" shows "Radio", a
                // blank line, then "Song". A null or empty() info leaves the stream section empty,
                // so it is hidden.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String title = item.title;
                    String lineSeparator = System.getProperty("line.separator");

                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        title += lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                    }

                    trackInfoTitle = title;

                    // The status reads online for any non-zero serverStatus.
                    shoutcastInfoText =
                            getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
                                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
                                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;

                    shoutcastInfoText = "";
                }

                trackInfoShoutcast = shoutcastInfoText;

                // Artist, album and year come from the track's tags, and are blank without
                // them, so values from an earlier dialog do not show. onPrepareDialog hides
                // the sections whose fields are empty.
                trackInfoArtist = details != null && details.artist != null ? details.artist : "";
                trackInfoAlbum = details != null && details.album != null ? details.album : "";
                trackInfoYear = details != null && details.year != null ? details.year : "";
                // The description comes from the item itself, not from the tags, so every kind of
                // track can show one.
                trackInfoDescription = item.description;

                // A new dialog starts scrolled to the top.
                trackInfoScrollY = 0;

                // Must be set before showDialog, because onPrepareDialog leaves the dialog
                // unfilled while it is false.
                showingTrackInfo = true;

                showDialog(2);
            }
        });
    }

    /**
     * A swatch colour of -1 keeps the previous toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Handles the storage-permission answers for request codes 1 to 3 and passes every other code
     * to the superclass. Only the first result is checked, since one permission was requested.
     * Afterwards the pending fields are cleared for every code, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type;

                    switch (requestCode) {
                        // The default label shares the ringtone case, though only codes 1 to 3
                        // reach this switch.
                        default:
                        case 1:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;

                        case 2:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;

                        case 3:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }

                    // permissionItemId still holds the track index stored by
                    // saveWithStoragePermission; it is cleared just after.
                    setAsSound(permissionItemId, type);
                }
                break;
        }

        permissionRequest = -1;
        permissionItemId = -1;
    }

    /**
     * False for a null URL or for the URL that failed last, so a failed stream is not looked up
     * again. Example: after a lookup for URL U fails, a second request for U shows the dialog with
     * empty stream info straight away, while a request for any other URL starts a new lookup.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the given cache service is null or the name is null or empty.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String filename) {
        // The path comes from the service's getFilePath, and existence is checked on disk at each
        // call.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Unlike the storage step, this always shows its explanation dialog first. OK opens the system
     * screen for modifying system settings for this app's package. Its return arrives in
     * onActivityResult under PERMISSION_REQUEST_CODE, which resumes the request with the
     * storage-permission step.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int permissionItemId) {
        this.permissionRequest = permissionRequest;
        this.permissionItemId = permissionItemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app1038549"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        Podcast_1597234990_8db0725d5d.this.permissionRequest = -1;
                        Podcast_1597234990_8db0725d5d.this.permissionItemId = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast_1597234990_8db0725d5d.this.permissionRequest = -1;
                        Podcast_1597234990_8db0725d5d.this.permissionItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast_1597234990_8db0725d5d.this.permissionRequest = -1;
                Podcast_1597234990_8db0725d5d.this.permissionItemId = -1;
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent screens come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout whose recycler, stub, seek bar and ad layout onCreate and
        // onStart look up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1597234990_8db0725d5d_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is requested again into the layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, layout);
    }

    /**
     * Handles the player-panel buttons. Play hands this playlist to the service and sends a play
     * action for its current index; pause and stop forward the service's actions. Prev and next go
     * to the service while it holds this playlist and otherwise only move the local current index.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play replaces whatever playlist the service held, unlike prev and next,
                    // which leave another playlist alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    intent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Example: while the service plays another playlist, Prev only moves this list's
                // current index back and refreshes the rows; the service keeps playing its own
                // playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The mode is read through getShuffleMode, so without a playlist the service's
                // mode decides the toggle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The single reused toast for mode changes, created on first use.
     */
    private Toast toast = null;

    /**
     * Opens the episode screen for a row. Negative positions, such as RecyclerView.NO_POSITION,
     * are ignored. The playlist goes through the manager's static shared slot, not the intent. The
     * launch is wrapped in an ActivityLaunchAction and handed to AdHelper.showInterstitial, and
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an episode screen already in the task.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast_1597234990_8db0725d5d_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1597234990_8db0725d5d_PlaylistManager.setSharedPlaylist(playlist);

        AdHelper.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the per-track menu. Without a bound cache service, only Share and Track info show. Remote
     * tracks that are neither local nor cached get download and stream choices based on their
     * cache status, plus controls based on the live service state. Other tracks get play, pause
     * and stop based on the state stored on the playlist, plus Delete when a cached file exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // This branch is for tracks that would need downloading or streaming; local files and
            // tracks with a cached file take the else branch.
            if (item != null && item.isRemoteFile() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.uri)) {
                if (downloadOptionsEnabled) {
                    String uri = item.uri;

                    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                    // Example: a QUEUED track gets neither download entry, while a STREAMING track
                    // gets Download but not Download and play.
                    boolean downloadEnabled = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);

                    if (downloadEnabled) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while a download is running.
                boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                // Stream is offered unless the track is already streaming, downloading, downloaded
                // or playing.
                boolean streamingEnabled = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);

                if (streamingEnabled) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Current means the service holds this playlist and the row is its current index;
                // pause, stop and rewind in this branch follow the service's live state.
                boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                if (isCurrentItem && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if (audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    // For a track that is not current, Rewind appears when the cache has a stored
                    // position above 0, so the saved resume point can be reset.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                // This state was copied from the service into the playlist by
                // syncWithServicePlaylist, so it reflects the service as of the last sync.
                AudioService.PlayerState playerState = playlist.playerState;

                // Play appears for every row except the current one while it is Playing.
                if (!isCurrentItem || playerState != AudioService.PlayerState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentItem) {
                    if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current row in any state other than Stopped, including
                    // Preparing and Paused.
                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete needs an existing cached file for the track's URI.
                if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is further gated by shareEnabled; Track info, group 6, is added for every valid
        // position.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * Group ids name the action and the item id carries the track position, both as set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        int groupId = menuItem.getGroupId();

        // An item id of -1 does not carry a track position from this screen's menu, so the
        // superclass handles it.
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        // Group ids: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info, 11 download
        // and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18
        // rewind, 19 delete.
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    // Setting a sound first needs permission to modify system settings. With it,
                    // the storage permission is checked next; without it, the settings screen
                    // opens and onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 15: {
                // Stream, group 14, calls the same playTrack; which source plays is left to the
                // service.
                playTrack(itemId);

                break;
            }

            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause acts only on the current track of the same playlist, so a menu
                        // opened before the track changed does nothing.
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Rewind. On the current track the service seeks to 0 and the stored progress is
            // reset; on any other track only the stored progress is reset, so the next playTrack
            // sends a SEEK_TO of 0. Both paths need the player service bound, and the list
            // refreshes only when something changed.
            case 18: {
                if (audioService != null) {
                    boolean listChanged = false;

                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                            }

                            listChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);

                                listChanged = true;
                            }
                        }
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Uses buildListeningText, falling back to the activity title when the text comes back
            // empty. A missing playlist or item shows an error toast and nothing is shared.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String str = buildListeningText(item);

                            if (str.length() == 0)
                                str = getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, activityIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }

            case 14: {
                playTrack(itemId);

                break;
            }

            // Download and play: a PendingIntent that plays this track through AudioService goes
            // with the download, either directly to the bound cache service or in a DOWNLOAD
            // intent. IdGenerator supplies a new request code each time, so PendingIntents for
            // different tracks stay separate instead of matching one another.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();

                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, item.title, requestCode);
                        // A null PendingIntent shows an error toast instead of starting the
                        // download.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: the same two routes as download and play, with no PendingIntent and
            // with AUTOPLAY false in the intent.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAutoplay(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel goes only through the bound service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Delete goes through the bound service or, without it, a DELETE intent; the cache's
            // DELETED broadcast then shows a toast when the URI belongs to this playlist.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // onPrepareDialog for dialog 3 reads pendingItem and starts the lookup, so
                        // it must be set before showDialog.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when its checks stopped the action.
        return true;
    }

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, the player
     * type, the playlist id when there is one, the manager's action prefix, the title when
     * non-empty, and an immutable PendingIntent to the manager's load request for this screen's
     * JSON file. Each call takes a new IdGenerator request code for that inner PendingIntent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev455392.app1038549.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1597234990_8db0725d5d_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev455392.app1038549.extra.TITLE", title);

        Intent loadIntent = Podcast_1597234990_8db0725d5d_PlaylistManager.createLoadIntent(context, "Podcast_1597234990_8db0725d5d_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

        return intent;
    }

    /**
     * Wraps createPlayIntent in an immutable service PendingIntent under the caller's request
     * code; the download-and-play action passes it to the cache service.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Applies player broadcasts to this screen, but only while the service holds this playlist.
     * State changes refresh rows and controls, position changes move the seek bar and time, and
     * now-playing text and error messages go to the title view. TRACK_CHANGED does nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked first, so broadcasts about another playlist, errors included, leave this
            // screen unchanged.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                updateControls();
            } else if ("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev455392.app1038549.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(FormatUtils.formatDurationMillis(seekPos));
                }
            } else if ("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                setStatusText(intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.NOW_PLAYING_TEXT"));
            } else if ("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1038549.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looking the
     * view up again after playTrack or onStop cleared the field. A null text is stored and shown
     * as given.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies cache-service broadcasts. Status changes refresh rows, deletions of this playlist's
     * tracks show a toast, loads of this screen's cache files restart the sync, and errors with a
     * message show a toast. DOWNLOADED, ALREADY_IN_CACHE and CANCELLED cause no change here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev455392.app1038549.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
                // Deletions of tracks outside this playlist stay silent.
                if (fromUrl != null && fromUrl.length() > 0 && playlist != null) {
                    if (playlist.indexOf(fromUrl) != -1) {
                        Toast.makeText(Podcast_1597234990_8db0725d5d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FILENAME");
                if (filename != null) {
                    // Only the two file names selected and merged in cacheConnection and onStart
                    // count; loads of other cache files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1597234990_8db0725d5d_cache.dat")) {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1597234990_8db0725d5d.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED both take the manager's shared
     * playlist, reset its repeat mode to OFF and its shuffle mode to this screen's, sync it with
     * the service and show it; LOADED also saves it back, and EXPANDED also stops the refresh
     * animation. NOT_LOADED starts an expansion, and ERROR stops the animation after expansion
     * failures or cancellations.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the
                // playlist this screen showed until now; it is true when the service holds no
                // playlist or that same one.
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Also read before the replacement, so the new playlist keeps the old one's
                // shuffle mode, or the service's, or SEQUENTIAL when neither exists.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Podcast_1597234990_8db0725d5d_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // A null shared playlist leaves the screen unchanged.
                    playlist = sharedPlaylist;
                    // The loaded playlist's repeat and shuffle modes are overwritten with this
                    // screen's settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    updateAdapter();
                    // Writes the playlist file again, now with the modes just applied.
                    saveSharedPlaylist();

                    if (autoplay) {
                        // syncWithServicePlaylist already hands the playlist over unless the
                        // service holds a different one; this repeats the handover when the
                        // service was idle or on this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be used, so the playlist is built again from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Podcast_1597234990_8db0725d5d_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    updateAdapter();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when no shared playlist was available, so the animation does not stay
                // on.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for anything else. Other error statuses leave the
                // animation running.
                String statusString = intent.getStringExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings a newly delivered playlist in line with the service. If the service holds a playlist
     * that neither matches the current field nor is the same playlist, it returns without touching
     * the service. Otherwise, for a same but non-matching playlist it recovers the current index,
     * copies the service's player state into the playlist, and finally hands the playlist to the
     * service. Callers have already assigned playlist to the argument, so matches compares against
     * the new playlist.
     */
    private void syncWithServicePlaylist(Playlist sharedPlaylist) {
        if (audioService != null && sharedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(sharedPlaylist)) {
                        return;
                    }

                    // Example: the service reports index 3, but its reported current item sits at
                    // 5 in the new list. Index 3 fails the check below, indexOf finds 5, and the
                    // new playlist's current index becomes 5. An index that isValidIndex rejects
                    // leaves the current index as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If the servicePlaylist's currentIndex is the correct one, just use it
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Use the track currently being reported by the service to find the index
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = sharedPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = sharedPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (sharedPlaylist.isValidIndex(currentIndex)) {
                        sharedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Context menus read this copied state.
                sharedPlaylist.playerState = audioService.getState();
            }

            // Reached when the service holds no playlist or this same one, so in those cases the
            // service ends up holding the new instance.
            audioService.setPlaylist(sharedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, or otherwise swaps the playlist into the existing one. The cache is passed only
     * when bound, so a null service does not overwrite the adapter's current reference here. Then
     * it restores the saved scroll position and handles any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_podcast_1597234990_8db0725d5d));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            playlistAdapter.setPlaylist(playlist);

            if (audioCacheService != null) {
                playlistAdapter.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or paused on another playlist,
                // so it interrupts nothing that is playing and does not restart this playlist
                // while it is paused. Example: with this playlist paused, an AutoPlayTrack of 2 is
                // dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Consumed whether or not playback started.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing requested, autoPlayFirst is left as it is.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Plays one track. The current index is set first, so the selection sticks even when playback
     * cannot start. The item comes from the adapter, so nothing plays before the adapter exists or
     * while the service is unbound. The PLAY intent carries the index and, when the cache has a
     * stored position of 0 or more, a SEEK_TO with that position.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playIntent);

            // Nulling the view field makes the next setStatusText look the view up again.
            titleView = null;

            // Binds with the same play intent when not yet bound; serviceBinding makes onStop
            // unbind it.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies only to expandable playlists. After an EXPANDED status the playlist is expanded
     * again; after SAVED it is reloaded with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestarted();

            // Any other status leaves the current playlist as it is.
            PlaylistStatus status = Podcast_1597234990_8db0725d5d_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position saved here is what updateAdapter restores when the list is next shown.
        saveScrollPosition();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it true when the
        // activity is recreated for a configuration change.
        configChanging = false;
    }

    /**
     * Scrolls to the first fully visible row saved under "listIndex" in this activity's private
     * preferences, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisiblePosition);
        }
    }

    /**
     * Besides "listIndex", it stores the playlist's player-state name and current index in the
     * same preferences; commit writes them synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored instead.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks PlaylistManager to expand from the resource arrays and to save to the playlist JSON
     * afterwards. Completion arrives as PLAYLIST_EXPANDED, failure or cancellation as ERROR with
     * ERROR_EXPANDING or CANCELLED_EXPANDING. Each stops the refresh animation started here.
     */
    private void expandPlaylist() {
        // The request carries the four resource array ids and the file name. The playlist itself
        // goes through the shared slot, which is set below, before the service starts, to a
        // playlist built from this screen's name, modes and owner.
        Intent intent = new Intent("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1597234990_8db0725d5d_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Podcast_1597234990_8db0725d5d/podcast_playlist_4";
        builder.creationMode = Playlist.CreationMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d_Episode";

        Podcast_1597234990_8db0725d5d_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1597234990_8db0725d5d_track_files);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1597234990_8db0725d5d_track_titles);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1597234990_8db0725d5d_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1597234990_8db0725d5d_track_types);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", "Podcast_1597234990_8db0725d5d_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Precedence: the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        if (playlist != null)
            mode = playlist.shuffleMode;
        else if (audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    /**
     * True between a configuration-change retain and the next onPause.
     */
    private boolean configChanging;

    /**
     * Reads the player type, hooks up the seek bar, binds the player and cache services unless a
     * bind is already under way, and registers the four local receivers. Each receiver is
     * registered only when its field is null, and onStop unregisters and nulls it, so each
     * start/stop pair registers it once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Dragging the seek bar seeks the service while it plays this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser keeps the updater's and the receiver's own setProgress calls from
                    // seeking the service.
                    if (fromUser && isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }

        // The START action is used only for binding; playback is requested elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev455392.app1038549.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent intent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            // When the binding is already in place, the cache files are reselected here, because
            // onServiceConnected will not run again.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1597234990_8db0725d5d_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.ERROR");
            // These are local broadcasts, matched on these actions and the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1038549.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Tears down what onStart set up, in an order that matters. The playlist is saved and the sync
     * cancelled while the services are still referenced, the adapter drops the cache before it is
     * unbound, and requestSave runs before audioCacheService is nulled.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped for non-expandable playlists and while the manager is saving or expanding.
        if (playlistExpandable && !Podcast_1597234990_8db0725d5d_PlaylistManager.isSavingOrExpanding(this)) {
            saveSharedPlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCache(null);
        }

        // Receives the service while it is still referenced; the field is set to null a few steps
        // later.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBinding) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;

            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // With seekBar null, a queued seekBarUpdater run does nothing and stops reposting.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // An unfinished lookup is cancelled and the item and service references dropped before the
        // superclass finishes destroying the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The SAVE intent carries only the file name; the playlist goes through the manager's static
     * shared slot, set just before the service starts.
     */
    private void saveSharedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.action.SAVE", null, this, Podcast_1597234990_8db0725d5d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", "Podcast_1597234990_8db0725d5d_playlist.json");
        Podcast_1597234990_8db0725d5d_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Request code for the system write-settings screen, distinct from the sound request codes 1
     * to 3.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;

    /**
     * On return from the write-settings screen, the permission is checked again directly rather
     * than through resultCode. If it is still missing, the pending request is dropped; if granted,
     * the request continues with the storage-permission step using the stored code and index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;

            case PERMISSION_REQUEST_CODE:
                if (!canWriteSettings()) {
                    permissionRequest = -1;
                    permissionItemId = -1;
                } else if (permissionRequest != -1 && permissionItemId != -1) {
                    saveWithStoragePermission(permissionRequest, permissionItemId);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Created while the activity is constructed, so work posted to it runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the elapsed-time view between visible and invisible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean titleVisible = false;

    private int lastRotation = -1;

    /**
     * Share is either forced to show as an action with its icon or removed. Refresh is kept only
     * when needRefreshAction is true, and a pending animation starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout; with no refresh item yet, it
     * only sets progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the action view and any pending start, so an animation requested before the menu
     * existed will not appear later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
            // Toolbar share prefers what the service is playing, whichever playlist that is: its
            // now-playing text unless it equals the no_track string, then a space and the current
            // item's URI. Without a loaded track it uses this playlist's current item, and with
            // nothing at all the activity title. Example: now playing "Ep 1" with URI U gives
            // listening_to("Ep 1") followed by " U".
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            // The scroll position is saved first because updateAdapter restores it when the
            // expanded list arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                handled = true;
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;

            // Without a playlist these stay unhandled and fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Opens the episode screen for the current track only when the service holds this
            // playlist and it has a current index; otherwise a toast says there is none.
            // onPrepareOptionsMenu uses the same test to show the item.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (samePlaylist && index != -1) {
                        Intent episodeIntent = new Intent(this, Podcast_1597234990_8db0725d5d_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);
                        Podcast_1597234990_8db0725d5d_PlaylistManager.setSharedPlaylist(playlist);

                        startActivity(episodeIntent);
                        handled = true;
                        // This break leaves the switch and skips the toast.
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
           handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Re-run after supportInvalidateOptionsMenu, which the service connection and the playlist
     * receiver call when these values change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = samePlaylist && index != -1;
            }

            gotoCurrentTrackItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 is the track-info dialog, whose inflated view is kept in trackInfoView; both OK and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it
     * cancels the lookup and removes the dialog, but only while a lookup task is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless showTrackInfo marked the dialog as showing and the view
                // exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView textView;

                // A null or empty title shows the track_has_no_title text.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section (artist, album, year, stream info, description) has a heading, a
                // divider line and a text. All three show when the section's value is non-empty
                // and are all hidden otherwise, so a reused dialog never keeps an old section
                // visible.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it happens after the dialog lays out its text;
                        // only the description section restores the offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;
            }

            // Preparing dialog 3 starts a lookup for pendingItem, so each showDialog(3) begins a
            // new one. Live streams use ShoutcastInfoTask unless their URL failed last, assets are
            // read through their file descriptor, and other tracks go to LocalMetadataTask by URI.
            // Each result reaches showTrackInfo, which replaces this dialog with the info dialog.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            Callbacks.Listener shoutcastCallbacks = new Callbacks.Listener() {
                                @Override
                                public void onInfoReceived(ShoutcastInfo info) {
                                    showTrackInfo(item, info, null);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // A failed lookup records the URL in lastBadHtml, which is also
                                    // written to the saved state.
                                    lastBadHtml = item.uri;
                                }
                            };

                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastCallbacks);
                            pendingTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(item.uri);
                            break;
                        }

                        // A stream whose URL failed last is shown with no stream section instead
                        // of being looked up again.
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                        break;
                    }

                    pendingItem = item;

                    DialogCallback metadataCallbacks = new DialogCallback() {
                        @Override
                        public void onTrackDetails(TrackDetails details) {
                            showTrackInfo(item, null, details);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallbacks);
                        pendingTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" with uri "ep1.mp3" opens "audio/ep1.mp3"; a
                            // null or empty folder opens "ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets the dialog, with only the
                            // item's own title and description.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null, null);
                                }
                            });
                        }
                        break;
                    }

                    LocalMetadataTask remoteTask = new LocalMetadataTask(metadataCallbacks);
                    pendingTask = remoteTask;
                    remoteTask.execute(item.uri);
                } else {
                    // Without an item there is nothing to look up; the removal is posted so it
                    // runs after the current showDialog call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Saves the dialog, status and menu state that onCreate reads back under the same keys. The
     * scroll offset is taken from the live view only while the info dialog is showing; otherwise
     * the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Off the main thread, reconciles every playlist track's cache record with the files on disk
     * and with the service's playback state. Returns TRUE when any record changed. Cancellation is
     * checked before each track. It works on the playlist and services held when it starts, as
     * onStop and the receivers may replace or null the fields meanwhile.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            final Playlist playlist = Podcast_1597234990_8db0725d5d.this.playlist;
            final AudioCacheService audioCacheService = Podcast_1597234990_8db0725d5d.this.audioCacheService;
            final AudioService audioService = Podcast_1597234990_8db0725d5d.this.audioService;

            if (playlist != null && audioCacheService != null) {
                // Storage and network are checked once per run; without writable storage, every
                // downloaded file counts as missing.
                boolean storageReady = ConnectivityUtils.isExternalStorageWritable();
                boolean downloadAllowed = ConnectivityUtils.isAvailable();

                if (audioService != null) {
                    boolean updateCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With the service on another playlist, AudioItem.empty() is compared instead
                    // of a real current item, and the current-track steps below also require
                    // updateCurrentTrack.
                    AudioItem currentItem = updateCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = playlist.size(); i < n; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);

                        if (audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // Marked downloaded but the file is gone or storage is not writable:
                            // the record is unpinned.
                            if (cacheItem.downloaded) {
                                boolean fileExists = storageReady && cachedFileExists(audioCacheService, cacheItem.filename);

                                if (!fileExists) {
                                    audioCacheService.setPinned(uri, false);

                                    cacheUpdated = true;
                                }
                            } else {
                                // Not marked downloaded but with status DOWNLOADED: a present file
                                // pins the record, and a missing one resets the status to NONE.
                                // Either way a change is reported.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = storageReady && cachedFileExists(audioCacheService, cacheItem.filename);

                                    if (fileExists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    cacheUpdated = true;
                                }
                            }

                            CacheItem.CacheStatus cacheStatus = cacheItem.status;

                            // A queued track restarts its download when the network is available
                            // and the track is downloadable and not a live stream.
                            if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadAutoplay(item.uri, false);
                                }
                            } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                // Example: a record still PLAYING for track 4 while the service
                                // plays track 2 of this playlist is set to STOPPED.
                                if (!updateCurrentTrack || !isCurrent) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);

                                    cacheUpdated = true;
                                }
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves it
                        // unchanged.
                        if (updateCurrentTrack && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                cacheUpdated = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);

                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; no playback status is
                    // changed.
                    for (int i = 0, n = playlist.size(); i < n; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = storageReady && cachedFileExists(audioCacheService, cacheItem.filename);

                                if (!fileExists) {
                                    audioCacheService.setPinned(uri, false);

                                    cacheUpdated = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = storageReady && cachedFileExists(audioCacheService, cacheItem.filename);

                                    if (fileExists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(cacheUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean)result;

            // Runs on the main thread; the list refreshes only when the run finished uncancelled
            // and changed a record.
            if (!isCancelled() && cacheUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
