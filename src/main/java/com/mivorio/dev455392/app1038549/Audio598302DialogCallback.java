/*
 * Handles the arrival of track details. It closes the progress dialog, cancels the pending
 * request, fills the activity's info fields from the item and the details, and then opens the
 * track info dialog.
 */
package com.mivorio.dev455392.app1038549;

final class Audio598302DialogCallback implements DialogCallback
{
	final Audio598302 audio;
	final AudioItem item;
	Audio598302DialogCallback(Audio598302 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override public final void onTrackDetails(TrackDetails details)
	{
		audio.removeDialog(Audio598302.DIALOG_GETTING_TRACK_INFO);
		audio.cancelTrackInfoRequest();
		audio.infoTitle = item.title;
		// When details is null, the artist, album and year fields are set to empty strings instead
		// of null.
		if (details!=null) { audio.infoArtist = details.artist; audio.infoAlbum = details.album; audio.infoYear = details.year; }
		else { audio.infoArtist = ""; audio.infoAlbum = ""; audio.infoYear = ""; }
		// infoAvailable is set after updateTrackInfo and before the views refresh and the info dialog
		// opens.
		audio.infoComment = ""; audio.infoDescription = item.description; audio.updateTrackInfo(); audio.infoAvailable = true; audio.refreshTrackInfoViews(); audio.showDialog(Audio598302.DIALOG_TRACK_INFO);
	}
}
