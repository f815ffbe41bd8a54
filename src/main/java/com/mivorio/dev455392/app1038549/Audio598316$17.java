package com.mivorio.dev455392.app1038549;

final class Audio598316$17 implements DialogCallback{

	Audio598316$17(Audio598316 a, AudioItem item) {
		activity = a;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackDetails td){
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		Audio598316.access$5300(this.activity);
        activity.trackInfoTitle = this.item.title;
		// Without details, artist, album and year become empty strings, so none keeps the previous
		// track's value.
		if (td != null) {
            activity.trackInfoArtist = td.artist;
            activity.trackInfoAlbum = td.album;
            activity.trackInfoYear = td.year;
		} else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
		}

        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio598316.access$5100(this.activity);
		activity.showingTrackInfo = true;
		Audio598316.access$5500(this.activity);
        activity.showDialog(2);
	}
    final Audio598316 activity;
    final AudioItem item;
}
