package com.SylaTia;

/**
 * Timer held beside the cache service connection; the screens only keep and drop a reference to it.
 */
public class PlaybackTimer {
}
