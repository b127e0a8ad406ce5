/*
 * Tests the playlist manager service under Robolectric by starting load, expand, save and cancel
 * intents and checking two things: the local broadcasts it sends and the status it stores. setUp
 * registers one receiver for the five broadcast actions, and the receiver appends one line per
 * broadcast to got. run() and cancelThen() clear got first, so each result string holds only that
 * call's broadcasts followed by readStatus. write() creates a one-item playlist file and then
 * overwrites its stored timestamp, so each test can set the file's age.
 */
package com.elnobex.linkin.park;

import static com.elnobex.linkin.park.Audio271328_PlaylistManager.*;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * X is the prefix for every extra key. A is the action prefix, and its length is used to strip
     * prefixes from action names.
     */
    static final String A = getActionPrefix(), X = "com.elnobex.linkin.park.PlaylistManager.extra.";
    final List<String> got = new ArrayList<>();
    Application app;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(A + "broadcast." + b);
        }
        // An intent category missing from the filter stops the intent matching, so DEFAULT is
        // added to let broadcasts that carry it still be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Drops A plus the 10 characters of "broadcast.", so an action of A +
                // "broadcast.PLAYLIST_LOADED" with no STATUS extra and id pl1 becomes
                // "PLAYLIST_LOADED null pl1".
                got.add(i.getAction().substring(A.length() + 10) + " " + i.getStringExtra(X + "STATUS")
                        + " " + i.getStringExtra(X + "PLAYLIST_ID"));
            }
        }, filter);
    }

    static Playlist playlist(AudioItem... items) {
        return new Playlist("pl1", "Title", "Artist", "Album", "Desc", "art", Arrays.asList(items));
    }

    /**
     * Targets the service class explicitly; a null file still puts a FILENAME extra, holding null.
     */
    Intent act(String action, String file) {
        return new Intent(A + "action." + action, null, app, Audio271328_PlaylistManager.class)
                .putExtra(X + "FILENAME", file);
    }

    Intent expand(String file, boolean save) {
        // Passes the string-array resource ids that supply the expanded tracks, and whether to
        // save once expanding is done.
        return act("EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /** Start the intent as the app does, run it, and give the broadcasts and the stored status. */
    String run(Intent intent) throws Exception {
        got.clear();
        app.startService(intent);
        AndroidHost.runServices();
        // The list prints as "[a, b]", and the stored status is appended after it.
        return got + " " + readStatus(app);
    }

    /** Cancel, then the intent, on one service instance. */
    String cancelThen(Intent intent) throws Exception {
        got.clear();
        // Builds the service directly so that the cancel and the following intent reach the same
        // instance; startId 1 is arbitrary.
        Audio271328_PlaylistManager service = Robolectric.buildIntentService(Audio271328_PlaylistManager.class).create().get();
        service.onStartCommand(act("CANCEL", null), 0, 1);
        AndroidHost.handle(service, intent);
        return got + " " + readStatus(app);
    }

    void write(String name, long timestamp) throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, 0))) {
            new Playlist.PlaylistFile(playlist(new AudioItem("f", "t", "d", "audio"))).write(out);
        }
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(name), "rw")) {
            // Offset 4 is where the timestamp sits, so these 8 bytes replace it and leave the rest
            // of the file as written.
            file.seek(4);
            file.writeLong(timestamp);
        }
    }

    @Test
    public void load() throws Exception {
        long now = System.currentTimeMillis();
        // A 60 s limit: a file 1 s old loads, one 120 s old is stale, and one dated 120 s ahead is
        // stale too.
        Intent maxAge = act("LOAD", "p").putExtra(X + "MAX_AGE_MILLISECS", 60000L);
        write("p", now - 1000);
        assertEquals("[PLAYLIST_LOADED null pl1] FRESH", run(maxAge));
        assertEquals("f", getCurrentPlaylist().items.get(0).file);
        write("p", now - 120000);
        assertEquals("[PLAYLIST_NOT_LOADED STALE null] STALE", run(maxAge));
        write("p", now + 120000);
        assertEquals("[PLAYLIST_NOT_LOADED STALE null] STALE", run(maxAge));
        // createLoadIntent ignores the age
        assertEquals("[PLAYLIST_LOADED null pl1] FRESH", run(createLoadIntent(app, "p")));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND null] NOT_FOUND", run(createLoadIntent(app, "none")));
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("p"), "rw")) {
            // Cutting the file to 20 bytes keeps the timestamp but drops the playlist body, which
            // gives ERROR_LOADING instead of NOT_FOUND.
            file.setLength(20);
        }
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING null] ERROR_LOADING", run(createLoadIntent(app, "p")));
        // An empty file name produces an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("[ERROR ERROR_LOADING null] ERROR_LOADING", run(createLoadIntent(app, "")));
    }

    @Test
    public void expandAndSave() throws Exception {
        // Expanding fails when no current playlist is set.
        assertEquals("[ERROR ERROR_EXPANDING null] ERROR_EXPANDING", run(expand("e", true)));
        setCurrentPlaylist(playlist());
        assertEquals("[PLAYLIST_EXPANDED null pl1] EXPANDED", run(expand("e", false)));
        setCurrentPlaylist(playlist());
        assertEquals("[PLAYLIST_EXPANDED null pl1, PLAYLIST_SAVED null null] SAVED", run(expand("e", true)));
        List<AudioItem> items = getCurrentPlaylist().items;
        // The playlist started empty, so all three items come from the resource arrays; the third
        // is the link to the playlist.
        assertEquals(3, items.size());
        AudioItem link = items.get(2);
        assertEquals("http://localhost:8000/tracks.m3u Track list A playlist link to both tracks playlist Artist",
                link.file + " " + link.title + " " + link.description + " " + link.trackType + " " + getCurrentPlaylist().artist);
        // Clearing the current playlist proves that the three items come back from the saved file.
        setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED null pl1] FRESH", run(createLoadIntent(app, "e")));
        assertEquals(3, getCurrentPlaylist().items.size());
    }

    @Test
    public void saveReadsBackWhole() throws Exception {
        assertEquals("[ERROR ERROR_SAVING null] ERROR_SAVING", run(act("SAVE", "s")));
        Playlist saved = playlist(new AudioItem("f1", "t1", "d1", "audio"), new AudioItem("f2", "t2", "", "playlist"));
        setCurrentPlaylist(saved);
        // A null file name fails to save even though a playlist is set.
        assertEquals("[ERROR ERROR_SAVING null] ERROR_SAVING", run(act("SAVE", null)));
        assertEquals("[PLAYLIST_SAVED null null] SAVED", run(act("SAVE", "s")));
        setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED null pl1] FRESH", run(createLoadIntent(app, "s")));
        assertEquals(text(saved), text(getCurrentPlaylist()));
    }

    static String text(Playlist p) {
        // Every field joined with '|' and each item's fields with ',', so any field, count or
        // order difference fails the comparison.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.artist, p.album, p.description, p.artwork));
        for (AudioItem i : p.items) {
            s.append('|').append(String.join(",", i.file, i.title, i.description, i.trackType));
        }
        return s.toString();
    }

    @Test
    public void cancel() throws Exception {
        write("c", System.currentTimeMillis());
        assertEquals("[ERROR CANCELLED_LOADING null] CANCELLED_LOADING", cancelThen(createLoadIntent(app, "c")));
        // A cancelled load sets no playlist.
        assertEquals(null, getCurrentPlaylist());
        Playlist partial = playlist();
        setCurrentPlaylist(partial);
        assertEquals("[ERROR CANCELLED_EXPANDING pl1] CANCELLED_EXPANDING", cancelThen(expand("e", true)));
        // A cancelled expand leaves the same playlist object in place, and its broadcast still
        // carries the id pl1.
        assertEquals(partial, getCurrentPlaylist());
    }

    @Test
    public void statusPredicates() {
        StringBuilder s = new StringBuilder();
        for (String status : "UNKNOWN LOADING EXPANDING SAVING SAVED".split(" ")) {
            // The preferences name is A minus its last character; the status is written there
            // directly to drive the predicates.
            app.getSharedPreferences(A.substring(0, A.length() - 1), 0).edit().putString("STATUS", status).commit();
            s.append(isLoading(app) ? 'L' : '-').append(isExpanding(app) ? 'E' : '-').append(isSaving(app) ? 'S' : '-').append(' ');
        }
        // Loading holds for LOADING and EXPANDING, expanding only for EXPANDING, and saving for
        // EXPANDING and SAVING.
        assertEquals("--- L-- LES --S --- ", s.toString());
    }
}
