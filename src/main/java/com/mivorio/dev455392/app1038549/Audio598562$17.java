package com.mivorio.dev455392.app1038549;

final class Audio598562$17 implements TrackInfoListener {
    final Audio598562 this$0;
    final AudioItem val$item;

    Audio598562$17(Audio598562 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    /**
     * Title and description always come from val$item. A null trackInfo leaves artist, album and
     * year as empty strings, never null, before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio598562.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Audio598562.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio598562.access$5500(this$0);
        this$0.showDialog(2);
    }
}
