package com.SylaTia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The playlist model: the tracks of one screen, the current track, the play order (sequential or
 * shuffled) and the repeat mode. PlaylistExpander builds a playlist from a screen's resource
 * arrays (fetching feeds), PlaylistLoader keeps it in a private file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: the user asked for it, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The assets sub-folder that asset tracks are read from. */
    static final String ASSET_FOLDER = "audio";

    public String id;
    public String name;
    public String description;
    public String category;
    public String options;
    public PlaylistSource source;
    /** Further metadata that the managers carry over from a playlist to its expanded copy. */
    public String author;
    public String artwork;
    public String version;
    public String info;
    public String settings;
    public String extras;
    public long created;
    public long modified;
    /** The play position in the current track (ms). */
    public long position;
    public String folder = ASSET_FOLDER;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    final List<AudioItem> items = new ArrayList<>();
    int currentIndex = -1;
    /** The shuffled play order (item indexes), or null until shuffle() is first called. */
    int[] order;

    /**
     * Playlists are built on a manager's worker thread and handed to the main thread through a
     * static slot. Builders publish under this class's monitor; sync() takes the same monitor, so
     * every field written before publishing is seen by the caller afterwards.
     */
    public static void sync() {
        synchronized (Playlist.class) {
            return;
        }
    }

    /**
     * @return true when one entry of the arrays is a feed at an http(s) URL, i.e. the playlist
     *         must be expanded (fetched) before all its tracks are known.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources r = context.getResources();
        final String[] types = r.getStringArray(typesResId);
        final String[] files = r.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.FEED && isHttp(files[i])) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.TrackType trackType(String type) {
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    static boolean isHttp(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Two copies of one playlist (e.g. the loaded and the playing one) share their id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** @return true only for this very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * @return true when the other playlist plays the same tracks in the same play order (this very
     *         object always does), so shuffling it as well would only set the two apart.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if ((other == null) || (other.shuffleMode != shuffleMode) || (other.items.size() != items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return (shuffleMode != ShuffleMode.SHUFFLE) || Arrays.equals(order, other.order);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key a track is kept under in the cache (its uri). */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Draws a new random play order that visits every track once; the current track comes first,
     * so turning shuffle on does not jump away from what is playing. The list itself is unchanged.
     */
    public void shuffle() {
        final List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, new Random());
        order = new int[items.size()];
        int n = 0;
        if (isValidIndex(currentIndex)) {
            order[n++] = currentIndex;
        }
        for (Integer i : rest) {
            order[n++] = i;
        }
    }

    /** The item index at a position of the play order. */
    private int itemAtPosition(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order[position];
        }
        return position;
    }

    private int positionOfCurrent() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int p = 0; p < items.size(); p++) {
                if (itemAtPosition(p) == currentIndex) {
                    return p;
                }
            }
        }
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order; from the first track it wraps to
     * the last only when repeating all tracks.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOfCurrent() - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = itemAtPosition(position);
    }

    /**
     * Moves to the next track in play order. A completed track is played again when repeating one
     * track; after the last track the order starts again only when repeating all tracks.
     *
     * @return false when there is no next track (after the last one unless repeating all tracks,
     *         or an empty list); the current index is then unchanged.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOfCurrent() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAtPosition(position);
        return true;
    }

    /**
     * Builds a playlist from a screen's four resource arrays (addTracks + build, on the main
     * thread), or expands one on a manager's worker thread (expand + getPlaylist), fetching every
     * feed entry and putting the feed's items in its place.
     */
    public static class PlaylistExpander {
        /** Time allowed to connect to a feed and to wait for its data. */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String description;
        public String category;
        public String options;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String author;
        public String artwork;
        public String version;
        public String info;
        public String settings;
        public String extras;
        public long created;
        public long modified;
        public long position;
        /** Set only when the expanded playlist keeps the source's folder, index or order. */
        public String folder;
        public int currentIndex = -1;
        public int[] order;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks named by the four arrays as they stand (a feed entry stays one track). */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources r = context.getResources();
            final String[] files = r.getStringArray(filesResId);
            final String[] titles = r.getStringArray(titlesResId);
            final String[] descriptions = r.getStringArray(descriptionsResId);
            final String[] types = r.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], i < titles.length ? titles[i] : files[i],
                    i < descriptions.length ? descriptions[i] : "", trackType(types[i]));
        }

        /**
         * @return the playlist of the tracks added or expanded so far (its id is the expander's id
         *         or name), or null after an expansion that was cancelled or built no track
         */
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            final Playlist pl = new Playlist();
            pl.id = (id != null) ? id : name;
            pl.name = name;
            pl.description = description;
            pl.category = category;
            pl.options = options;
            pl.source = source;
            pl.author = author;
            pl.artwork = artwork;
            pl.version = version;
            pl.info = info;
            pl.settings = settings;
            pl.extras = extras;
            pl.created = created;
            pl.modified = modified;
            pl.position = position;
            if (folder != null) {
                pl.folder = folder;
            }
            pl.currentIndex = currentIndex;
            pl.order = order;
            if (shuffleMode != null) {
                pl.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                pl.repeatMode = repeatMode;
            }
            pl.items.addAll(tracks);
            synchronized (Playlist.class) {
                return pl;
            }
        }

        /**
         * Builds the tracks of the arrays, fetching each feed entry and putting its items in its
         * place. A feed that cannot be fetched or read is left out and the other entries are kept,
         * so the screen still lists its own tracks when the feed's server is down; only when no
         * track at all is left (or on cancel) is there no playlist (build returns null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem entry = track(files, titles, descriptions, types, i);
                if (entry.type == AudioItem.TrackType.FEED && isHttp(entry.uri)) {
                    try {
                        tracks.addAll(fetchFeed(entry.uri));
                    } catch (IOException | XmlPullParserException e) {
                        Log.w("Playlist", "Feed left out: " + entry.uri + ": " + e);
                    }
                } else {
                    tracks.add(entry);
                }
            }
            if (isCancelled()) {
                return this;
            }
            state = tracks.isEmpty() ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /** Reads an RSS feed: each item with an enclosure becomes a remote track. */
        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                final InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            final List<AudioItem> found = new ArrayList<>();
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String title = null;
            String text = null;
            String enclosure = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(parser.getName())) {
                        inItem = true;
                        title = null;
                        text = null;
                        enclosure = null;
                    } else if (inItem && "title".equals(parser.getName())) {
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(parser.getName())) {
                        text = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(parser.getName())) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (enclosure != null) {
                        found.add(new AudioItem(enclosure, title != null ? title : enclosure,
                                text != null ? text : "", AudioItem.TrackType.REMOTE));
                    }
                }
            }
            return found;
        }

        /** Stops an expansion, also on another thread: an open feed connection is dropped. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            final HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Keeps a playlist in a private file as JSON: {"timestamp": ms, "playlist": {...}}. open reads
     * the file and its timestamp, load turns it into a Playlist, save writes one.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final Charset UTF8 = Charset.forName("UTF-8");

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject stored;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void open(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = context.openFileInput(filename);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                stored = new JSONObject(new String(bytes.toByteArray(), UTF8));
                timestamp = stored.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        /** @return the playlist of the file opened last, or null when cancelled. */
        public Playlist load(Context context) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return null;
            }
            if (stored == null) {
                throw new IOException("No playlist file opened");
            }
            try {
                playlist = fromJson(stored.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist", e);
            }
            state = LoaderState.DONE;
            synchronized (Playlist.class) {
                return playlist;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            final byte[] data;
            try {
                timestamp = System.currentTimeMillis();
                data = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist))
                        .toString().getBytes(UTF8);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            // Written beside the file, then renamed over it, so a reader never sees half a file.
            final File file = context.getFileStreamPath(filename);
            final File temp = new File(file.getPath() + ".tmp");
            final FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename);
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist pl) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : pl.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            final JSONObject json = new JSONObject().put("id", pl.id).put("name", pl.name)
                    .put("description", pl.description).put("category", pl.category)
                    .put("options", pl.options).put("folder", pl.folder)
                    .put("author", pl.author).put("artwork", pl.artwork).put("version", pl.version)
                    .put("info", pl.info).put("settings", pl.settings).put("extras", pl.extras)
                    .put("created", pl.created).put("modified", pl.modified).put("position", pl.position)
                    .put("repeatMode", pl.repeatMode.name()).put("shuffleMode", pl.shuffleMode.name())
                    .put("playerState", pl.playerState.name()).put("currentIndex", pl.currentIndex)
                    .put("tracks", tracks);
            if (pl.source != null) {
                json.put("source", pl.source.name());
            }
            if (pl.order != null) {
                final JSONArray order = new JSONArray();
                for (int i : pl.order) {
                    order.put(i);
                }
                json.put("order", order);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist pl = new Playlist();
            pl.id = json.optString("id", null);
            pl.name = json.optString("name", null);
            pl.description = json.optString("description", null);
            pl.category = json.optString("category", null);
            pl.options = json.optString("options", null);
            pl.folder = json.optString("folder", null);
            pl.author = json.optString("author", null);
            pl.artwork = json.optString("artwork", null);
            pl.version = json.optString("version", null);
            pl.info = json.optString("info", null);
            pl.settings = json.optString("settings", null);
            pl.extras = json.optString("extras", null);
            pl.created = json.optLong("created");
            pl.modified = json.optLong("modified");
            pl.position = json.optLong("position");
            pl.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            pl.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            final JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject t = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                        t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                pl.items.add(item);
            }
            pl.currentIndex = json.getInt("currentIndex");
            final JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == pl.items.size()) {
                pl.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    pl.order[i] = order.getInt(i);
                }
            }
            return pl;
        }
    }
}
