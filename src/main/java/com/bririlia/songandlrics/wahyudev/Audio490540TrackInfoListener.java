package com.bririlia.songandlrics.wahyudev;

/**
 * Hands parsed track info to the owner. On error it keeps the uri whose status page did not parse
 * only for the parse codes NOT_A_NUMBER (-3) and NO_STATUS_LINE (-1), and ignores other codes.
 */
final class Audio490540TrackInfoListener implements TrackInfoParser.Listener {


    final Audio490540 owner;
    final AudioItem audioItem;

    Audio490540TrackInfoListener(Audio490540 owner,
                                 AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio490540.showTrackInfo(this.owner, this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String html, int parseCode) {
        if (parseCode == TrackInfoParser.NOT_A_NUMBER || parseCode == TrackInfoParser.NO_STATUS_LINE)
            this.owner.lastBadHtml = html;
    }
}
