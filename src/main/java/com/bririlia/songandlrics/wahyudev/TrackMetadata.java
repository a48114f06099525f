/*
 * Plain mutable holder of a track's artist, album and year strings.
 */
package com.bririlia.songandlrics.wahyudev;

/** A track's tags as a metadata lookup hands them to a TrackMetadataListener. */
final class TrackMetadata {

    String artist;
    String album;
    String year;
}
