/*
 * Tests the background tasks that fetch stream status and track tags, against the local media
 * server and Robolectric's metadata shadow. Each task reports through the listener or callback
 * below into answers, so a test sees what was delivered and in which order. finish waits for the
 * background work and then runs the main looper, where results are delivered.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	/**
	 * Callback results in order; an error is stored as its text and code joined by a space.
	 */
	private final List<Object> answers = new ArrayList<Object>();

	private final Callbacks.Listener listener = new Callbacks.Listener() {
		@Override public void onInfoReceived(ShoutcastInfo info) { answers.add(info); }
		@Override public void onError(String text, int code) { answers.add(text + " " + code); }
	};

	private final DialogCallback callback = new DialogCallback() {
		@Override public void onTrackDetails(TrackDetails details) { answers.add(details); }
	};

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception
	{
		// Waits at most 20 s for the background part (a timeout fails the test); results arrive
		// only once the main looper runs.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusAnswersTheServersFiguresOrFailsWithItsCode() throws Exception
	{
		MediaServer server = MediaServer.ensureStarted();
		HttpURLConnection[] listeners = new HttpURLConnection[2];
		try {
			for(int i = 0; i < listeners.length; i++) {
				listeners[i] = (HttpURLConnection) new URL(server.url("stream")).openConnection();
				InputStream in = listeners[i].getInputStream();
				// Reading a byte proves the server has counted this listener, since it counts
				// before writing the first frame.
				assertTrue(in.read() >= 0);
			}
			ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
			task.execute(server.url("stream"));
			finish(task);
		} finally {
			for(HttpURLConnection c : listeners) {
				if(c != null) c.disconnect();
			}
		}
		assertEquals(1, answers.size());
		ShoutcastInfo info = (ShoutcastInfo) answers.get(0);
		// The server is shared by every test in the JVM, so peak may exceed 2 from earlier
		// connections; all clients are on loopback, so unique stays 1.
		assertEquals(2, info.currentListeners);
		assertEquals(1, info.serverStatus);
		assertTrue(info.peakListeners >= 2);
		assertEquals(32, info.maxListeners);
		assertEquals(1, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Mivorio Test Stream - Silence", info.getSongTitle());

		answers.clear();
		// Port 0 picks a free port; closing it leaves nothing listening there, so the task's
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		String unreachable = "http://localhost:" + socket.getLocalPort() + "/stream";
		socket.close();
		ShoutcastInfoTask failing = new ShoutcastInfoTask(listener);
		failing.execute(unreachable);
		finish(failing);
		assertEquals(2, answers.size());
		// A failure answers twice: onError with the URL and -1, then the shared empty info.
		assertEquals(unreachable + " -1", answers.get(0));
		assertSame(ShoutcastInfo.empty(), answers.get(1));
	}

	@Test
	public void tagTasksAnswerTheTagsOfAnAssetAndOfARemoteFile() throws Exception
	{
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
		// The shadow finds metadata by data source, so descriptor, offset and length must match
		// what the task gives the retriever.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String url = MediaServer.ensureStarted().url("tracks/remote1.wav");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

		AssetMetadataTask assetTask = new AssetMetadataTask(callback);
		assetTask.execute(afd);
		finish(assetTask);
		LocalMetadataTask remoteTask = new LocalMetadataTask(callback);
		remoteTask.execute(url);
		finish(remoteTask);

		assertEquals(2, answers.size());
		TrackDetails assetDetails = (TrackDetails) answers.get(0);
		assertEquals("Asset Artist", assetDetails.artist);
		assertEquals("1999", assetDetails.year);
		assertEquals("Remote Album", ((TrackDetails) answers.get(1)).album);
	}

	@Test
	public void cancelledTaskAnswersNothing() throws Exception
	{
		ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
		task.execute(MediaServer.ensureStarted().url("stream"));
		task.get(20, TimeUnit.SECONDS);
		// The background work is done but not yet delivered; cancelling now makes AsyncTask call
		// onCancelled instead of onPostExecute once the looper runs.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.isEmpty());
	}
}
