package com.mivorio.dev455392.app1038549;

final class Audio598314$17
    implements DialogCallback
{
	final Audio598314 this$0;
	final AudioItem val$item;

    Audio598314$17(Audio598314 audio314, AudioItem audioitem)
    {
        this$0 = audio314;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before the track details are filled in and dialog 2 is shown.
        this$0.removeDialog(3);
        Audio598314.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no details, artist, album and year are blanked so values from a previous track do
        // not show.
        if(trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here, whether or not details arrived.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio598314.access$5100(this$0);
        // Set before showDialog(2), so the flag is already true while dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio598314.access$5500(this$0);
        this$0.showDialog(2);
    }
}
