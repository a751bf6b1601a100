package com.evnelia.moba.ml.yuassana;

/**
 * Status of a live stream's server, as read from its status page by {@link MetadataTask}.
 */
final class TrackMetadata {

    /**
     * Compared by identity, so a new instance with all zeros and "" does not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getStreamTitle never returns null.
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /** The one shared instance that stands for "no metadata"; callers compare it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title the stream is playing now, "" when the server gives none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
