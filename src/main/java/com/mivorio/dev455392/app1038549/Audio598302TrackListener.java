package com.mivorio.dev455392.app1038549;

final class Audio598302TrackListener implements Callbacks.Listener
{
	final Audio598302 audio;
	final AudioItem item;
	Audio598302TrackListener(Audio598302 audio, AudioItem item) { this.audio = audio; this.item = item; }
	/**
	 * Only codes -1 and -3 store the message. Other codes are ignored.
	 */
	@Override public final void onError(String message, int code) { if (code==-1||code==-3) { audio.streamStatusMessage = message; } }
	@Override  public final void onInfoReceived(ShoutcastInfo info) { audio.handleStreamInfo(item, info); }
}
