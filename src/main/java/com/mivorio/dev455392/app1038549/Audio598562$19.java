package com.mivorio.dev455392.app1038549;

import android.widget.Toast;

final class Audio598562$19 implements Runnable {
    final Audio598562 this$0;

    Audio598562$19(Audio598562 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
