/*
 * Drives SetRingtoneService under Robolectric and checks what it leaves behind: the system sound
 * setting, the media-store entry that setting points to, the copied file and the local broadcasts
 * it sends. setSound runs the service's work and then delivers its broadcasts to the receiver that
 * listen registers. soundEntry follows the setting's URI into the media store. Success and failure
 * are both judged by the exact list of actions in answers.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix of every extra key and broadcast action used here: the service's full class name and
	 * a dot.
	 */
	private static final String P = "com.mivorio.dev455392.app1038549.SetRingtoneService.";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Actions of the local broadcasts in arrival order; tests compare the whole list, so a
	 * missing, extra or repeated broadcast fails.
	 */
	private final List<String> answers = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
	}

	private void setSound(String uri, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Track one", "", AudioItem.TrackType.ASSET));
		intent.putExtra(P + "AUDIO_FOLDER", "audio");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// handleIntent runs the work on the test thread, but the local broadcasts it sends are
		// only posted; the idle below delivers them.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The media-store entry that the sound setting points at, after checking its file: a copy of track1 in the folder. */
	private ContentValues soundEntry(String setting, String folder) throws Exception {
		Uri uri = Uri.parse(Settings.System.getString(context.getContentResolver(), setting));
		ContentValues entry = new ContentValues();
		try(Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			DatabaseUtils.cursorRowToContentValues(cursor, entry);
		}
		File copy = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
		// The copy must sit in the folder named for the sound type and be exactly as long as the
		// asset, so a partial copy fails.
		assertEquals(folder, copy.getParentFile().getName());
		assertEquals(context.getAssets().openFd("audio/track1.wav").getLength(), copy.length());
		return entry;
	}

	@Test
	public void assetTrackBecomesTheRingtone() throws Exception {
		setSound("track1.wav", RingtoneManager.TYPE_RINGTONE);

		ContentValues entry = soundEntry(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES);
		assertEquals("1", entry.getAsString(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(Arrays.asList(P + "RINGTONE_SET"), answers);
	}

	@Test
	public void alarmTypeSetsTheAlarmSoundOnly() throws Exception {
		setSound("track1.wav", RingtoneManager.TYPE_ALARM);

		ContentValues entry = soundEntry(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS);
		assertEquals("1", entry.getAsString(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals("0", entry.getAsString(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The alarm case must leave the ringtone setting alone, which fresh Robolectric settings
		// report as null.
		assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(Arrays.asList(P + "RINGTONE_SET"), answers);
	}

	@Test
	public void unreadableAudioAnswersError() {
		// No such asset exists, so the service must send ERROR and set no notification sound.
		setSound("no-such-track.wav", RingtoneManager.TYPE_NOTIFICATION);

		assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		assertEquals(Arrays.asList(P + "ERROR"), answers);
	}
}
