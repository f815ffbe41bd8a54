/*
 * A Runnable that fills the track info from the item alone, with artist, album, year and comment
 * left empty, then refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev455392.app1038549;

final class Audio598302Task implements Runnable
{
	final Audio598302 audio;
	final AudioItem item;
	Audio598302Task(Audio598302 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override public final void run()
	{
		audio.removeDialog(Audio598302.DIALOG_GETTING_TRACK_INFO);
		audio.cancelTrackInfoRequest();
		audio.infoTitle = item.title;
		// infoAvailable is set only after updateTrackInfo has run and before the views refresh.
		audio.infoArtist = ""; audio.infoAlbum = ""; audio.infoYear = ""; audio.infoComment = ""; audio.infoDescription = item.description; audio.updateTrackInfo(); audio.infoAvailable = true; audio.refreshTrackInfoViews(); audio.showDialog(Audio598302.DIALOG_TRACK_INFO);
	}
}
