package com.elnobex.linkin.park;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the entries of an .m3u playlist (the lines that don't start with #) or a .pls playlist
 * (the FileN= lines) at a URL. It blocks, so call it off the main thread.
 */
final class PlaylistParser {
    /** The playlist could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The playlist holds no entry. */
    static final int ERROR_EMPTY = -3;

    private static final Pattern PLS_ENTRY = Pattern.compile("(?i)^File\\d+=(.+)$");

    interface PlaylistCallback {
        void onParsed(ParsedResult result);

        void onError(String errorMessage, int errorCode);
    }

    void parse(String url, PlaylistCallback callback) {
        List<String> entries = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            URL base = new URL(url);
            connection = (HttpURLConnection) base.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError("Unable to read " + url + ": HTTP " + connection.getResponseCode(),
                        ERROR_UNREADABLE);
                return;
            }
            boolean pls = base.getPath().toLowerCase().endsWith(".pls");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    Matcher matcher = PLS_ENTRY.matcher(line);
                    if (pls ? matcher.matches() : line.length() > 0 && !line.startsWith("#")) {
                        // Entries may be relative to the playlist's own URL.
                        entries.add(new URL(base, pls ? matcher.group(1).trim() : line).toString());
                    }
                }
            }
        } catch (IOException e) {
            callback.onError("Unable to read " + url + ": " + e, ERROR_UNREADABLE);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (entries.isEmpty()) {
            callback.onError("No entries in " + url, ERROR_EMPTY);
        } else {
            callback.onParsed(new ParsedResult(entries));
        }
    }
}
