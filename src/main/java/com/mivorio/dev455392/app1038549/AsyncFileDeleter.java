/*
 * Tries every path even after one fails, and reports true only when each delete succeeded.
 */
package com.mivorio.dev455392.app1038549;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onDeleteResult(boolean success);
	}

	private final DeleteResultListener listener;

	public AsyncFileDeleter(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The non-short-circuit &= keeps deleting after a failure. A missing file makes delete
			// return false, so it counts as a failure; with no paths at all the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleteResult(deleted);
	}
}
