package com.mivorio.dev455392.app1038549;

final class Audio598562$18 implements Runnable {
    final Audio598562 this$0;
    final AudioItem val$item;

    Audio598562$18(Audio598562 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    /**
     * Shows dialog 2 with only the title and description from val$item. Artist, album, year and
     * shoutcast are set to empty strings, never left null.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio598562.access$5300(this$0);
        Audio598562.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Audio598562.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
