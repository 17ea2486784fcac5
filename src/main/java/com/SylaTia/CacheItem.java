package com.SylaTia;

/**
 * SKELETON (being written): what the download cache knows of one uri.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int position;

    public static CacheItem empty() { return new CacheItem(); }
}
