package com.mivorio.dev476632.app478969;

/**
 * How a remote episode is played: streamed, or downloaded to the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD_FIRST
}
