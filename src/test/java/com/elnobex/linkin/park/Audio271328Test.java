/*
 * Robolectric tests that launch the Audio271328 activity and check what it shows and does. Each
 * test first calls AndroidHost.reset, so no state is left from an earlier test. A test then
 * launches the activity and lets AndroidHost run the services it starts, and polls with await
 * until worker threads and services have answered. The tests check the track list, the details
 * dialog a tap opens, the toasts for tracks that fail, and the files a long press caches.
 * launchServing starts a local HTTP server and saves a playlist of its URLs before launching, so
 * the activity uses that playlist instead of its own.
 */
package com.elnobex.linkin.park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    /**
     * The tests expect the launched playlist's track URLs to start with this prefix. The shadow
     * retriever's tags and exceptions are keyed on these URLs, and no test starts a server at this
     * address.
     */
    private static final String SAMPLE = "http://localhost:8000/";
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
    }

    @After
    public void tearDown() {
        // Only launchServing sets the server, so it is null in the tests that use the bundled
        // playlist.
        if (server != null) {
            server.stop(0);
        }
    }

    private static Audio271328 launch() throws Exception {
        // setup() takes the activity through its start-up callbacks. runServices then runs every
        // service it started, so that their work is done before a test reads the screen.
        ActivityController<Audio271328> controller = Robolectric.buildActivity(Audio271328.class).setup();
        AndroidHost.runServices();
        return controller.get();
    }

    private static String titles(Audio271328 activity) {
        ListView tracks = activity.findViewById(R.id.tracks);
        StringBuilder titles = new StringBuilder();
        // Each adapter item goes in through its toString and ends with a newline, so two items
        // give "Track 1\nTrack 2\n", trailing newline included.
        for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
            titles.append(tracks.getAdapter().getItem(i)).append('\n');
        }
        return titles.toString();
    }

    /** The start: the README's command runs this and prints what the screen shows. */
    @Test
    public void start() throws Exception {
        Audio271328 activity = launch();
        AspectRatioImageView artwork = activity.findViewById(R.id.artwork);
        String screen = titles(activity);
        System.out.println("Artwork shown: " + (artwork.getDrawable() != null) + "\nTracks:\n" + screen);
        assertNotNull(artwork.getDrawable());
        // Three entries are expected; the third is the link to tracks.m3u that the details test
        // taps at position 2.
        assertEquals("Track 1\nTrack 2\nTrack list\n", screen);
        // Saved for the next start.
        assertTrue(activity.getFileStreamPath(Audio271328.PLAYLIST_FILE).exists());
    }

    /** Poll the worker threads' and the services' work, up to a deadline. */
    private static void await(Callable<Boolean> done) throws Exception {
        // The test fails after 10 seconds. Each round sleeps 5 ms to let worker threads move on,
        // then runs any services started in the meantime.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            AndroidHost.runServices();
        }
    }

    /** Tap a track: the progress dialog shows until the answer comes. */
    private static Dialog tap(ListView tracks, int position) {
        tracks.performItemClick(null, position, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already show right after the click, so the answer has to arrive
        // later, not inside performItemClick.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** The details dialog shown after the progress dialog: its title and text. */
    private static String details(Dialog progress) throws Exception {
        // The details are ready once the latest dialog is no longer the progress dialog. The
        // latest alert dialog's title and message are then joined with "|".
        await(() -> ShadowDialog.getLatestDialog() != progress);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return dialog.getTitle() + "|" + dialog.getMessage();
    }

    @Test
    public void tappingTrackShowsDetailsFromItsTags() throws Exception {
        // A DataSource built from the same URL and empty headers is the key the shadow retriever
        // looks up when the app reads that track. The expected text maps album, artist and genre
        // to the Album, Artist and Description lines.
        DataSource source = DataSource.toDataSource(SAMPLE + "track1.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre 1");
        assertEquals("Track 1|Album: Album 1\nArtist: Artist 1\nDescription: Genre 1\nFile: "
                + SAMPLE + "track1.mp3", details(tap(launch().findViewById(R.id.tracks), 0)));
    }

    @Test
    public void playlistLinkShowsTitleAndFileAndUnreadableTagsShowToast() throws Exception {
        // Reading track2's tags throws, so tapping it must end in the toast rather than a details
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SAMPLE + "track2.mp3",
                new HashMap<>()), new IllegalArgumentException("unreadable"));
        ListView tracks = launch().findViewById(R.id.tracks);
        // Position 2 is a playlist link; its details hold only its title and a File line, with no
        // tag lines.
        assertEquals("Track list|File: " + SAMPLE + "tracks.m3u", details(tap(tracks, 2)));
        tap(tracks, 1);
        await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Serve a.mp3, b.mp3, a link to b.mp3 and an empty link; launch with them saved as the playlist. */
    private ListView launchServing() throws Exception {
        // Port 0 lets the system pick a free port; base uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For a path ending in .mp3 the body is "audio" plus the path, so a.mp3 is 11 bytes.
            // list.m3u lists the relative entry b.mp3. Every other path gets a header line only,
            // which starts with # and so gives no entries.
            byte[] body = (path.endsWith(".mp3") ? "audio" + path
                    : path.equals("/list.m3u") ? "#EXTM3U\nb.mp3\n" : "#EXTM3U\n").getBytes();
            // gone.m3u answers 404, so reading it fails with an HTTP error rather than an empty
            // list.
            exchange.sendResponseHeaders(path.equals("/gone.m3u") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Context app = RuntimeEnvironment.getApplication();
        // The playlist is written before launch, and the expected titles A, List, Empty, Gone show
        // that the launch uses this saved file.
        try (DataOutputStream out = new DataOutputStream(
                app.openFileOutput(Audio271328.PLAYLIST_FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(new Playlist("test", "Test", "", "", "", "artwork", Arrays.asList(
                    new AudioItem(base + "a.mp3", "A", "", "audio"),
                    new AudioItem(base + "list.m3u", "List", "", "playlist"),
                    new AudioItem(base + "empty.m3u", "Empty", "", "playlist"),
                    new AudioItem(base + "gone.m3u", "Gone", "", "playlist")))).write(out);
        }
        ListView tracks = launch().findViewById(R.id.tracks);
        assertEquals("A\nList\nEmpty\nGone\n", titles((Audio271328) tracks.getContext()));
        return tracks;
    }

    private static void longPress(ListView tracks, int position) {
        // The listener is called directly with a null view, with the position also used as the row
        // id.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
    }

    private static File cached(String url) {
        return new File(AndroidHost.cacheService.getCachePath(url));
    }

    @Test
    public void longPressKeepsTrackOrLinkedFirstEntryOffline() throws Exception {
        ListView tracks = launchServing();
        longPress(tracks, 0);
        await(() -> cached(base + "a.mp3").isFile());
        // The cached file must hold exactly the served body, "audio/a.mp3", which is 11 bytes.
        assertEquals("audio/a.mp3".length(), cached(base + "a.mp3").length());
        // A long press on List caches b.mp3, the first entry of list.m3u resolved against the
        // server's base URL.
        longPress(tracks, 1);
        await(() -> cached(base + "b.mp3").isFile());
        assertEquals("audio/b.mp3".length(), cached(base + "b.mp3").length());
    }

    @Test
    public void longPressOnEmptyOrUnreadableLinkShowsItsMessage() throws Exception {
        ListView tracks = launchServing();
        longPress(tracks, 2);
        // empty.m3u has no entries, so PlaylistParser reports "No entries in" plus the URL.
        await(() -> ("No entries in " + base + "empty.m3u").equals(ShadowToast.getTextOfLatestToast()));
        longPress(tracks, 3);
        // The 404 gives "Unable to read <url>: HTTP 404"; only the start is compared.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Unable to read " + base + "gone.m3u"));
    }
}
