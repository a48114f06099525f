/*
 * Describes one track by a normalized uri, free-text metadata and a Type, filled in through the
 * mutable Builder and fixed once built. The uri alone decides where the track comes from: isRemote
 * tests for a scheme, and anything else is taken as an asset name. Equality covers every field,
 * which lets a list find the same track again in a new copy of a playlist.
 */
package com.bririlia.songandlrics.wahyudev;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: a bundled asset (a path under the playlist's audio folder) or a remote
 * uri. Immutable once built; passed between components as a Parcelable.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from an untouched Builder, so its uri is normalized from null, its type is AUDIO and
     * its metadata is null.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    private AudioItem(Builder builder) {
        // Only the uri is normalized; the other strings are kept as given, null included.
        this.uri = normalizeUri(builder.uri);
        this.title = builder.title;
        this.description = builder.description;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.type = builder.type;
    }

    private AudioItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them; the uri was normalized before it
        // was written, so it is taken as it comes.
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when the uri starts with a scheme such as http:// or https://. */
    public boolean isRemote() {
        return uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    }

    public boolean isAsset() {
        return !isRemote();
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // uri can be compared directly because it is never null; the other fields may be null.
        return uri.equals(other.uri) &&
               EqualityUtils.areEqual(title, other.title) &&
               EqualityUtils.areEqual(description, other.description) &&
               EqualityUtils.areEqual(artist, other.artist) &&
               EqualityUtils.areEqual(album, other.album) &&
               EqualityUtils.areEqual(year, other.year) &&
               type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items share a hash; Arrays.hashCode
        // accepts the null ones.
        return Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by name, which the Parcel constructor turns back with Type.valueOf.
        dest.writeString(type.name());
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

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        /**
         * AUDIO unless the caller sets another type.
         */
        public Type type = Type.AUDIO;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
