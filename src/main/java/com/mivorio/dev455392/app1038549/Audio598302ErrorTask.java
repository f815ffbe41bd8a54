package com.mivorio.dev455392.app1038549;

import android.widget.Toast;

final class Audio598302ErrorTask implements Runnable
{
	final Audio598302 audio;
	Audio598302ErrorTask(Audio598302 audio) { this.audio = audio; }
	/**
	 * Toast length 1 is LENGTH_LONG. Dialog 3 is removed first.
	 */
	@Override public final void run() { audio.removeDialog(3); Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show(); }
}
