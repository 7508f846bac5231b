package com.melvalin.songs.lasthits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream from its server's 7.html page (SHOUTcast style), whose
 * body is "currentListeners,status,peak,max,unique,bitrate,stream title". Any failure gives
 * ListenerStats.empty().
 */
class MetadataTask extends TrackInfoLoader<String> {
    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * 16 × 1024 = 16384 characters, far more than the one short line the page holds.
     */
    private static final int MAX_PAGE_CHARS = 16 * 1024;

    MetadataTask(final MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected Object doInBackground(final String... streamUrls) {
        try {
            return parse(readStatsPage(streamUrls[0]));
        } catch (final IOException | RuntimeException exception) {
            return ListenerStats.empty();
        }
    }

    /**
     * Returns the body of http://host:port/7.html for the stream's host and port.
     */
    private static String readStatsPage(final String streamUrl) throws IOException {
        final URL url = new URL(streamUrl);
        final URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();

        try {
            // A SHOUTcast server sends the page only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + statsUrl);
            }

            final StringBuilder page = new StringBuilder();
            // The body is decoded as UTF-8, whatever charset the server declares.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            try {
                // The cap is checked before each read, so the page may reach 16384 + 1023
                // characters.
                final char[] buffer = new char[1024];
                int count;

                // The page is one short line; the cap keeps a wrong answer (a stream) from running on.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }

            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the page body once its tags are stripped. The stream title is the rest after the
     * sixth comma, so it may hold commas itself.
     */
    private static ListenerStats parse(final String page) {
        // "<html><body>12,1,40,100,35,128,Artist - Song, Live</body></html>" becomes
        // "12,1,40,100,35,128,Artist - Song, Live".
        final String text = page.replaceAll("<[^>]*>", "").trim();
        final String[] fields = text.split(",", 7);

        // Fewer than six commas means this is not a stats page.
        if (fields.length < 7) {
            return ListenerStats.empty();
        }

        return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
            Integer.parseInt(fields[5].trim()), fields[6].trim());
    }
}
