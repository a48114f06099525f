/*
 * Shows fetched metadata for an item. It removes dialog 3 and copies artist, album and year from
 * the metadata, or blanks them when the metadata is null. It then takes the title and description
 * from the item and shows dialog 2.
 */
package com.bririlia.songandlrics.wahyudev;

final class Audio490540TrackInfoLoadedListener implements TrackMetadataListener {

    final Audio490540 owner;
    final AudioItem audioItem;

    Audio490540TrackInfoLoadedListener(Audio490540 owner,
                                       AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        Audio490540.setOnPrepareListener(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null metadata is handled like missing tags: the three fields become empty strings
        // instead of keeping older values.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio490540.setupAlbumArtListener(this.owner);
        this.owner.showingTrackInfo = true;
        Audio490540.getAlbumArtFile(this.owner);
        this.owner.showDialog(2);
    }
}
