package com.mivorio.dev455392.app1038549;

final class Audio598302TrackListener implements Callbacks.Listener
{
	final Audio598302 audio;
	final AudioItem item;
	Audio598302TrackListener(Audio598302 audio, AudioItem item) { this.audio = audio; this.item = item; }
	/**
	 * Only a missing status page or a page that is not a status page stores the stream url. Other
	 * codes are ignored.
	 */
	@Override public final void onError(String streamUrl, int code) { if (code==ShoutcastInfoTask.NO_STATUS_PAGE||code==ShoutcastInfoTask.NOT_A_STATUS_PAGE) { audio.lastBadHtml = streamUrl; } }
	@Override  public final void onInfoReceived(ShoutcastInfo info) { audio.handleStreamInfo(item, info); }
}
