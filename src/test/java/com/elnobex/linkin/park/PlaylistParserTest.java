/*
 * Tests PlaylistParser against a local HTTP server that serves an M3U, a PLS and a header-only
 * M3U, and answers 404 for paths starting with /gone. parse() collects either the space-joined
 * entries or the error code and message into one string for comparison.
 */
package com.elnobex.linkin.park;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every other path, including empty.m3u and gone.m3u, gets a body that is only the M3U
            // header.
            byte[] body = (path.equals("/d/list.m3u")
                    ? "#EXTM3U\n#EXTINF:1,One\none.mp3\n\nhttp://host/two.mp3\n"
                    : path.equals("/d/list.pls")
                    ? "[playlist]\nFile1=one.mp3\nTitle1=One\nFile2=http://host/two.mp3\nNumberOfEntries=2\n"
                    : "#EXTM3U\n").getBytes();
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The entries, or the error code and message. */
    private static String parse(String url) {
        StringBuilder result = new StringBuilder();
        // The assertions expect a callback to have run by the time parse returns.
        new PlaylistParser().parse(url, new PlaylistParser.PlaylistCallback() {
            @Override
            public void onParsed(ParsedResult parsed) {
                result.append(String.join(" ", parsed.entries));
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                result.append(errorCode).append(' ').append(errorMessage);
            }
        });
        return result.toString();
    }

    @Test
    public void readsM3uAndPlsEntriesInOrderResolvedAgainstThePlaylist() {
        // The relative one.mp3 resolves against the playlist's /d/ directory, and the absolute URL
        // is kept as is; both formats must give the same order.
        String entries = base + "d/one.mp3 http://host/two.mp3";
        assertEquals(entries, parse(base + "d/list.m3u"));
        assertEquals(entries, parse(base + "d/list.pls"));
    }

    @Test
    public void reportsEmptyAndUnreadablePlaylists() {
        // -3 means the playlist had no entries, and -1 means it could not be read.
        assertEquals("-3 No entries in " + base + "empty.m3u", parse(base + "empty.m3u"));
        assertEquals("-1 Unable to read " + base + "gone.m3u: HTTP 404", parse(base + "gone.m3u"));
        // "nowhere" is not a URL, so only the text before the first colon is compared, since the
        // rest of the message varies.
        assertEquals("-1 Unable to read nowhere", parse("nowhere").split(":")[0]);
    }
}
