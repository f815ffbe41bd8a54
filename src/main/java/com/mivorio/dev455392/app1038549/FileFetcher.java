/*
 * Downloads one url into a file over a blocking HttpURLConnection, so the calling thread waits
 * until the download ends. Size and progress go to a DownloadCallback, which can also cancel the
 * download.
 */
package com.mivorio.dev455392.app1038549;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url over HTTP into a file. The body goes to the file with PARTIAL_SUFFIX and is
 * renamed to the target once complete, so a cancelled or failed fetch leaves no file behind.
 */
final class FileFetcher {

	static final String PARTIAL_SUFFIX = ".part";

	/**
	 * setTotalBytes is called once before the body is read; onProgress is called after every chunk
	 * with the running total.
	 */
	interface DownloadCallback {
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		/** Returns true when the download is cancelled. */
		boolean onProgress(long bytesReceived);
	}

	private FileFetcher() {
	}

	/**
	 * Throws an IOException whose message tells the user what went wrong: an HTTP error, a
	 * response of one of the unacceptable MIME types, or a failed read or write.
	 */
	static void download(String sourceUrl, File targetFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
		// Example: target "track.mp3" is written as "track.mp3.part" until it is complete.
		File partialFile = new File(targetFile.getPath() + PARTIAL_SUFFIX);
		HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			// Any code other than 200 fails, including 206 and redirects that are not followed.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(getString(R.string.error_http_status, code, sourceUrl));
			}
			String type = connection.getContentType();
			// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing content type
			// becomes an empty string.
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException(getString(R.string.error_unacceptable_mime_type, mimeType));
			}
			// getContentLength gives -1 when the length is unknown, and the callback receives that
			// value as it is.
			callback.setTotalBytes(connection.getContentLength());
			// Each read hands on what has arrived, at most the callback's buffer size.
			byte[] buffer = new byte[callback.getBufferSize()];
			boolean cancelled = false;
			long received = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partialFile)) {
				// Cancellation is checked after each chunk, so at most one more buffer is written
				// after the callback asks to stop.
				for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					received += count;
					cancelled = callback.onProgress(received);
				}
			}
			// A cancelled download returns normally, without an exception, and leaves any existing
			// target file untouched.
			if (cancelled) {
				partialFile.delete();
			}
			else if (!partialFile.renameTo(targetFile)) {
				throw new IOException(getString(R.string.unable_to_save_file, targetFile.getPath()));
			}
		}
		catch (IOException e) {
			// Read, write and rename failures all land here; the partial file is removed and the
			// exception is passed on.
			partialFile.delete();
			throw e;
		}
		finally {
			// The connection is closed on every path, including success and cancellation.
			connection.disconnect();
		}
	}

	private static String getString(int id, Object... args) {
		return MivorioApplication.getAppContext().getString(id, args);
	}
}
