package com.SylaTia;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON (being written): the playlist model.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String description;
    public String category;
    public String options;
    public PlaylistSource source;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    final List<AudioItem> items = new ArrayList<>();
    int currentIndex = -1;

    public static void sync() {
    }

    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        return false;
    }

    public int size() { return items.size(); }
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int index) { currentIndex = index; }
    public AudioItem getCurrentItem() { return getItem(currentIndex); }
    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
    public boolean isCurrentIndex(int index) { return index == currentIndex; }
    public boolean isSamePlaylist(Playlist other) { return other != null && id != null && id.equals(other.id); }
    public boolean matches(Object other) { return this == other; }
    public int indexOf(AudioItem item) { return -1; }
    public int indexOfUri(String uri) { return -1; }
    public String getItemKey(int index) { AudioItem item = getItem(index); return item != null ? item.uri : null; }
    public void shuffle() { }
    public void previous() { }
    public void next(AdvanceReason reason) { }

    public static class PlaylistExpander {
        public String id;
        public String name;
        public String description;
        public String category;
        public String options;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;

        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String name) { this.id = id; this.name = name; }
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { return this; }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return new Playlist(); }
        public Playlist getPlaylist() { return null; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void open(Context context, String filename) throws IOException { throw new java.io.FileNotFoundException(filename); }
        public Playlist load(Context context) throws IOException { return null; }
        public void save(Context context, String filename) throws IOException { }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean hasFailed() { return state == LoaderState.FAILED; }
        public boolean isPending() { return state == LoaderState.PENDING; }
        public boolean isRunning() { return state == LoaderState.RUNNING; }
    }
}
