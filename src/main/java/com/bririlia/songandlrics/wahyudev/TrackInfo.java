/*
 * Immutable value holding one parsed status line: six integer fields in page order plus the title,
 * which is read through getStreamTitle.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * A live stream's status as its server's status page gives it: listener counts, bitrate and the
 * title on air. empty() stands for "no status".
 */
final class TrackInfo {

    /**
     * empty() returns this one shared instance every time, with every count at 0, so callers may
     * compare it by identity.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
