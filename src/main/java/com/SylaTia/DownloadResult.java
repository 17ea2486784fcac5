package com.SylaTia;

/**
 * SKELETON (being written): what a track-info lookup found.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String currentSong = "";

    public static DownloadResult empty() { return EMPTY; }
    public String getCurrentSong() { return currentSong; }
}
