// DownloadResult: what a live stream's status page told a track-info lookup.
package com.SylaTia;

/**
 * The status of a live stream's server: whether a source is on the air (status, nonzero for
 * online), its listener counts, its bitrate in kbps and the song now playing. A lookup that read
 * no status hands on {@link #empty()}, which callers tell apart by identity.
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

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    public String getSongTitle() {
        return currentSong;
    }
}
