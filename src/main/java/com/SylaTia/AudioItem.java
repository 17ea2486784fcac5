/*
 * Describes one playlist track and passes it between components as a Parcelable. Two items count
 * as the same when their type, uri and title match. Only a REMOTE item with an http or https uri
 * can be cached.
 */
package com.SylaTia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /** Kinds of track, as named in a screen's R.array.*_track_types. */
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this one instance every time, so a change to its public fields is seen by
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Tags that only a lookup of the file gives (never parcelled). */
    public String albumArtist;
    public String discNumber;
    public String trackNumber;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls count as the same; a null and a non-null never do, since isSameAs rejects null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Description, artist and the other tags are ignored, so two items differing only in those
     * count as the same.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded to the device. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE && isRemote();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reads the fields in the order writeToParcel writes them; valueOf throws
     * IllegalArgumentException for a name that TrackType lacks.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum is stored by name, and a null type makes name() throw NullPointerException.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
