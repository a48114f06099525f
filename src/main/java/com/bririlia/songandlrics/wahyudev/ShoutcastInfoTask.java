/*
 * Runs the HtmlInfoTask lookup with the given result and passes each parse failure, both arguments
 * unchanged, on to the listener supplied at construction.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * The status lookup for a live stream: as HtmlInfoTask, and a page that does not parse is also
 * reported to the screen's listener, which remembers that stream's uri.
 */
final class ShoutcastInfoTask extends HtmlInfoTask {

    private final TrackInfoParser.Listener listener;

    ShoutcastInfoTask(AsyncResult<TrackInfo> result, TrackInfoParser.Listener listener) {
        super(result);
        this.listener = listener;
    }

    @Override
    public void onError(String html, int parseCode) {
        listener.onError(html, parseCode);
    }
}
