package com.mivorio.dev455392.app1038549;

final class Audio598316$16 implements Callbacks.Listener {
    final Audio598316 this$0;
    final AudioItem val$item;

    Audio598316$16(Audio598316 audio598316, AudioItem audioitem) {
        this$0 = audio598316;
        val$item = audioitem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
        Audio598316.access$3300(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text s as lastBadHtml. Other codes are dropped.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
