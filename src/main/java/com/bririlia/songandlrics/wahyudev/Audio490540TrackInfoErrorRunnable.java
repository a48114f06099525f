/*
 * On a failed track-info fetch, removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.bririlia.songandlrics.wahyudev;

import android.widget.Toast;

final class Audio490540TrackInfoErrorRunnable implements Runnable {

    final Audio490540 owner;

    Audio490540TrackInfoErrorRunnable(Audio490540 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
