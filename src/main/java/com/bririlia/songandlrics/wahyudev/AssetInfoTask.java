/*
 * Supplies the track-info lookup for bundled files, which only has to release the descriptor on a
 * background thread.
 */
package com.bririlia.songandlrics.wahyudev;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The track-info lookup for a bundled file. A bundled file has no stream status, so it hands back
 * null ("none"); it closes the descriptor the screen opened for it.
 */
final class AssetInfoTask extends AsyncLoader<AssetFileDescriptor, TrackInfo> {

    AssetInfoTask(AsyncResult<TrackInfo> result) {
        super(result);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Only the first descriptor is closed; a failed close is printed and the result stays
            // null.
            descriptors[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
