/*
 * Shows track info for an item without parsed metadata. It removes the owner's dialog 3, fills the
 * track-info fields from the item's title and description with the rest blank, and shows dialog 2.
 */
package com.bririlia.songandlrics.wahyudev;

final class Audio490540ShowTrackInfoRunnable implements Runnable {

    final Audio490540 owner;
    final AudioItem audioItem;

    Audio490540ShowTrackInfoRunnable(Audio490540 owner,
                                     AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio490540.setOnPrepareListener(this.owner);
        Audio490540.getAlbumArtFile(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and shoutcast are set to empty strings, so values from a track shown
        // earlier are overwritten.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio490540.setupAlbumArtListener(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
