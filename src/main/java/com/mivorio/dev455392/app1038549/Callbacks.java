/*
 * Groups the status-page lookup's callback interface in a class that can never be instantiated, so
 * the interface is reached as Callbacks.Listener.
 */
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
		 * code ShoutcastInfoTask.NO_STATUS_PAGE: no status page could be read, NOT_A_STATUS_PAGE:
		 * the page is not a status page, else the server's HTTP response code.
		 */
		void onError(String streamUrl, int code);
	}
}
