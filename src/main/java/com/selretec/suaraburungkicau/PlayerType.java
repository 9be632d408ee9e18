package com.selretec.suaraburungkicau;

/**
 * How online tracks are played: streamed as they play, or downloaded into the cache first.
 */
public enum PlayerType
{
	STREAM, DOWNLOAD
}
