/*
 * Parses the comma-separated status line into counts and a song title, with one shared empty value
 * for when nothing could be read.
 */
package com.mivorio.dev455392.app1038549;

/**
 * A stream server's status, as its Shoutcast v1 status page (/7.html) gives it:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
final class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	int serverStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	/**
	 * The one instance that stands for "no info"; callers compare with it by reference.
	 */
	static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Null when the page is not a status page.
	 */
	static ShoutcastInfo parse(String page)
	{
		// Tags are stripped and the split stops at seven parts so that commas in the title
		// survive: 3,1,10,100,2,128,A, B gives bitrate 128 and title A, B.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven parts, or any count that is not an integer, gives null.
		if(fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.serverStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch(NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
