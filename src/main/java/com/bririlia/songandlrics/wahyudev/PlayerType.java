/*
 * Two-valued choice of audio source with no further state.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * How the player gets its audio: streamed, or from a downloaded copy.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
