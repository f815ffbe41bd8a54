/*
 * Reads a track's tags on a worker thread and hands the result, or null, to its DialogCallback.
 */
package com.mivorio.dev455392.app1038549;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its uri: a local file's path, or a remote file's http(s) url.
 */
final class LocalMetadataTask extends AsyncTask<String, Void, TrackDetails> implements CancellableTask
{
	private final DialogCallback callback;

	LocalMetadataTask(DialogCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... params)
	{
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if(uri.startsWith("http://") || uri.startsWith("https://")) {
				// Network urls need the overload that takes headers; the empty map adds no request
				// headers.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackDetails.read(retriever);
		} catch(RuntimeException e) {
			return null;
		} finally {
			try {
				// Released on every path; the IOException that release declares is ignored.
				retriever.release();
			} catch(IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details)
	{
		// Runs on the main thread, and never for a cancelled task, which gets onCancelled instead.
		callback.onTrackDetails(details);
	}
}
