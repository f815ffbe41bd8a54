package com.mivorio.dev455392.app1038549;

final class Audio598314$18
    implements Runnable
{
	final Audio598314 this$0;
	final AudioItem val$item;

    Audio598314$18(Audio598314 audio314, AudioItem audioitem)
    {
        this$0 = audio314;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio598314.access$5300(this$0);
        Audio598314.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        // No details are available on this path, so everything except the title and description is
        // blanked.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio598314.access$5100(this$0);
        // Set before showDialog(2), as in the details callback.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
