/*
 * Shows one playlist built from four resource arrays, playing it through a bound AudioService and
 * keeping offline copies through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers. onStop may save the playlist, then unbinds,
 * unregisters and clears cacheService; audioService is only cleared in onDestroy. The playlist
 * comes either straight from the resources in onCreate or later from Audio598562_PlaylistManager,
 * whose broadcasts pass it through syncServicePlaylist and refreshList into the service and the
 * list adapter. Service broadcasts drive the title, seek bar and play and pause buttons, while row
 * context menus set ringtones, share, open track info dialogs and manage cached files; shuffle and
 * repeat modes persist in SharedPreferences and are applied to both the activity's and the
 * service's playlist.
 */
package com.mivorio.dev455392.app1038549;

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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself in onCreate as click listener of the player buttons. refreshList passes it as
 * the first three arguments of the PlaylistAdapter it creates, so rows report clicks and context
 * menu requests back to this class.
 */
public class Audio598562
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Position of this screen for NavigationHelper, used to build the fallback share text. -1
     * means not yet known, and onCreate looks it up only in that case.
     */
    int activityIndex = -1;
    private static final String ANALYTICS_EVENT_CATEGORY = "Audio";
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity, passing the string
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Managed dialog id for the finished track info dialog, created in onCreateDialog and filled
     * in onPrepareDialog from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog. Preparing it starts the metadata
     * task for pendingItem, and the result paths remove it so that the next showDialog creates and
     * prepares it again.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Value sent as the PLAYER_TYPE extra when starting or playing through AudioService; the
     * playerType field read in onStart is not what gets sent.
     */
    private static final int PLAYER_TYPE_STREAM = 0;
    /**
     * One day in milliseconds, passed as the maximum age when onCreate and onRestart ask the
     * playlist manager to load the saved playlist file.
     */
    private static final long PLAYLIST_REFRESH_TIME_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Private preferences file for the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev455392.app1038549.AudioActivity";
    /**
     * Keys under which setShuffleMode and setRepeatMode store an enum constant's name. The loaders
     * read it back with valueOf, so renaming a constant makes an already stored value throw
     * IllegalArgumentException.
     */
    private static final String SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    /**
     * Request code for the system write settings screen. Its result comes back through
     * onActivityResult, unlike the three storage permission codes below, which come back through
     * onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * These three codes also choose the sound type: requestStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification sound and alarm sound.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Aliases of the RingtoneManager sound types, sent to SetRingtoneService and turned into
     * labels by getSetRingtoneLabel.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * File name the manager uses for loading, saving and expanding, and for the load intent
     * attached to download-and-play requests.
     */
    private static final String PLAYLIST_NAME = "Audio598562_playlist.json";
    /**
     * Each of the four receivers is created and registered in onStart only when null, and
     * unregistered and nulled in onStop, so none is registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotationValue = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    boolean showingTrackInfo;
    /**
     * At most one reconciliation task is referenced: startCacheTask cancels the previous one, and
     * onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. Whichever comes first, the
     * audio service connection or refreshList, plays it and resets it to -1, so it plays only
     * once.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item. It is true for an expandable playlist and
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by the manager's expand step rather than directly from
     * resources. It decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner was requested before the options menu existed, so that
     * onCreateOptionsMenu can show it once refreshItem has been found.
     */
    private boolean progressPending;
    /**
     * Requests playback of track 0 once playlist and service are both ready. onCreate clears it,
     * and refreshList and the connection callback clear it after acting on it.
     */
    private boolean refreshPending;
    /**
     * Feature switches read when building the row context menu and the options menu; an action
     * whose switch is false is neither offered nor carried out.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a real title is showing, and it is saved and restored with the instance
     * state.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * ARGB tint colors used until applyThemeColors replaces them from the toolbar theme. textColor
     * marks active shuffle and repeat states, indicatorColor inactive ones.
     */
    private int textColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Background of the controls bar, set only when onToolbarSwatchReady receives a swatch other
     * than -1.
     */
    private int swatchColor;

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist reports as
     * equivalent to this one. It does not check whether anything is playing, so callers combine it
     * with the service state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_NAME, subject to maxAgeMillis. The
     * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.LOAD",
                null, this, Audio598562_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Before API 23 the write settings permission is granted at install time, so only newer
     * releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony present. The result hides the ringtone menu item and makes
     * setAsRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The pending ringtone request, carried across the rationale dialog, the write settings screen
     * and the permission callback. -1 in either field means that no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when the caller reports
     * playing and the service holds this playlist, so a service playing another playlist still
     * shows play here. The buttons are looked up lazily while the fields are null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * True from the bindService call in onStart until onStop unbinds. onStop uses it to decide
     * whether to unbind and to detach the cache from the adapter.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Set before each bindService of audioConnection, so that onStart and playTrack do not bind
     * twice and onStop unbinds only a connection that was requested.
     */
    private boolean bindRequested = false;
    private CacheConnectionHolder pendingLoader;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * True only in the MEDIA_MOUNTED state. Read-only mounts and missing media make setAsRingtone
     * refuse.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. It returns null
     * only when the preferences object is null, and that is the only case in which getShuffleMode
     * falls back to the playlist or the service.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPlaybackPreferences();
        if (preferences != null) {
            String modeName = preferences.getString(SHUFFLE_MODE_PREFERENCE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result =
                    Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPlaybackPreferences();
        if (preferences != null) {
            String modeName = preferences.getString(REPEAT_MODE_PREFERENCE,
                    Playlist.RepeatMode.OFF.name());
            result =
                    Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * Resolves the shuffle mode from stored preferences first, then this playlist's mode, then the
     * service's, then SEQUENTIAL. The later steps are reached only when loadShuffleMode returned
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same resolution order as getShuffleMode, ending in RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Created together with the activity on the main thread, so runnables posted by showTrackInfo
     * and the metadata error paths run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility that the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it each time it creates the
     * dialog, and onPrepareDialog fills it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after
     * recreation. It is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. A null or empty value hides that section's heading,
     * line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is saved in the instance state so that a recreated
     * progress dialog can restart the fetch, and the result paths clear it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. Only the progress dialog's cancel listener and onDestroy cancel it;
     * cancelTrackInfoRequest only drops the reference.
     */
    CancellableTask infoTask;
    /**
     * Stream URL whose status page lookup last failed, written by ShoutcastInfoCallback.onError
     * and declared volatile so that the write is visible to other threads. A later info request
     * for the same URL skips the lookup.
     */
    volatile String lastBadHtml;
    private boolean serviceBound = false;
    /**
     * Connection to AudioService, bound from onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a weak reference to the service. If the service is already gone,
            // get() returns null and every step below that needs the service is skipped.
            audioService = (AudioService) ((WeakBinder) binder).reference.get();
            serviceBound = true;
            // Runs before the playlist sync, so the seek bar reflects whatever the service was
            // playing when the activity reconnected.
            updateSeekBarUi();
            if (audioService != null) {
                // Resumes the blinking time display when the activity reconnects to a paused
                // service that holds this playlist.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // If the service holds a non-empty playlist equivalent to ours, the activity adopts
            // the service's instance so that its current index and state match. If the service
            // holds none or an empty one, it receives ours. A different non-empty playlist in the
            // service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Every handover in this class, here and elsewhere, sets startIndex to
                            // 0 and turns auto resume off.
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    // A pending auto play index wins over a pending refresh. Either one is
                    // consumed here, so a later reconnect does not replay it.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // The indicators are refreshed on every connection, because mode resolution can fall
            // back to the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    /**
     * Connection to AudioCacheService, which onStart both starts and binds and onStop unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
            cacheBound = true;
            // The shared cache file is selected first, and the activity's own cache file is then
            // merged into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio598562_cache.dat");
            // The adapter exists only once refreshList has run. If refreshList runs later, it
            // hands the cache to the new adapter itself.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            }
            // Reconciles the cache entries with the playlist as soon as the cache is available.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the flag and any pending loader; cacheService itself is only cleared in
            // onStop.
            pendingLoader = null;
        }
    };
    /**
     * Blink tick run by TitleBlinker while playback is paused. It alternates the current time view
     * between visible and invisible, and stopTitleBlink stops the ticks and makes the view visible
     * again.
     */
    private TitleBlinker titleBlinker = new TitleBlinker
            (
                    new Runnable() {
                        @Override
                        public void run() {
                            if (currentTimeView != null) {
                                if (titleBlinkVisible) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                titleBlinkVisible = !titleBlinkVisible;
                            }
                        }
                    });

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Storage permission step of the ringtone flow. With the permission already granted it calls
     * setAsRingtone at once. Otherwise it requests the permission, after a rationale dialog when
     * the system asks for one, and onRequestPermissionsResult finishes the flow with the stored
     * index.
     */
    private void requestStoragePermission(int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        // The pending request is stored before branching, because the granted path, the dialog
        // listeners and the permission callback all read or clear it.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions =
                                                {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                        // Uses the stored permissionRequestCode, which equals the
                                        // requestCode given when the dialog was shown.
                                        ActivityCompat.requestPermissions(Audio598562.this,
                                                permissions, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative and any other button abandon the request, so no
                                        // later callback acts on a stale index.
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // Requested without a rationale; the system's answer arrives in
                // onRequestPermissionsResult with the same code.
                String[] permissions =
                        {"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this,
                        permissions, requestCode);
            }
        } else {
            // Permission already granted: the code picks the sound type (code 2, for example, sets
            // the item as notification sound), and the pending request is cleared straight away.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsRingtone(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsRingtone(index, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * First step of the ringtone flow where canWriteSettings is false. OK opens the system write
     * settings screen for this package; onActivityResult then continues with
     * requestStoragePermission if writing is allowed by then. Cancel and the negative button clear
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app1038549"));
                        startActivityForResult(intent,
                                WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and yields an item, that the item is not a live stream, and that telephony is
     * present for the ringtone type. Each failure shows its own toast; success hands item, folder
     * and type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it. On a device reporting PHONE_TYPE_NONE, for
                        // example, the alarm type goes ahead and the ringtone type shows the wifi
                        // toast.
                        if (hasTelephony()
                                || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service holds this playlist, so events
     * for another playlist leave this screen's controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED".equals(action)) {
                    // The state travels as an enum name; valueOf throws if the extra is missing or
                    // is not a PlayerState name.
                    AudioService.PlayerState state =
                            AudioService.PlayerState.valueOf(intent.getStringExtra(
                                    "com.mivorio.dev455392.app1038549.extra.STATE"));
                    switch (state) {
                        // A new track is starting: its text is shown, pause appears, blinking
                        // stops and the position resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the position and buttons. The title is cleared unless it
                        // already shows the no_track text, which stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole seek bar, which also restarts the one-second
                        // progress updates.
                        case Playing:
                            updateSeekBarUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        // Paused shows play and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so the list follows the service's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.mivorio.dev455392.app1038549.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    }
                } else if ("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    String title =
                            intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. Otherwise, while the service is
                    // stopped and a real title is already shown, the new text is replaced by an
                    // empty title, the same rule the Stopped case applies.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev455392.app1038549.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a null message leaves it unchanged.
                    String title =
                            intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE");
                    if (title != null) {
                        setTrackTitle(title);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the STATUS_CHANGE, LOADED and DELETED cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is reconciled with the list; any other change only redraws it.
            if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheTask();
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels any running reconciliation before starting a new one, so at most one task is
     * referenced. The activity is assigned before execute because doInBackground reads its fields.
     */
    private void startCacheTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the field and
     * is synced to the service; a missing file triggers expansion; an expansion error only stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous playlist. A service without a playlist gives true and receives
                // the loaded one below; a service holding an unrelated playlist gives false.
                boolean play = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    play = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                // Modes are resolved before the swap, so the stored preferences override whatever
                // modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio598562_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the playlist to the service, carrying over its current track, and then
                    // shows it in the list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the playlist back, so the file carries the modes just applied.
                    savePlaylist();
                    // play can only be true when audioService was non-null above, so the service
                    // is not touched here without a reference.
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
                // Returns early; none of the later branches apply to this action.
                return;
            } else if ("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is built again through the manager's
                // expand step.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as PLAYLIST_LOADED, except that no save is requested, because the expand
                // intent already asked the manager to save after expanding, and the refresh
                // spinner is hidden at the end.
                boolean play = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    play = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio598562_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as a PlaylistStatus name. Only ERROR_EXPANDING has a visible
                // effect: the spinner is hidden.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected in it when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers have already stored newPlaylist in the playlist field. When the service
                // playlist does not match it, the current index is carried over only if
                // isSamePlaylist says both describe the same playlist; otherwise the service keeps
                // its own playlist and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 2 and playing item X, but item 2 of its
                    // playlist is no longer X. X is then looked up in newPlaylist by item, then by
                    // uri; if found at 4, newPlaylist becomes current at 4, and an invalid index
                    // leaves its current index unchanged.
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // newPlaylist takes the service's player state, which saveListPosition later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Rebuilds the whole player bar from the service. When the service holds this playlist the bar
     * is enabled and synced; otherwise it is disabled and reset to 0:00 with the no_track title.
     */
    private void updateSeekBarUi() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = false;
            if (isPlayingCurrentPlaylist()) {
                enabled = true;
            }
            if (enabled) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but left at 0.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is set yet or it still
                    // shows no_track, so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the position is unknown; the bar then goes to 0 and the time shows
                    // 0:00. The total time follows the same rule for the duration.
                    int progress = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = FormatUtils.formatDurationMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                    timeText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = FormatUtils.formatDurationMillis(duration);
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing; progressRunnable
                        // keeps rescheduling itself until playback stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Installed on every call. Only user drags seek, and only while the service still
                // holds this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(FormatUtils.formatDurationMillis(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled state: position, buttons, times and title are reset, blinking stops,
                // and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticks once a second: it copies the service position into the bar and time text, and reposts
     * itself while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is made visible because a stopped blink may have left it invisible. Nothing is done
     * before the time view has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks the view up lazily and ignores calls while it does not exist.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is still saved with the
     * instance state. onStop and playTrack null titleView, and the next call looks it up again.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Fills the info dialog for a live stream from its item and status data. It clears the request
     * and posts the rest to handler, so it can be called from a metadata callback; the progress
     * dialog is removed before the result dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        infoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                String description = "";
                // With no data, or with the object returned by ShoutcastInfo.empty() (compared by
                // reference), only the item title is shown and the status section stays empty,
                // which hides it.
                if (metadata == null || metadata == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    String eol = System.getProperty("line.separator");
                    // Example: item title "Radio" and song title "Tune" give "Radio", two line
                    // separators, then "Tune"; an empty song title leaves just "Radio".
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Status section: online or offline depending on whether serverStatus is 0,
                    // then current and unique listeners, peak listeners, maximum listeners and
                    // bitrate, one per line.
                    description = getString(
                            metadata.serverStatus == 0 ? R.string.metadata_status_offline :
                                    R.string.metadata_status_online) + eol +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                }
                trackInfoShoutcast = description;
                // Artist, album and year are blanked, so sections left over from an earlier file
                // item do not show for a stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Null is never new.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Drops the references only; a running task is not cancelled. Callers use it once their task
     * has already reported.
     */
    void cancelTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Called before each new result is shown, so its dialog starts at the top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Brings a reused info dialog's scroll position in line with trackInfoScrollY. */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks whether a file
     * exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies text and indicator colors to every control. -1 means take the primary text color of
     * the toolbar theme; without such a theme, textColor keeps its previous value. indicatorColor
     * is computed from the theme and textColor by ThemeAttrs, or is textColor itself when no
     * toolbar theme exists, and tints only shuffle and repeat.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        indicatorColor = textColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId),
                    textColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text colors are applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeTextColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(themeTextColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses getPreferences, the activity's own file, not the playback preferences. A missing value
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Plays a row: marks it current in this playlist, hands the playlist to the service and sends
     * the play action with the index. Nothing happens without an adapter item or a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is dropped, so the next setTrackTitle looks it up again.
                titleView = null;
                // If the service is not bound yet, the same intent is used to bind, and
                // onServiceConnected updates the UI; otherwise the bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarUi();
                }
            }
        }
    }

    /**
     * Builds the row menu. The group id selects the action in onContextItemSelected and the item
     * id carries the row position. Groups 1 to 4 are ringtone, notification sound, alarm sound and
     * share; group 6 is track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                              int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // The cache-dependent items are offered only while the cache service is bound, that
            // is, between its connection and onStop.
            if (cacheService != null && item != null) {
                // The download items, as onContextItemSelected handles them (groups 11 to 19).
                CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                boolean cached = cacheService.hasCachedFile(item.uri);
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                // Download items appear only for downloadable, non-live, uncached items: cancel
                // while downloading, nothing while queued, otherwise both download-and-play and
                // download.
                if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
                    if (status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (status != CacheItem.CacheStatus.QUEUED) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Pause is offered only for the current row while the service plays. Otherwise
                // stream is offered for uncached remote files and play for everything else.
                if (!current || !audioService.isPlaying()) {
                    if (item.isRemoteFile() && !cached) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    } else {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                } else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs the row to be current and the service not stopped. Rewind needs a
                // played position on the current row or stored cache progress. Delete needs a
                // cached file.
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if ((current && audioService.getCurrentPosition() > 0) || cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles the cache entries with the playlist off the main thread. Its Boolean result
     * reports whether anything changed, so onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio598562 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // Connectivity is sampled once per run: wifi gates whether a downloaded file
                // counts as usable, and data gates starting queued downloads.
                boolean wifi = ConnectivityUtils.isWifiConnected();
                boolean data = ConnectivityUtils.isAvailable();
                if (activity.audioService != null) {
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), so no row is treated as the current track.
                    boolean holdsThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = holdsThisPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            // isCurrentTrack is acted on only together with holdsThisPlaylist below.
                            boolean isCurrentTrack = item.isSameTrack(current);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Downloaded entries are unpinned when Wi-Fi is off or the file is
                                // missing, since ok needs both. An entry with DOWNLOADED status
                                // but no downloaded flag is pinned when ok and otherwise reset to
                                // NONE; that branch always reports a change.
                                if (cacheItem.downloaded) {
                                    boolean ok = wifi && activity.cachedFileExists(cacheItem.filename);
                                    if (!ok) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean ok = wifi && activity.cachedFileExists(cacheItem.filename);
                                    if (ok) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading without autoplay whenever any
                                // data connection is available.
                                if (data && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadAutoplay(item.uri, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track becomes STOPPED.
                                    if (!holdsThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (holdsThisPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheStatus.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean ok = wifi && activity.cachedFileExists(cacheItem.filename);
                                    if (!ok) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean ok = wifi && activity.cachedFileExists(cacheItem.filename);
                                    if (ok) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never touches the adapter, and a run without changes skips the redraw.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Options menu actions. Any item not marked handled is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text: with a loaded track, the now playing text unless it is no_track,
            // followed by the uri for a remote item; otherwise a description of the playlist's
            // current item. A remote item titled "Song", for example, gives the listening_to text
            // for "Song", a space, then the uri.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemoteFile()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // Falls back to the listening_to text with this screen's title when nothing else
                // was found.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            NavigationHelper.getActivityTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            handled = true;
            break;
            // Always shows the no current track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stores the list position first and then rebuilds the playlist through the manager;
            // refreshList restores the position when the result arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // Sends the stop action only while a service reference exists.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The manager saves its static current playlist, so that is set to this playlist before the
     * save service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.SAVE",
                null, this, Audio598562_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio598562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the playlist. It creates the adapter on first use, attaching the cache if one is
     * bound, or otherwise swaps the adapter's playlist, then restores the scroll position. With a
     * service present it consumes a pending auto play or refresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio598562));
            if (cacheService != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            }
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Paused on this same playlist, nothing
                // starts, but autoPlayTrack is still reset.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, refreshPending is left unchanged.
                    return;
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Puts the spinner into the refresh item. If the menu does not exist yet, only progressPending
     * is set, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        boolean pending = false;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears the spinner and the pending flag; the menu is left alone when refreshItem is null.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView((View) null);
        }
        progressPending = false;
    }

    /**
     * The manager builds the playlist from the builder set here and the four resource arrays,
     * then saves it under PLAYLIST_NAME. The spinner is shown after the request is sent.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent =
                new Intent("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio598562_PlaylistManager.class);
        Playlist.Builder builder =
                new Playlist.Builder(this);
        builder.name = "Audio598562/playlist_3";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        // The modes come from the current resolution, so the expanded playlist starts with the
        // stored shuffle and repeat settings.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio598562_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio598562_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio598562_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio598562_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio598562_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);
        expandPlaylistIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        // Shows the spinner right after the request is sent; the EXPANDED and ERROR broadcasts
        // hide it again.
        showRefreshProgress();
    }

    /**
     * On returning from the background with an expandable playlist, the manager's status decides:
     * EXPANDED runs the expansion again, SAVED reloads the file subject to a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestarted();
            PlaylistStatus status = Audio598562_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_TIME_MILLISECS);
            }
        }
    }

    /**
     * Builds the player UI and restores dialog and title state, then chooses how the playlist
     * arrives: directly from resources, through a manager load, or, when the manager is already
     * busy, from that work's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598562_activity_title);
        Intent intent;
        // The controls layout is inflated into the stub before any button lookup, because the
        // buttons live in it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view and its layout manager must exist before refreshList and
        // restoreListPosition run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) {
            activityIndex = NavigationHelper.getActivityIndex(this);
        }
        // Locals that shadow the fields. They record whether the info dialog was open or a fetch
        // was pending when the state was saved, which changes the load age below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Restores the failed stream URL under the same key onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto play index is read from the launching intent each time the activity is created.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;

        // Loading starts here only while the manager is idle; otherwise its ongoing work
        // broadcasts the result.
        if (!Audio598562_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio598562_track_types, R.array.Audio598562_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age = PLAYLIST_REFRESH_TIME_MILLISECS;
                // A maximum age of 0 is passed instead of one day when the info dialog was open or
                // a fetch was pending at save time.
                if (showingTrackInfo || gettingTrackInfo) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.Builder builder =
                        new Playlist.Builder(this);
                builder.name = "Audio598562/playlist_3";
                builder.fromResources(this,
                        R.array.Audio598562_track_files,
                        R.array.Audio598562_track_titles,
                        R.array.Audio598562_track_descriptions,
                        R.array.Audio598562_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still computed so that
            // the refresh item appears; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio598562_track_types,
                        R.array.Audio598562_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio598562_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);
        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds share text: the title, an optional parenthesised album, artist and year, and the uri
     * for remote files; with no title, just the uri. The result is always wrapped in the
     * listening_to format.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        String more = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if (item != null) {
            if (item.title != null &&
                    item.title.length() > 0) {
                result = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // Example: album "A", no artist and year "1999" give " (A, 1999)". With none of
                // the three, the parenthesis is dropped entirely.
                more += " (";
                if (hasAlbum) {
                    more += album;
                    if (hasArtist) {
                        more += ", " + artist;
                    }
                    if (hasYear) {
                        more += ", " + year;
                    }
                } else if (hasArtist) {
                    more += artist;
                    if (hasYear) {
                        more += ", " + year;
                    }
                } else if (hasYear) {
                    more += year;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    more += ")";
                    result += more;
                }
                // Remote files add the uri after a space.
                if (item.isRemoteFile()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title only a non-empty uri is used; otherwise the text is empty apart
                // from the listening_to wording.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills the managed dialogs each time they are shown. The info dialog copies the trackInfo
     * fields into its views, and the progress dialog starts fetching metadata for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A null or empty title shows track_has_no_title.
                            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                                textView.setText(getString(R.string.track_has_no_title));
                            } else {
                                textView.setText(trackInfoTitle);
                            }
                        }
                        // Each of the artist, album, year, stream status and description sections
                        // shows its heading, line and text only when its value is non-empty. View
                        // lookups that return null are skipped.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null &&
                                trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after the dialog's layout,
                                // restoring the offset saved before recreation.
                                final ScrollView scrollView =
                                        (ScrollView)
                                                trackInfoView.findViewById(R.id.scrollview);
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Live streams fetch stream status data; other items read file metadata from
                // assets or from a local uri. Without pendingItem, for example after a restore
                // with none saved, the progress dialog is removed with a toast.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Live streams query stream metadata only when the URI differs from
                        // lastBadHtml. Otherwise the info shows with empty metadata.
                        if (isNewBadHtml(pendingItem.uri)) {
                            // The callback keeps the activity and the item and forwards the result
                            // to showTrackInfo.
                            ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, pendingItem);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            infoTask = task;
                            task.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try {
                                String uri = pendingItem.uri;
                                // Asset path: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                String path = playlist != null ? playlist.folder : null;
                                String pathname = path;
                                if (path == null ||
                                        "".equals(path)) {
                                    pathname = uri;
                                } else {
                                    pathname += "/" + uri;
                                }
                                task.execute(getAssets().openFd(pathname));
                            } catch (IOException e) {
                                // An asset that cannot be opened still shows the info dialog, with
                                // the item's own title and description, through
                                // MetadataErrorRunnable.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                handler.post(new MetadataErrorRunnable(this, item));
                            }
                        } else {
                            // Non-asset items are read from their uri by LocalMetadataTask.
                            LocalMetadataTask task = new LocalMetadataTask(callback);
                            infoTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                } else {
                    handler.post(new DismissTrackInfoRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the managed dialogs. Closing the info dialog with OK or by cancelling clears
     * showingTrackInfo, so a recreated activity does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        DialogInterface.OnClickListener clickListener;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, clickListener).
                        setOnCancelListener(cancelListener).
                        create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the request;
                // without a task, nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Player bar buttons. Play sends the playlist's current index, or 0 without a playlist.
     * Previous and next go to the service only while it holds this playlist; otherwise they move
     * this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The playlist is handed over before the play action, so the service plays this
                // list even if it held another.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE",
                            PLAYER_TYPE_STREAM);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each step shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL uses the indicator color and SHUFFLE the text color; for SHUFFLE the drawable
     * already set is kept.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorFilter = indicatorColor;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = indicatorColor;
                    break;
                case SHUFFLE:
                    colorFilter = textColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in the indicator color, ONE_TRACK the repeat-one icon in the text
     * color, and ALL_TRACKS the repeat icon in the theme's primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter = indicatorColor;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = indicatorColor;
                    break;
                case ONE_TRACK:
                    colorFilter = textColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * After the write settings screen, the ringtone flow continues with the storage step only if
     * writing is now allowed and a request with an index is pending; otherwise the request is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1) {
                        if (permissionItemIndex != -1) {
                            requestStoragePermission(permissionRequestCode, permissionItemIndex);
                        }
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes the storage step with the index stored when the request began; a denied or empty
     * result does nothing more. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Maps a sound type to its label for toasts; any other value throws IllegalArgumentException.
     */
    private String getSetRingtoneLabel(int ringtoneType) {
        String ringtoneLabel;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                ringtoneLabel = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                ringtoneLabel = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                ringtoneLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneLabel;
    }

    /**
     * Dispatches row menu actions by group id, with the item id as position. An item id of -1 and
     * unknown groups go to the superclass. Cases that need a service intent set intent, which is
     * started once at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // The sound items take the write settings step first when it is missing, then the
            // storage step; both paths end in setAsRingtone.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            // Shares the row's description, or the screen title text when the description is
            // empty.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        NavigationHelper.getActivityTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog, whose preparation starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download and play builds an immutable PendingIntent that plays this row through
            // AudioService with the playlist id, the manager prefix, the title and a load intent
            // for the playlist. It goes to the bound cache service as the autoplay action, or into
            // a DOWNLOAD start intent when the cache is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // PendingIntent returns an existing one for the same request code and an
                        // equal intent, so fresh codes from IdGenerator keep each request
                        // separate.
                        int newRequestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent startPlayerIntent =
                                new Intent("com.mivorio.dev455392.app1038549.audio.action.PLAY",
                                        null, this, AudioService.class);
                        startPlayerIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX",
                                position);
                        startPlayerIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE",
                                PLAYER_TYPE_STREAM);
                        startPlayerIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_ID",
                                playlist.id);
                        startPlayerIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio598562_PlaylistManager.getPreferencePrefix());
                        // The title extra is added only when non-empty.
                        if (title != null) {
                            if (!title.isEmpty()) {
                                startPlayerIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TITLE",
                                        title);
                            }
                        }
                        Intent loadIntent =
                                Audio598562_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_NAME);
                        startPlayerIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playIntent =
                                PendingIntent.getService(this, newRequestCode,
                                        startPlayerIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: through the bound cache without autoplay, or through a DOWNLOAD
            // intent started at the end.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY",
                                    false);
                        } else {
                            cacheService.downloadAutoplay(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache; without it nothing happens.
            case 13:
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack.
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause, stop and rewind act only when the row is the service's current track in this
            // playlist. For any other row, rewind only clears the cached progress.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Delete goes through the bound cache, or through a DELETE intent when the cache is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI",
                                    audioItem.uri);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Started here once, for whichever case prepared an intent.
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    /**
     * Binds AudioService with a START intent, starts and binds AudioCacheService, registers the
     * receivers and then refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested once until onStop; playTrack uses the same flag.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1038549.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE",
                    PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop.
        if (!cacheBound) {
            Intent intent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // bindService returns true when the bind was requested, so cacheBound is set before
            // the connection arrives and a second onStart does not bind again.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager for its actions and the
        // default category; the null checks keep repeated onStart calls from registering it twice.
        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app1038549.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updateSeekBarUi();
    }

    /**
     * Mirror of onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; then the cache task is cancelled, both services are unbound, every receiver is
     * unregistered, and cached views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio598562_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            // The adapter loses its cache reference before the cache service is unbound and
            // cacheService is nulled.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(null);
            }
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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
        // Nulled so that the next lookups find the views again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The scroll offset is captured
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_CATEGORY;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu items that match the resolved modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle on, and repeat defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, shows share as an icon or removes it, and keeps or removes refresh. A
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running metadata task and drops the service reference before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the banner again once the delayed ad load fires, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);
    }

    /**
     * Ignores null or empty messages and reuses one Toast, so a new message replaces the text
     * shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The activity's playlist is reshuffled first. The service's playlist is reshuffled too unless
     * hasSameContents reports it shares the activity playlist's order. The mode is stored with
     * commit, so getShuffleMode sees it at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles. Turning it off only records SEQUENTIAL, without
            // restoring any earlier order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // hasSameContents decides whether the service's playlist needs its own
                    // shuffle.
                    if (!servicePlaylist.hasSameContents(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences preferences = getPlaybackPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, updates the indicator, stores the
     * mode with commit and shows the toast if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlaybackPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Receives stream status results for the info dialog and records URLs whose status page is
     * unusable.
     */
    static final class ShoutcastInfoCallback implements Callbacks.Listener {
        final Audio598562 activity;
        final AudioItem item;

        ShoutcastInfoCallback(Audio598562 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoReceived(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        /**
         * Only a missing status page or a page that is not a status page stores the stream url as
         * lastBadHtml. Every other code is ignored.
         */
        @Override
        public final void onError(String streamUrl, int code) {
            if (code == ShoutcastInfoTask.NOT_A_STATUS_PAGE || code == ShoutcastInfoTask.NO_STATUS_PAGE) {
                activity.lastBadHtml = streamUrl;
            }
        }
    }

    /**
     * Receives file metadata for a local or asset item and shows it in the info dialog.
     */
    static final class TrackMetadataCallback implements DialogCallback {
        final Audio598562 activity;
        final AudioItem item;

        TrackMetadataCallback(Audio598562 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Title and description always come from item. A null details leaves artist, album and
         * year as empty strings, never null, before DIALOG_TRACK_INFO is shown.
         */
        @Override
        public final void onTrackDetails(TrackDetails details) {
            // The progress dialog is removed so that the next request creates and prepares it
            // again.
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.cancelTrackInfoRequest();
            activity.trackInfoTitle = item.title;
            if (details != null) {
                activity.trackInfoArtist = details.artist;
                activity.trackInfoAlbum = details.album;
                activity.trackInfoYear = details.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            // The scroll offset is reset to 0 and applied to a reused dialog view before the
            // dialog is shown.
            activity.updateTrackInfo();
            activity.showingTrackInfo = true;
            activity.refreshTrackInfoViews();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when an asset cannot be opened for metadata.
     */
    static final class MetadataErrorRunnable implements Runnable {
        final Audio598562 activity;
        final AudioItem item;

        MetadataErrorRunnable(Audio598562 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows DIALOG_TRACK_INFO with only the title and description from item. Artist, album, year and
         * shoutcast are set to empty strings, never left null.
         */
        @Override
        public final void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.cancelTrackInfoRequest();
            activity.refreshTrackInfoViews();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.updateTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared without a pending item; it removes that dialog
     * and shows a toast.
     */
    static final class DismissTrackInfoRunnable implements Runnable {
        final Audio598562 activity;

        DismissTrackInfoRunnable(Audio598562 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
