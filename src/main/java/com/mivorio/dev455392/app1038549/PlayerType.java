/*
 * Stored by name, so renaming a constant breaks saved settings.
 */
package com.mivorio.dev455392.app1038549;

/**
 * How a remote track is played: streamed, or downloaded first and then played from the file.
 */
enum PlayerType {
	STREAM, DOWNLOAD
}
