package com.mivorio.dev455392.app1038549;

import android.widget.Toast;

final class Audio598316$19
	implements Runnable
{

	Audio598316$19(Audio598316 a)
	{
		activity = a;
	}

	@Override
	public final void run()
	{
        activity.removeDialog(3);
		// Removes dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}

    final Audio598316 activity;
}
