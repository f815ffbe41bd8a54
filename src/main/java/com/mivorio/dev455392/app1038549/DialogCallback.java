/*
 * Declares the single callback that the tag-reading tasks deliver their result to.
 */
package com.mivorio.dev455392.app1038549;

/**
 * Receives the tags of AssetMetadataTask and LocalMetadataTask on the main thread: null when the
 * file could not be read.
 */
interface DialogCallback
{
	void onTrackDetails(TrackDetails details);
}
