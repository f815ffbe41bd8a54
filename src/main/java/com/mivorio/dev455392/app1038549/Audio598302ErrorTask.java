/*
 * A Runnable that closes the track-info progress dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev455392.app1038549;

import android.widget.Toast;

final class Audio598302ErrorTask implements Runnable
{
	final Audio598302 audio;
	Audio598302ErrorTask(Audio598302 audio) { this.audio = audio; }
	@Override public final void run() { audio.removeDialog(Audio598302.DIALOG_GETTING_TRACK_INFO); Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); }
}
