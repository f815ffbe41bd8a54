package com.mivorio.dev455392.app1038549;

/**
 * Holds the listener of ShoutcastInfoTask.
 */
final class Callbacks
{
	private Callbacks() {}

	/**
	 * Called on the main thread. On failure onError comes first, then onInfoReceived with
	 * ShoutcastInfo.empty(); a cancelled lookup calls neither.
	 */
	interface Listener
	{
		void onInfoReceived(ShoutcastInfo info);

		/**
		 * text is the stream url; code -1: no status page could be read, -3: the page is not a
		 * status page, else the server's HTTP response code.
		 */
		void onError(String text, int code);
	}
}
