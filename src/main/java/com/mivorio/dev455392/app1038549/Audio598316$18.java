package com.mivorio.dev455392.app1038549;

final class Audio598316$18 implements Runnable {

	Audio598316$18(Audio598316 a, AudioItem item) {
		activity = a;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same result as the loaded-details path but with no details. Every field except title and
		// description is cleared before dialog 2 is shown.
		activity.removeDialog(3);
		Audio598316.access$5300(this.activity);
		Audio598316.access$5500(this.activity);
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
        Audio598316.access$5100(this.activity);
		activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
    final Audio598316 activity;
    final AudioItem item;
}
