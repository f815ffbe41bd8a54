/*
 * Runs a MediaMetadataRetriever over the descriptor's byte range in the background and hands the
 * TrackDetails, or null, to the callback on the main thread. It implements CancellableTask so that
 * a screen can keep it and cancel it.
 */
package com.mivorio.dev455392.app1038549;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file, opened by the caller; the descriptor is closed afterwards.
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements CancellableTask
{
	private final DialogCallback callback;

	AssetMetadataTask(DialogCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor points into the packed
			// APK file, not at a standalone file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackDetails.read(retriever);
		} catch(RuntimeException e) {
			return null;
		} finally {
			// Release and close run on success and on failure alike; an IOException from close is
			// ignored because the result is already decided.
			try {
				retriever.release();
				afd.close();
			} catch(IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details)
	{
		callback.onTrackDetails(details);
	}
}
