package com.evnelia.moba.ml.yuassana;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so screens can keep it in their saved state and hand it to
 * SetRingtoneService.
 */
final class AudioItem implements Parcelable {

    /** Kind of a track, from the screen's track_types array (names matched case-insensitively). */
    enum SourceType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        boolean isLive() {
            return this == STREAM;
        }

        /** Type name of the arrays; an empty or unknown name is inferred from the uri. */
        static SourceType of(String type, String uri) {
            for (SourceType value : values()) {
                // Trimmed and case-insensitive, e.g. " url " gives URL. A null type matches no
                // name, so the uri decides.
                if (value.name().equalsIgnoreCase(type == null ? "" : type.trim()))
                    return value;
            }
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                return URL;
            if (uri.startsWith("/") || uri.startsWith("file://"))
                return FILE;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    String uri;
    String title;
    String description;
    String artist = "";
    String album = "";
    String year = "";
    SourceType source;

    AudioItem(String uri, String title, String description, SourceType source) {
        // Nulls become "", so uri, title and description can be used without null checks.
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.source = source;
    }

    /** The one shared item that matches no real track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls are the same; a null and a non-null are not.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** Same track: same uri and same kind. */
    boolean matches(AudioItem other) {
        // Title, description and tags are not compared.
        return other != null && uri.equals(other.uri) && source == other.source;
    }

    /** The uri is a path under the playlist's asset folder. */
    boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /** The uri is a web address. */
    boolean isRemote() {
        return source == SourceType.URL || source == SourceType.STREAM || source == SourceType.PLAYLIST;
    }

    /** A remote file (not a live stream) that may be kept in the cache. */
    boolean isDownloadable() {
        return source == SourceType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel. source must not be null when parcelled.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Read last, matching writeToParcel; the constructor got null for it.
            item.source = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
