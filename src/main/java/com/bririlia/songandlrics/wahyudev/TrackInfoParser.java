/*
 * Parses a status page and reports the result to a Listener. The body between the first <body> and
 * the following </body> is split into at most seven fields. The first six must parse as integers
 * and the rest becomes the title. Each call ends in exactly one callback: onTrackInfo with a new
 * TrackInfo, or onError with the uri and a negative code.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * Parses a stream server's status page ("7.html"), whose body is one line
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,streamTitle"; the
 * stream title may hold commas.
 */
final class TrackInfoParser {

    /** Takes the parsed status, or the uri whose page did not parse with one of the codes below. */
    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String html, int parseCode);
    }

    /** The page holds no body of seven comma-separated fields. */
    static final int NO_STATUS_LINE = -1;
    /** One of the six number fields is not a number. */
    static final int NOT_A_NUMBER = -3;

    private TrackInfoParser() {
    }

    /** Reports the status in page to listener, or onError(uri, code) when the page does not parse. */
    static void parse(String uri, String page, Listener listener) {
        // The end tag is searched for from the opening tag on, so a stray </body> earlier in the
        // page is never matched. A page missing either tag yields no fields and is reported as
        // NO_STATUS_LINE.
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        String[] fields = start < 0 || end < 0
                ? new String[0]
                : page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            listener.onError(uri, NO_STATUS_LINE);
            return;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // trim allows spaces around a number. A value outside the int range also throws
                // NumberFormatException and is reported as NOT_A_NUMBER, as is an empty field.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            listener.onError(uri, NOT_A_NUMBER);
            return;
        }
        // The numbers go to the constructor in page order; the title is passed untrimmed, spaces
        // included.
        listener.onTrackInfo(new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3],
                                           numbers[4], numbers[5], fields[6]));
    }
}
