/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent maps the sound
 * type to a shared folder. setSound inserts a media store row, copies the audio into it and sets
 * the row as the default sound. openAudio picks the source by track kind, and getDownloadedPath
 * briefly binds the cache service to find a remote track's file. Every failure ends in the ERROR
 * broadcast rather than an exception.
 */
package com.mivorio.dev455392.app1038549;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies a track's audio (an asset, a local file or the downloaded file of a remote track) into
 * the shared folder of the sound type, adds it to the media store and makes it the default sound
 * of that type. Answers with the local broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// A missing or unknown type leaves directory null, so nothing is written and ERROR is
		// sent.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
		boolean done = false;
		if(item != null && directory != null) {
			try {
				done = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type, directory);
			} catch(IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
	}

	/**
	 * The media store places the file in the type's shared folder (RELATIVE_PATH) from Android 10
	 * on; before that the file goes there by its path (DATA).
	 */
	private boolean setSound(AudioItem item, String folder, int type, String directory) throws IOException {
		InputStream in = openAudio(item, folder);
		try {
			// The display name is the last segment of the track's uri, for example bell.mp3 from
			// sounds/bell.mp3, and its extension gives the MIME type, which stays null for an
			// unknown extension.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// Exactly one of the three flags is true: the one for type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			ContentResolver resolver = getContentResolver();
			Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if(soundUri == null) {
				return false;
			}
			OutputStream out = resolver.openOutputStream(soundUri);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			// Runs only after the copy's stream has closed, so the default points at complete
			// audio.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			return true;
		} finally {
			in.close();
		}
	}

	/**
	 * Asset paths are relative to the playlist folder when one is set, as the screens open them.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if(item.isAsset()) {
			// For example, folder sounds and uri bell.mp3 open sounds/bell.mp3; a null or empty
			// folder opens the uri as given.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		// A remote track with no downloaded file gets an empty path, and FileInputStream then
		// throws FileNotFoundException, which ends in ERROR.
		return new FileInputStream(item.isLocalFile() ? Uri.parse(item.uri).getPath() : getDownloadedPath(item.uri));
	}

	/**
	 * Binds the cache service and waits on this worker thread for the downloaded file's path, ""
	 * when the track has no downloaded file.
	 */
	private String getDownloadedPath(final String uri) {
		// A one-element array lets the anonymous connection write the result, and the latch's
		// countDown and await make that write visible here.
		final String[] path = {""};
		final CountDownLatch connected = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// This callback comes on the main thread, which the waiting worker does not block;
				// the binder holds the service weakly, so it may be gone.
				AudioCacheService service = (AudioCacheService) ((WeakBinder) binder).reference.get();
				if(service != null && service.hasCachedFile(uri)) {
					path[0] = service.getFilePath(uri);
				}
				connected.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		if(bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE)) {
			try {
				// After ten seconds without a connection the wait gives up and the empty path
				// stands.
				connected.await(10, TimeUnit.SECONDS);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Unbinding is needed whenever bindService returned true, even after a timeout.
			unbindService(connection);
		}
		return path[0];
	}
}
