package com.mivorio.dev455392.app1038549;

final class Audio598562$16 implements Callbacks.ResultListener {
    final Audio598562 this$0;
    final AudioItem val$item;

    Audio598562$16(Audio598562 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats result) {
        Audio598562.access$3300(this$0, val$item, result);
    }

    /**
     * Only error codes -3 and -1 store the response text as trackInfoErrorMessage. Every other
     * code is ignored.
     */
    @Override
    public final void onError(String response, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this$0.trackInfoErrorMessage = response;
        }
    }
}
