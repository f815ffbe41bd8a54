/*
 * doInBackground fetches the status page on a worker thread and records in errorCode why it
 * failed; onPostExecute then reports on the UI thread. The listener always gets onInfoReceived,
 * preceded on failure by onError with the stream URL and the code.
 */
package com.mivorio.dev455392.app1038549;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's status page, scheme://host:port/7.html.
 */
final class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements CancellableTask
{
	/**
	 * errorCode holds the HTTP status for a non-200 answer, or one of these two negative values.
	 */
	static final int NO_STATUS_PAGE = -1;
	static final int NOT_A_STATUS_PAGE = -3;

	private final Callbacks.Listener listener;
	private String streamUrl;
	private int errorCode;

	ShoutcastInfoTask(Callbacks.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params)
	{
		streamUrl = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUrl);
			// Keeps the stream's scheme, host and port and replaces the path; a URL with no port
			// passes -1, which keeps the scheme's default port.
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) status.openConnection();
			// Ten-second limits for connecting and for each read, so a silent server ends as
			// NO_STATUS_PAGE.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Shoutcast v1 servers send the stream itself to clients that aren't browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				errorCode = code;
				return null;
			}
			// The page is one short line; a server that answers with a stream is cut off.
			char[] page = new char[4096];
			int length = 0;
			InputStream in = connection.getInputStream();
			Reader reader = new InputStreamReader(in, "UTF-8");
			// Stops at 4096 chars or at the end of the stream, whichever comes first.
			for(int n; length < page.length && (n = reader.read(page, length, page.length - length)) > 0; ) {
				length += n;
			}
			ShoutcastInfo info = ShoutcastInfo.parse(new String(page, 0, length));
			if(info == null) {
				errorCode = NOT_A_STATUS_PAGE;
			}
			return info;
		} catch(IOException e) {
			errorCode = NO_STATUS_PAGE;
			return null;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if(info == null) {
			listener.onError(streamUrl, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onInfoReceived(info);
	}
}
