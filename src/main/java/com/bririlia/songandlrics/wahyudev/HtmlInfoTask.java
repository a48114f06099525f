/*
 * Builds a status-page url from a remote uri's scheme and authority, downloads the page on the
 * AsyncLoader's background thread and passes its text to TrackInfoParser. The parser reports
 * through this object as its listener: onTrackInfo stores the result, which doInBackground then
 * returns.
 */
package com.bririlia.songandlrics.wahyudev;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page "7.html" of the server that serves a remote uri (scheme://host:port/7.html)
 * and hands back what TrackInfoParser finds in it, or null when the page cannot be read or does not
 * parse.
 */
class HtmlInfoTask extends AsyncLoader<String, TrackInfo> implements TrackInfoParser.Listener {

    private TrackInfo trackInfo;

    HtmlInfoTask(AsyncResult<TrackInfo> result) {
        super(result);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first uri is used.
        Uri uri = Uri.parse(uris[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html")
                            .openConnection();
            // Stream servers give the status page to browsers and the stream to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                // Reads until the reader reports end of stream, accumulating the whole page before
                // parsing.
                for (int n; (n = reader.read(buffer)) > 0; ) {
                    page.append(buffer, 0, n);
                }
                // trackInfo stays null unless onTrackInfo was called before the return below.
                TrackInfoParser.parse(uris[0], page.toString(), this);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed connection or read is only logged, and null is returned.
            e.printStackTrace();
        }
        return trackInfo;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    @Override
    public void onError(String html, int parseCode) {
    }
}
