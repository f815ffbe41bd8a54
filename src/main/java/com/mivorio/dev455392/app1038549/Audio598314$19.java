package com.mivorio.dev455392.app1038549;

import android.widget.Toast;

final class Audio598314$19
    implements Runnable
{
	final Audio598314 this$0;

    Audio598314$19(Audio598314 audio314)
    {
        this$0 = audio314;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
