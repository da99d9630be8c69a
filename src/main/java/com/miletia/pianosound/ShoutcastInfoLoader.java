/*
 * Takes one uri in doInBackground and opens it with a browser user agent and timeouts. readPage
 * reads roughly MAX_PAGE_CHARS of the reply, and parseStatusLine turns the body's comma list into
 * a TrackMetadata. Every failure gives TrackMetadata.empty() instead of an exception: a status
 * other than 200, an I/O or runtime error, or a malformed line.
 */
package com.miletia.pianosound;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a page and reads a Shoutcast /7.html status line from it:
 * {@code <body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>}.
 * A page that can't be fetched or holds no such line gives TrackMetadata.empty().
 */
public class ShoutcastInfoLoader extends InfoLoadTask<String> {
    /**
     * DOTALL lets the match span lines and .* is greedy, so the group runs from the first <body>
     * to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // The status line is short; the page may as well be an audio file, so no more than this is read.
    private static final int MAX_PAGE_CHARS = 8192;
    /**
     * Applies both to connecting and to each read, so a silent server ends the lookup after 15
     * seconds of waiting.
     */
    private static final int TIMEOUT_MS = 15000;

    public ShoutcastInfoLoader(Callback<TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // A Shoutcast server answers /7.html only to browsers; other clients get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackMetadata.empty();
                }
                return parseStatusLine(readPage(connection));
            } finally {
                // Runs on every return and on exceptions, so the connection is released however
                // the lookup ends.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the page can run up to 1023 characters
            // past it.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }

    /** The song title, the last field, may itself hold commas. */
    private static TrackMetadata parseStatusLine(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return TrackMetadata.empty();
        }
        // With a limit of 7 the last field keeps its commas; 12,1,40,100,9,128,Song, Part 2 gives
        // the title Song, Part 2.
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        // The first six fields must all be integers after trimming; otherwise the whole line
        // counts as not found.
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
