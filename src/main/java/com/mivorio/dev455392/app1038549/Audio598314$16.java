package com.mivorio.dev455392.app1038549;

final class Audio598314$16 implements Callbacks.Listener
{
	final Audio598314 this$0;
	final AudioItem val$item;

    Audio598314$16(Audio598314 audio314, AudioItem audioitem)
    {
        this$0 = audio314;
        val$item = audioitem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio598314.access$3300(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onFailure(String html, int responseCode)
    {
        // Only response codes -3 and -1 record the html; every other failure code is ignored.
        if (responseCode == -3 || responseCode == -1)
            this$0.lastBadHtml = html;
    }
}
