/*
 * Copies three tags, the artist, album and year, out of a MediaMetadataRetriever into a plain
 * holder. read() builds a new holder on each call and only queries the retriever, so the
 * retriever's data source must already be set.
 */
package com.mivorio.dev455392.app1038549;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a tag the file lacks is null.
 */
final class TrackDetails
{
	String artist;
	String album;
	String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	static TrackDetails read(MediaMetadataRetriever retriever)
	{
		TrackDetails details = new TrackDetails();
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return details;
	}
}
