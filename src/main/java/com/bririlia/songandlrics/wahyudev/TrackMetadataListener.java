/*
 * Single-method callback that receives one track's looked-up tags.
 */
package com.bririlia.songandlrics.wahyudev;

/** Takes a track's tags, or null when the track has none. */
interface TrackMetadataListener {

    void onMetadata(TrackMetadata trackMetadata);
}
