/*
 * Plays a fixed list of tracks defined by resource arrays. The tracks appear in a RecyclerView
 * with play, pause, skip, shuffle, repeat and seek controls, plus a per-track context menu for
 * ringtone, notification and alarm sounds, sharing, downloads and track info. Playback runs in
 * AudioService and downloads in AudioCacheService; onStart binds both and registers the local
 * broadcast receivers, and onStop unbinds and unregisters them. The list is either built straight
 * from the resources or, when Playlist.isExpandable says so, obtained from
 * Audio598316_PlaylistManager: load first, expand on PLAYLIST_NOT_LOADED, with the result read
 * from that manager's static current-playlist slot. Track details are fetched behind managed
 * dialog 3 and shown in managed dialog 2, whose text lives in the trackInfo fields so it survives
 * recreation.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener, row-tap listener and row context-menu listener:
 * refreshPlaylistView passes this three times to the PlaylistAdapter constructor. So button
 * presses land in onClick, row taps in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio598316 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    private static boolean showHints = true;

    /**
     * Shared by every instance of the class; isParentReachable hands it this activity together
     * with a fixed string.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key must keep the
     * same string on both sides, or restored values fall back to null, false or 0.
     */
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Group ids for the track context menu. Each entry carries its action in the group id and its
     * track index in the item id, and onContextItemSelected switches on the group. For that reason
     * all fourteen values, including the four named as menu items, must stay distinct. Any other
     * group falls through to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ALL = 15;
    private static final int CONTEXT_MENU_GROUP_PLAY_OFFLINE = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int PAUSE_MENU_ITEM = 16;
    private static final int STOP_MENU_ITEM = 17;
    private static final int START_FROM_BEGINNING_MENU_ITEM = 18;
    private static final int DELETE_MENU_ITEM = 19;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * The first three values serve both as the permission request code and as the pending ringtone
     * type. onRequestPermissionsResult and setSoundWithPermission map them back to RingtoneManager
     * types. The value 50 is the separate activity-result code for the write-settings screen.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle, and several paths compare it with the no_track string to decide whether to
     * overwrite the title.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate asks NavigationHelper. Its title is the fallback text when sharing
     * has nothing better.
     */
    int activityIndex = -1;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the visible one
     * instead of stacking another toast.
     */
    private Toast toast = null;

    // icon colors for tinting
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;

    //  service
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, which keeps onStart and playTrack from binding twice and tells onStop
     * to unbind even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Null until cacheConnection connects, and set back to null in onStop. Menu building and
     * CacheSyncTask test it to know whether the cache can be queried.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set to true in onStart before the bind completes, so a second onStart does not bind again
     * and onStop unbinds.
     */
    private boolean cacheBound;
    private CacheConnectionHolder cacheConnectionRef;

    //  broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    //  menu flags

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    //  views
    private CacheSyncTask cacheTask;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Toggled by the title blinker on each tick; decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean titleVisible = false;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view inflated for dialog 2. It is kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of dialog 2. showTrackInfo, TrackMetadataCallback and MetadataErrorRunnable fill
     * them before calling showDialog(2), and onPrepareDialog reads them. An empty value hides that
     * row. They are saved in the bundle, so a recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel.
     * onSaveInstanceState reads the scroll position only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info dialog 3 is looking up. onPrepareDialog for dialog 3 reads it to start the
     * lookup. It is saved as a Parcelable, so a recreated activity both re-runs the lookup and
     * loads the saved list with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Lookup now running for pendingItem. Cancelling dialog 3 and onDestroy cancel it; results
     * clear it through cancelTrackInfoRequest.
     */
    CancellableTask pendingTask;
    /**
     * Stream address whose status page last failed with one of the two codes
     * ShoutcastInfoCallback.onError keeps. isNewBadHtml compares against it so the same stream is
     * not queried again. It is volatile so a write from whatever thread runs onError is seen by
     * readers, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; callbacks use it to reach dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time text between visible and invisible, making the position
     * blink while playback is paused. The tick does nothing before currentTimeView has been found.
     * stopTitleBlink sets the view back to visible so it never stays hidden.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (titleVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
            }
        });

    //  playlist
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or player connection starts track 0, provided the
     * service is stopped or paused on another list. Both paths set it back to false.
     */
    private boolean refreshPlaylistPending;
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item, or null before the menu exists or when refresh was removed.
     * showRefreshAction swaps its view for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that could not be shown yet because the menu did not exist.
     * onCreateOptionsMenu replays it, and it is saved in the bundle.
     */
    private boolean progressActive;
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, by whichever of refreshPlaylistView and onServiceConnected first has both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    // ********************************************************
    // utilities
    // ********************************************************

    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        // A null item leaves the inner text empty, so the result is the listening_to string with
        // an empty argument.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + year;
                        }
                    }
                    nowPlayingText = nowPlayingText + ")";
                }

                if (item.isRemoteFile()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                // With no title, only the uri is used: no parenthesis and no second copy of the
                // uri.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // This is the single return, so every result passes through the listening_to format.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the type and index first because the result may arrive later through the rationale
     * dialog, onRequestPermissionsResult or onActivityResult. When storage permission is already
     * granted, the sound is set at once and both pending values go back to -1.
     */
    private void setSoundWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        // Any result other than PERMISSION_GRANTED takes the request path.
        if (ContextCompat.checkSelfPermission(this,
                                       "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, an explanation dialog comes first. OK asks for
            // the permission and Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                      new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending ringtone type, so
                                    // onRequestPermissionsResult can tell which sound to set.
                                    ActivityCompat.requestPermissions(Audio598316.this,
                                                                      new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                      pendingRingtoneType);
                                    break;
                                default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                                      new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly, again with the
                // ringtone type as the request code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  ringtoneType);
            }
        } else {
            // Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types. Any
            // other value sets nothing but still clears the pending values.
            switch (ringtoneType) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list for this screen, passing the
     * age limit chosen by the caller. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.action.LOAD", null,
                                   this, Audio598316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME",
                        "Audio598316_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives stream status results from ShoutcastInfoCallback. Clearing the pending fields first
     * means onSaveInstanceState no longer stores the item, so a recreation will not restart the
     * lookup. The dialog work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; it is removed before dialog 2 is shown.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // The comparison with ShoutcastInfo.empty() is by reference. The isNewBadHtml
                    // path passes that same call's result, which takes the no-info branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String cr = System.getProperty("line.separator");
                        // A song title goes two line breaks below the title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + cr + cr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 picks the offline text and any other value the
                        // online text. Listener counts and bitrate follow, one per line, joined by
                        // the system line separator.
                        shoutcastInfo = getString((info.serverStatus == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + cr +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + cr +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + cr +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no artist, album or year here, so those rows are blanked and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top instead of reusing a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
    }

    /**
     * Forgets the lookup without cancelling it. It is called once a result has arrived, so nothing
     * is left to cancel.
     */
    void cancelTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Only resets the saved scroll offset, so the next dialog 2 opens at the top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Drops an info dialog still built for another track, so showDialog builds its views anew. */
    void refreshTrackInfoViews() {
        removeDialog(2);
    }

    /**
     * The mode is shown mainly by tint. SHUFFLE keeps the current drawable and uses the primary
     * color; SEQUENTIAL and any other value reset the shuffle drawable with the secondary color.
     * Nothing happens if the indicator is not in the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to this activity's list, then to the service's list, then updates the icon
     * and redraws the rows. Finally it stores the enum name under PLAYLIST_MODE, which
     * getShuffleMode reads first, so the stored choice wins over the mode any list carries.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled on its own only when it differs from ours per
            // hasSameContents, or when we have no list, so the same list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameContents(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The name is written with commit, so it is on disk before the method returns;
        // loadSavedShuffleMode parses it back with valueOf.
        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Only the indicator button passes a message; the options-menu path passes null, so it
        // shows no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ by tint, secondary versus
     * primary; ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * The service gets the mode before the local list, then the icon is updated. The enum name is
     * stored under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener handles both buttons, so each caller switches on whichButton. The cancel
     * listener covers back and outside touches, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * The pause button shows only when playback is on and the service plays this activity's list,
     * and exactly one of play and pause is visible. Both views are looked up lazily and skipped if
     * absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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

    /**
     * Resolves a cache entry name to a path through the cache service and checks that the file
     * exists. It is false when the service is unbound or the name is null or empty. CacheSyncTask
     * calls it from its background pass.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when the uri differs from the last stream whose status page failed; a null uri gives
     * false. Dialog 3 uses it to skip a lookup already known to fail.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // ********************************************************
    // private methods
    // ********************************************************

    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request and explains it in a dialog. OK opens the system screen for managing
     * write settings for this package, with request code 50; onActivityResult then resumes the
     * request. Cancel, back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                              new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev455392.app1038549"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                }
                                break;
                            default: {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            }
                        }
                    },
                              new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A swatchColor of -1 means no swatch: primary then comes from the toolbar theme's primary
     * text color, or stays unchanged when that theme attribute does not resolve. Secondary is
     * derived from primary through the theme, or equals primary without it. Main controls and time
     * texts take primary; shuffle and repeat take secondary.
     */
    private void applyThemeColors(int swatchColor) {
        int themeId;
        if (swatchColor == -1) {
            themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryIconColor =
                    ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, themeId));
            }
        } else {
            primaryIconColor = swatchColor;
        }
        secondaryIconColor = primaryIconColor;
        themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryIconColor =
                ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), primaryIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(primaryIconColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryIconColor);
        }
    }
    /**
     * -1 in either field means no sound request is waiting. onActivityResult resumes only when
     * both are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones only, that the device has telephony.
     * Each failure shows a long toast. On success SetRingtoneService is started with the item, the
     * list's folder and the type, and its answer reaches SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem sound = null;
                if (playlist.isValidIndex(index)) {
                    sound = playlist.getItem(index);
                }
                if (sound != null) {
                    if (sound.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on devices without a phone.
                        if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_ITEM",
                                            sound);
                            intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and skips silently when the layout lacks it.
     */
    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * Marks the index current in the list, but reads the item through the adapter. Nothing is
     * played while the service is unbound, because audioService is set only on connection. The
     * whole list goes to the service with auto-resume off, and the play action carries the index.
     * startService comes before binding, so the service is started and not only bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem selectedSound = null;
        PlaylistAdapter playlistAdapter =
            (PlaylistAdapter) playlistView.getAdapter();
        if (playlistAdapter != null) {
            selectedSound = playlistAdapter.getItem(index);
        }
        if (selectedSound != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent startIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
                startIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX",
                                     index);
                startService(startIntent);
                // Dropping the cached view makes updatePlayerUi see a null title view and rewrite
                // the title from the service's now-playing text.
                trackTitleView = null;
                // When not yet bound, onServiceConnected will refresh the UI; when bound, the
                // refresh happens here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playerConnection,
                                Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; anything else throws
     * IllegalArgumentException. Every caller of setRingtone passes one of those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " +
                                               ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The empty
     * playlist, carrying name, modes and owner class, is handed over through setCurrentPlaylist,
     * and this must happen before startService. The manager saves after expanding. Completion
     * arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.action.EXPAND",
                       null, getApplicationContext(),
                       Audio598316_PlaylistManager.class);
        // The empty list carries the same name, creation mode, modes and owner class used when
        // onCreate builds the list directly.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio598316/playlist_2";
        playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio598316_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio598316_track_files);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio598316_track_titles);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio598316_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio598316_track_types);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME",
                        "Audio598316_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        // The spinner stays until PlaylistManagerReceiver calls hideRefreshAction on
        // PLAYLIST_EXPANDED or on ERROR with ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * The first call creates the adapter with the row layout and attaches the cache if bound;
     * later calls only swap in the current playlist. After restoring the scroll position, it may
     * start playback. That happens only when the service is stopped, or paused on a different
     * list, so running playback is never interrupted.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (playlistView.getAdapter() == null) {
            adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598316);
            if (audioCacheService != null) {
                adapter.setCache(audioCacheService);
            }
            playlistView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An intent-requested track is consumed whether or not it plays. Example:
            // AutoPlayTrack 3 while the service is paused on this same list plays nothing, and
            // autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playingListMatches =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingListMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!refreshPlaylistPending) {
                return;
            } else {
                boolean playingListMatches =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingListMatches)) {
                    playTrack(0);
                }
            }
            refreshPlaylistPending = false;
        }
    }

    /**
     * A fixed-name preferences file, unlike the activity-private one used for the list position.
     * Shuffle and repeat modes are stored here.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app1038549.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns null only when the preferences object is null; a missing key
     * yields OFF. So the playlist and service fallbacks run only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string must be a RepeatMode constant name, as setRepeatMode writes it; any other
     * string makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sp = getPlayerPrefs();
        return (sp != null) ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                                                                  Playlist.RepeatMode.OFF
                                                                  .name())) : null;
    }

    /**
     * Same rule as the repeat mode: PLAYLIST_MODE must hold a ShuffleMode name, and a missing key
     * yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sp = getPlayerPrefs();
        return (sp != null) ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                                                                   Playlist.ShuffleMode.SEQUENTIAL
                                                                   .name())) : null;
    }

    /**
     * Reads the row index saveListPosition stored in the activity's own preferences, defaulting to
     * the first row.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * reports -1. It also stores the list's player state and current track. Called from onPause
     * and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a list exists and isSamePlaylist matches them. Most
     * player UI paths and the service receiver check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // hands the given playlist to the service, keeping the current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers pass the playlist field itself, so this compares the service's list with
                // the new one. When they already match, only the state is copied and the list
                // handed over.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing some other list, so it is left alone entirely.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item is the one the
                    // service reports as current. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by uri, ending at -1 when neither is
                    // found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                           audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The binder is a WeakBinder, so the service comes from a weak reference and can be null;
     * every later use is guarded. The UI is refreshed, and the time starts blinking if the service
     * is paused on this list. Then the two lists are reconciled and any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder binder) {
                audioService =
                    (AudioService) ((WeakBinder) binder).reference.get();
                serviceBound = true;
                updatePlayerUi();
                if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                    startTitleBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist =
                        audioService.getPlaylist();
                    // A service with no list or an empty one simply receives this activity's list.
                    if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // For the same list, this activity switches to the object the service
                        // returned and the adapter shows that object.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The requested track plays here without the stopped-or-paused check that
                    // refreshPlaylistView applies.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPlaylistPending = false;
                    } else if (refreshPlaylistPending) {
                        playTrack(0);
                        refreshPlaylistPending = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

    /**
     * The cache service comes through the same weak reference. The shared cache file is selected
     * before this screen's cache file is merged into it, the adapter gets the service so rows can
     * show download state, and a new CacheSyncTask starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder binder) {
                audioCacheService =
                    (AudioCacheService) ((WeakBinder) binder).reference
                    .get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio598316_cache.dat");
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(audioCacheService);
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio598316.this;
                cacheTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The adapter loses the cache, so rows stop querying a service that is gone.
                cacheBound = false;
                cacheConnectionRef = null;
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(null);
                }
            }
        };

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * counts as having it.
     */
    private boolean hasTelephony() {
        boolean hasFeature = true;
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasFeature = false;
            }
        }
        return hasFeature;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only media and every other state count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean valid = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            valid = true;
        }
        return valid;
    }

    /**
     * With the refresh item present, its view becomes the progress layout and progressActive turns
     * false. Without it, progressActive turns true so onCreateOptionsMenu shows the spinner once
     * the menu exists.
     */
    private void showRefreshAction() {
        boolean noMenuItemYet = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            noMenuItemYet = false;
        }
        progressActive = noMenuItemYet;
    }

    /**
     * Clears both the progress view and the flag, so a later menu rebuild does not bring the
     * spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView((View) null);
        }
        progressActive = false;
    }

    /**
     * Looks the seek bar up on every call because onStop drops it. If the service is missing or
     * plays another list, everything resets to 0:00 and no_track and the rows are redrawn.
     * Otherwise the bar is enabled and, for a loaded track, its maximum, position and both time
     * texts come from the service.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it was never set, was dropped by playTrack or
                // onStop, or shows no_track. A more specific text such as an error message stays.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                String currentDuration = "0:00";
                // A position of -1 means the service has none, so the bar shows 0 and the text
                // 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    currentDuration =
                            FormatUtils.formatDurationMillis(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentDuration);
                int duration = audioService.getDuration();
                String totalDuration = "0:00";
                if (duration != -1) {
                    totalDuration =
                            FormatUtils.formatDurationMillis(duration);
                }
                setTotalTimeText(totalDuration);
                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop in progressUpdater, which re-posts itself
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each call. fromUser filters out the setProgress calls
            // made by polling and broadcasts, so only a drag seeks, and only when the service
            // plays this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar,
                                                      int progress,
                                                      boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list travels through the manager's static slot, so setCurrentPlaylist must run before
     * startService; the manager then writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.action.SAVE", null,
                                   this, Audio598316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME",
                        "Audio598316_playlist.json");
        Audio598316_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping requires the time view. It is set back to visible so a stop in mid-blink does not
     * leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs every 1000 ms while the service reports playing. It ends when playback stops or when
     * the service or the seek bar is null; onStop nulls the bar, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null || seekBar == null) {
                    return;
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

    /**
     * Background pass that reconciles cache records with Wi-Fi state, file presence and playback.
     * It returns whether any record changed so onPostExecute can redraw the rows. The activity
     * field must be set before execute; doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio598316 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                // Network state is read once per pass, so every track in a pass sees the same
                // values.
                boolean onWifi = ConnectivityUtils.isWifiConnected();
                boolean networkAvailable =
                    ConnectivityUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean playingCurrentSet =
                        activity.playlist.isSamePlaylist(activity.audioService
                                                               .getPlaylist());
                    // When the service plays another list, the current item is replaced by an
                    // empty one, and the play-status rules below do not apply to any track.
                    AudioItem playingItem = playingCurrentSet
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        // onStop's cancel(true) takes effect here, ending the pass at the next
                        // track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem sound =
                            activity.playlist.getItem(index);
                        if (sound != null) {
                            String filename = sound.uri;
                            boolean trackMatches =
                                sound.isSameTrack(playingItem);
                            if (activity.audioCacheService.isInCache(filename)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(filename);
                                // A downloaded item stays pinned only while on Wi-Fi and its file
                                // exists. Example: on mobile data every downloaded item is
                                // unpinned and changed becomes true.
                                if (cacheItem.downloaded) {
                                    boolean passesPinnedCondition =
                                        onWifi &&
                                        activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!passesPinnedCondition) {
                                        activity.audioCacheService.setPinned(filename,
                                                                         false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                           CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean passesStatusCondition =
                                        onWifi &&
                                        activity.isCachedFileAvailable(cacheItem.filename);
                                    if (passesStatusCondition) {
                                        activity.audioCacheService.setPinned(filename,
                                                                         true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename,
                                                                         CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status =
                                    cacheItem.status;
                                // Queued downloads start only with a network, and
                                // never for live streams or items that cannot be downloaded.
                                if (networkAvailable &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                    if (sound.isDownloadable() && !sound.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAutoplay(sound.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                           status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingCurrentSet ||
                                        !trackMatches) {
                                        activity.audioCacheService.setStatus(filename,
                                                                         CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs after the resets above, so the track actually playing ends
                            // the pass marked STREAMING or PLAYING according to isStreaming, or
                            // PAUSED.
                            if (playingCurrentSet && trackMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService
                                        .isStreaming()) {
                                        activity.audioCacheService.setStatus(filename,
                                                                             CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filename,
                                                                             CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService
                                           .isPaused()) {
                                    activity.audioCacheService.setStatus(filename,
                                                                         CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the pinning rules apply: no queued
                    // download is started and no play status changes.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem sound =
                            activity.playlist.getItem(index);
                        if (sound != null) {
                            String filename = sound.uri;
                            if (activity.audioCacheService.isInCache(filename)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean passesPinnedCondition =
                                        onWifi &&
                                        activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!passesPinnedCondition) {
                                        activity.audioCacheService.setPinned(filename,
                                                                         false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                           CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean passesStatusCondition =
                                        onWifi &&
                                        activity.isCachedFileAvailable(cacheItem.filename);
                                    if (passesStatusCondition) {
                                        activity.audioCacheService.setPinned(filename,
                                                                         true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename,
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. Rows are redrawn only when the pass
            // finished uncancelled and changed something.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter =
                    activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for state, position, now-playing text, track-change and error
     * broadcasts. Every broadcast is ignored unless the service plays this activity's list, so
     * another screen's playback leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue =
                    intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.STATE");
                // The state extra must hold a PlayerState constant name; valueOf throws on
                // anything else, null included.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                case Playing: {
                        // Playing does a full refresh, which also restarts position polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                    }
                    break;
                // Stopped resets position and buttons and clears the title to an empty string,
                // unless it already shows no_track.
                case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                // While preparing, the pause button already shows and the position is reset.
                case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                }
                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress =
                        intent.getIntExtra("com.mivorio.dev455392.app1038549.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                }

            } else if ("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                    intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // when stopped, clear the title unless it already shows "no track"
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev455392.app1038549.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns the result broadcasts of SetRingtoneService, started by setRingtone, into short
     * toasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.ringtone_set));
            } else if ("com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_ringtone));
            }
        }
    }

    /**
     * Handles the manager's load, expand, save and error broadcasts. The resulting list is taken
     * from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service is bound and holds
                // no list or the same one as before. Example: an unbound service gives false, so
                // the service is not touched below.
                boolean playingCurrentList = true;
                if (audioService == null || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingCurrentList = false;
                }
                // Modes are read before the swap, so the stored preferences override whatever
                // modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio598316_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded path saves at once. The expanded path below does not, because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    // playingCurrentList can be true only when audioService was non-null, so this
                    // call cannot hit a null service.
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved or usable, so the list is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentList = true;
                if (audioService == null || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingCurrentList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                    Audio598316_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot held no list.
                hideRefreshAction();

            } else if ("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name for valueOf. Only
                // ERROR_EXPANDING hides the spinner; other statuses change nothing.
                String statusValue = intent.getStringExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered for status change, downloaded, deleted and loaded broadcasts from the cache
     * service, and treats them all the same way.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache status and progress, so they are redrawn.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // ********************************************************
    // overrides
    // ********************************************************

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598316_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // ********************************************************
    // Activity overrides
    // ********************************************************

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType,
                                               pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, restores saved state, and then gets the playlist either
     * from the manager or straight from resources. Theme colors come last, using theme defaults
     * until onToolbarSwatchReady supplies a swatch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers all receivers with it.
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598316_activity_title);
        // The control buttons are looked up only after the stub is inflated, so views from the
        // inflated layout can be found.
        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id instead of getting a new one.
            stub.setInflatedId(View.NO_ID);
            View loadedControls =
                stub.inflate();
            if (loadedControls == null) {

                stub.setVisibility(View.GONE);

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
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Set here before anything else runs; many methods call playlistView.getAdapter() without
        // a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = NavigationHelper.getActivityIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            // restore state
            wasShowingTrackInfo =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            // Keeps a stream whose status page failed from being queried again after recreation.
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem =
                (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);
            // A non-null item means a lookup was in progress when the activity was destroyed;
            // dialog 3 restarts it.
            wasGettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable =
                savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPlaylistPending = false;
        // When the manager is idle, an expandable list is loaded. The age limit is 0 when a
        // track-info dialog was showing or loading, and otherwise 24*60*60*1000 = 86,400,000 ms,
        // one day. A non-expandable list is built directly and shown at once.
        if (!Audio598316_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                                               R.array.Audio598316_track_types,
                                               R.array.Audio598316_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((wasShowingTrackInfo ||
                              wasGettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Builds the list straight from the four resource arrays, using the same name
                // string as expandPlaylist.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio598316/playlist_2";
                playlistBuilder = playlistBuilder.fromResources(this,
                                                                R.array.Audio598316_track_files,
                                                                R.array.Audio598316_track_titles,
                                                                R.array.Audio598316_track_descriptions,
                                                                R.array.Audio598316_track_types);
                playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list. The expandable flag
            // is computed only on a fresh start, because restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                                   R.array.Audio598316_track_types,
                                                   R.array.Audio598316_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio598316_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * A preferredColor of -1 means no swatch, and the control background is left alone. textColor
     * goes to applyThemeColors, where -1 likewise falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int preferredColor,
                                        int textColor) {
        if (preferredColor != -1) {
            toolbarColor = preferredColor;
            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Item id is the track index and group id the action, as onCreateItemContextMenu adds them. An
     * id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumeEvent = false;
        int index = item.getItemId();
        if (index != -1) {
            consumeEvent = true;
            int groupId = item.getGroupId();
            switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                    // Setting a sound is two-step: write-settings access first, then storage
                    // permission inside setSoundWithPermission.
                    if (ringtoneAllowed) {
                        // Writing system settings is checked before storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                        } else {
                            // request permission if we don't have it
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                        } else {
                            // request permission if we don't have it
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                        } else {
                            // request permission if we don't have it
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                        }
                    }
                }
                break;
            // Shares the item's now-playing text through ACTION_SEND, or shows a toast when the
            // list or item is missing.
            case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        String text = null;
                        Intent intentShare = null;
                        if (playlist != null) {
                            AudioItem sound =
                                playlist.getItem(index);
                            if (sound != null) {
                                text = buildNowPlayingText(sound);
                                if (text.length() == 0) {
                                    text =
                                            getString(R.string.listening_to,
                                                      NavigationHelper.getActivityTitle(this,
                                                                                        activityIndex));
                                }
                                intentShare =
                                        new Intent(Intent.ACTION_SEND);
                                intentShare.setType("text/plain");
                                intentShare.putExtra(Intent.EXTRA_TEXT,
                                                     text);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intentShare != null) {
                            startActivity(intentShare);
                        }
                    }
                }
                break;
            // Builds a play request for the track (index, player type 0, playlist id, manager
            // prefs name, optional title) plus a PendingIntent that reloads this screen's saved
            // list. Both go to the cache service with the download. Items that are not
            // downloadable, or are live streams, are ignored.
            case CONTEXT_MENU_GROUP_PLAY_OFFLINE: {
                    if (playlist != null) {
                        final AudioItem sound =
                                playlist.getItem(index);
                        if (sound != null && sound.isDownloadable() &&
                            !sound.type.isLiveStream()) {
                            // The play and load PendingIntents get separate ids from IdGenerator.
                            // A PendingIntent's identity includes its request code, so distinct
                            // ids keep one from matching or replacing the other.
                            int requestCode = IdGenerator.nextId();
                            final String soundTitle = sound.title;
                            Intent playIntent =
                                new Intent("com.mivorio.dev455392.app1038549.audio.action.PLAY",
                                           null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX",
                                                index);
                            playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE",
                                                0);
                            playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_ID",
                                                playlist.id);
                            playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio598316_PlaylistManager.getPrefsName());
                            if (soundTitle != null && !soundTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TITLE",
                                                    soundTitle);
                            }
                            Intent loadIntent =
                                Audio598316_PlaylistManager.buildLoadIntent(this,
                                                                             "Audio598316_playlist.json");
                            playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(),
                                                                         loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            final PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise it is
                                // started with a DOWNLOAD intent whose extras carry the same uri
                                // and play request.
                                if (audioCacheService != null) {
                                    audioCacheService.download(sound.uri, false, true,
                                                                       playPendingIntent);
                                } else {
                                    Intent intent =
                                        new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI",
                                                    sound.uri);
                                    intent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY",
                                                    true);
                                    intent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(Audio598316.this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Plain download: a direct call when bound, otherwise a DOWNLOAD intent with AUTOPLAY
            // set to false. Live streams and non-downloadable items are ignored.
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem sound =
                                playlist.getItem(index);
                        if (sound != null && sound.isDownloadable() &&
                            !sound.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAutoplay(sound.uri,
                                                                   false);
                            } else {
                                Intent intent =
                                    new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI",
                                                sound.uri);
                                intent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem sound = playlist.getItem(index);
                        if (sound != null) {
                            audioCacheService.cancelDownload(sound.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_ALL: {
                    playTrack(index);
                }
                break;
            // Only records the item and opens dialog 3. onPrepareDialog for dialog 3 starts the
            // actual lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem sound =
                                playlist.getItem(index);
                        if (sound != null) {
                            pendingItem = sound;
                            showDialog(3);
                        }
                    }
                }
                break;
            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track; otherwise nothing happens.
            case PAUSE_MENU_ITEM: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                Intent intent =
                                    new Intent(audioService.getPauseAction(), null,
                                               this,
                                               audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case STOP_MENU_ITEM: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                Intent intent =
                                    new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // For the playing track both the player position and the cached progress go to 0. For
            // another track only the cached progress resets, and only when the cache is bound.
            // Rows are redrawn when either reset happened.
            case START_FROM_BEGINNING_MENU_ITEM: {
                    boolean progressReset = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                                progressReset = true;
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                                progressReset = true;
                            }
                        }
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, directly when bound or through a DELETE intent to
            // the cache service.
            case DELETE_MENU_ITEM: {
                    if (playlist != null) {
                        final AudioItem sound =
                                playlist.getItem(index);
                        if (sound != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(sound.uri);
                            } else {
                                Intent intent =
                                    new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI",
                                                sound.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            default: {
                    consumeEvent = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            consumeEvent = super.onContextItemSelected(item);
        }
        return consumeEvent;
    }

    /**
     * pendingItem is stored only when non-null, so onCreate can tell a lookup in progress by the
     * key's presence. The scroll offset is read from the live dialog view only while dialog 2 is
     * showing; otherwise the key is absent and restore uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(STATE_GETTING_INFO, pendingItem);
        }
        bundle.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION,
                         trackInfoDescription);
        bundle.putBoolean(STATE_START_PROGRESS, progressActive);
        bundle.putBoolean(STATE_NEED_REFRESH, refreshNeeded);
        bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The share action is either promoted to the toolbar with its icon or removed. The refresh
     * item is kept only when refreshNeeded, and a spinner that was waiting for the menu is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat items follow the current
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null) {
                int selection = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(selection);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatMenu = repeatGroup.getSubMenu();
            if (repeatMenu != null) {
                int selection = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    selection = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selection = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selection = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = repeatMenu.findItem(selection);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumeEvent = false;
        switch (item.getItemId()) {
        // Scrolls to the list's current track, or shows a toast when the list has none.
        case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                }
                consumeEvent = true;
            }
            break;
        case R.id.share: {
                // Uses the service's now-playing text, skipping no_track, plus the uri for a
                // remote file. Without a loaded track it uses the list's current item; with
                // neither it falls back to the activity title.
                String streamText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                        !text.equals(getString(R.string.no_track))) {
                        streamText = getString(R.string.listening_to, text);
                    }
                    AudioItem sound = audioService.getCurrentItem();
                    if (sound != null && sound.isRemoteFile()) {
                        if (streamText.length() > 0) {
                            streamText = streamText + " ";
                        }
                        streamText = streamText + sound.uri;
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    streamText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (streamText.length() == 0) {
                    streamText =
                            getString(R.string.listening_to,
                                      NavigationHelper.getActivityTitle(this,
                                                                        activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, streamText);
                startActivity(intent);
                consumeEvent = true;
            }
            break;
        // Saves the scroll position first so the rebuilt list reopens at the same row.
        case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                consumeEvent = true;
            }
            break;
        case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                   audioService.getClass());
                    startService(intent);
                }
                consumeEvent = true;
            }
            break;

        // The shuffle items leave consumeEvent false, so the superclass call at the end also
        // receives them.
        case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumeEvent = false;
            }
            break;
        case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumeEvent = false;
            }
            break;
        // The repeat items act only when a list exists.
        case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumeEvent = true;
                }
            }
            break;
        case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumeEvent = true;
                }
            }
            break;
        case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumeEvent = true;
                }
            }
            break;
        default:
            break;
        }
        // Any item not consumed above is offered to the superclass.
        consumeEvent = consumeEvent || super.onOptionsItemSelected(item);

        return consumeEvent;
    }

    /**
     * Routes the control buttons. Play starts the list at its current index, or 0 without a list.
     * Previous and next go to the service when it plays this list and otherwise only move the
     * list's current index. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
                startIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX",
                                     playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(), null, this,
                               audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this,
                               audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPreviousAction(), null,
                               this, audioService.getClass());
                startService(intent);
                return;
            }
            // Without playback of this list, previous only moves the highlighted track and
            // redraws; nothing plays.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(), null,
                               this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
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
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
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
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Every entry gets the row index as its item id, which onContextItemSelected reads back. Rows
     * with an invalid index get no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
                          R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0,
                          R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0,
                          R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0,
                          R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
                          R.string.audio_context_menu_share);
            }
            // The download items, as the Podcast screen offers them, once the cache service is
            // bound; the player items for the track the service plays from this list.
            if (audioCacheService != null && selected != null && selected.isDownloadable()
                && !selected.type.isLiveStream()) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(selected.uri);
                // A cached file offers play and delete; a queued or downloading track offers
                // cancel; anything else offers download-and-play and plain download.
                if (audioCacheService.hasCachedFile(selected.uri)) {
                    menu.add(CONTEXT_MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    menu.add(DELETE_MENU_ITEM, index, 0, R.string.audio_context_menu_delete);
                } else if (status == CacheItem.CacheStatus.QUEUED
                           || status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
                              R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_PLAY_OFFLINE, index, 0,
                              R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, index, 0,
                              R.string.audio_context_menu_download);
                }
            }
            // Player entries appear only for the track the service is currently playing from this
            // list.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                menu.add(PAUSE_MENU_ITEM, index, 0, R.string.audio_context_menu_pause);
                menu.add(STOP_MENU_ITEM, index, 0, R.string.audio_context_menu_stop);
                menu.add(START_FROM_BEGINNING_MENU_ITEM, index, 0,
                          R.string.audio_context_menu_rewind);
            }
        }
    }

    /**
     * The request code selects the sound type. An empty grantResults, as from an interrupted
     * request, counts as denied. The pending values are cleared after every code, including the
     * unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_SET_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_PERMISSION_SET_ALARM_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                                             grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position while the views still exist.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player service without starting it, and starts and binds the cache service. It
     * registers each receiver whose field is null and finally syncs the play and pause buttons
     * with the service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                new Intent("com.mivorio.dev455392.app1038549.audio.action.START", null, this,
                           AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads go on after onStop.
        if (!cacheBound) {
            // Set before the bind completes, so a repeated onStart cannot bind twice and onStop
            // still unbinds.
            cacheBound = true;
            Intent intent =
                new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.START", null,
                           getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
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
            localBroadcastManager.registerReceiver(audioServiceReceiver,
                                                             intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                                             intentFilter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev455392.app1038549.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                                             intentFilter);
        }

        // enforce state for play/pause icons
        updatePlayerUi();

    }

    /**
     * Only an expandable list is refreshed. A status of EXPANDED expands again, SAVED reloads with
     * the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestarted();
            PlaylistStatus status =
                Audio598316_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it cancels
     * the cache pass, unbinds both services and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio598316_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared so menus and row logic treat the cache as unbound until the next connection.
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views ends progressUpdater's loop and makes the next UI refresh look them
        // up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Managed dialogs: showDialog builds a dialog once through this method and calls
     * onPrepareDialog on every show, so removeDialog is what forces a rebuild. Dialog 2 shows
     * track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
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
            }
            break;
        case 3: {
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling only cleans up when a lookup is actually running.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 fills each row from the trackInfo fields, hiding its heading, line and text when
     * the value is empty. Dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }
                View heading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View line =
                    trackInfoView.findViewById(R.id.artist_line);
                text =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; the saved offset is applied only when a description is shown.
                            scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0,
                                                        trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info lookup for pendingItem; with no item it removes itself
            // and says so. Results land in the trackInfo* fields and then open dialog 2.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, the status page is queried unless this stream last failed, in
                // which case the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        final ShoutcastInfoCallback listener = new ShoutcastInfoCallback(this, item);
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    final TrackMetadataCallback listener = new TrackMetadataCallback(this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask task =
                            new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String audioPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The list's folder prefixes the asset path. Example: folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                            // the uri as it is.
                            if (folder != null &&
                                !"".equals(folder)) {
                                audioPath =
                                        folder + "/" + audioPath;
                            }
                            AssetFileDescriptor afd =
                                getAssets().openFd(audioPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fields are cleared and a
                            // posted MetadataErrorRunnable opens the dialog with title and
                            // description only.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            handler.post(new MetadataErrorRunnable(this, item));
                        }
                    } else {
                        final LocalMetadataTask task =
                            new LocalMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Prepared with no item, for example after the lookup was already cleared, dialog
                // 3 is closed and an error toast is posted.
                handler.post(new DismissTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so its callback does not reach a destroyed activity, then drops
        // the item and service references.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same layout onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);
    }

    /**
     * Receives stream status results for one item. A successful result goes through showTrackInfo,
     * which posts to the handler.
     */
    static final class ShoutcastInfoCallback implements Callbacks.Listener {
        final Audio598316 activity;
        final AudioItem item;

        ShoutcastInfoCallback(Audio598316 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoReceived(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String streamUrl, int code) {
            // Only these two codes keep streamUrl as lastBadHtml. Other codes are dropped.
            if (code == ShoutcastInfoTask.NOT_A_STATUS_PAGE || code == ShoutcastInfoTask.NO_STATUS_PAGE) {
                activity.lastBadHtml = streamUrl;
            }
        }
    }

    /**
     * Receives file or asset metadata for one item and opens dialog 2 with it. It closes dialog 3
     * and clears the pending fields first. Null details blank the artist, album and year rows, and
     * the item's own title and description are always used.
     */
    static final class TrackMetadataCallback implements DialogCallback{

	TrackMetadataCallback(Audio598316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackDetails(TrackDetails details){
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
        activity.trackInfoTitle = this.item.title;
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
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		// Removing the old dialog 2 before showDialog makes onCreateDialog build a fresh one,
		// which onPrepareDialog then fills.
		activity.refreshTrackInfoViews();
        activity.showDialog(2);
	}
    final Audio598316 activity;
    final AudioItem item;
    }

    /**
     * Posted when the asset cannot be opened. It closes dialog 3 and rebuilds dialog 2 with only
     * the item's title and description.
     */
    static final class MetadataErrorRunnable implements Runnable {

	MetadataErrorRunnable(Audio598316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.refreshTrackInfoViews();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
        activity.updateTrackInfo();
		activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
    final Audio598316 activity;
    final AudioItem item;
    }

    /**
     * Closes dialog 3 and shows a toast saying track info is unavailable; onPrepareDialog posts it
     * when no item is pending.
     */
    static final class DismissTrackInfoRunnable
	implements Runnable
    {

	DismissTrackInfoRunnable(Audio598316 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
        activity.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Audio598316 activity;
    }
}
