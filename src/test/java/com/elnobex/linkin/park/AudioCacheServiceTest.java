/*
 * Robolectric tests that drive the download cache through intents to AudioCacheService, then test
 * AudioCacheMap's rules directly. Each test resets the app through AndroidHost and starts a local
 * HTTP server that sends a 5000-byte body for every path. A local broadcast receiver records each
 * cache broadcast as "ACTION value" in seen, and log() reads that record and clears it. Most
 * requests go through startService and AndroidHost.runServices. Some tests build a worker
 * themselves with runOn or runCancelled, which fixes the order in which jobs finish or cancels a
 * job before it runs. They check the broadcast log, files on disk, saved cache files and item
 * states.
 */
package com.elnobex.linkin.park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The download cache's jobs through AudioCacheService as Android runs it, then the map's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix for action names; X is the prefix of every extra's key.
     */
    private static final String P = "com.elnobex.linkin.park.", X = P + "extra.";
    /**
     * Every response sends these 5000 zero bytes, so a downloaded file's expected length and the
     * progress maximum are both 5000.
     */
    private static final byte[] BODY = new byte[5000];
    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts: "ACTION value" with the server's address left out. */
    private final List<String> seen = new ArrayList<>();
    private AudioCacheService s;
    private HttpServer server;
    private String base;
    /**
     * This holds the download notification as it stood when the last PROGRESS broadcast arrived.
     */
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        s = AndroidHost.cacheService;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // .html paths are served as text/html and all others as audio/mpeg; the test expects a
            // text/html download to end in an ERROR.
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Paths ending in "missing" get status 404 but still send the body.
            x.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, BODY.length);
            x.getResponseBody().write(BODY);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // LocalBroadcastManager matches an intent only if the filter holds all of the intent's
        // categories, so adding DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String action = i.getAction(), value = null;
                if (action.endsWith("PROGRESS")) { // the service has handled it: its notification shows
                    progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    return;
                }
                // The value is the first of these extras that is present, in this order. An ERROR
                // broadcast therefore shows its message, and other broadcasts show the status,
                // file name or URL.
                for (String key : new String[] {"ERROR_MESSAGE", "STATUS", "FILENAME", "FROM_URI", "FILE"}) {
                    value = value != null ? value : i.getStringExtra(X + key);
                }
                // The suffix after the last dot is kept, so "...AudioCache.broadcast.DOWNLOADED"
                // becomes DOWNLOADED. Removing base keeps the expected text free of the random
                // port.
                seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + value.replace(base, ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** @return the broadcasts seen since the last call */
    private String log() {
        String log = String.join("\n", seen);
        seen.clear();
        return log;
    }

    private Intent ask(String action, String key, String value) {
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action).putExtra(X + key, value);
    }

    /**
     * startService only queues each intent in the shadow application; runServices then runs them
     * all and whatever they start.
     */
    private void run(Intent... requests) throws Exception {
        for (Intent request : requests) {
            app.startService(request);
        }
        AndroidHost.runServices();
    }

    /**
     * The worker is built and handed one chosen intent, so a test decides when each queued job
     * runs.
     */
    private static void runOn(Class<? extends IntentService> type, Intent request) throws Exception {
        AndroidHost.handle(Robolectric.buildIntentService(type, request).create().get(), request);
    }

    /** The worker's CANCEL reaches its instance through onStartCommand before the request runs. */
    private static void runCancelled(Class<? extends IntentService> type, Intent request) throws Exception {
        IntentService worker = Robolectric.buildIntentService(type, request).create().get();
        // The cancel action is built from the class's simple name, for example
        // "com.elnobex.linkin.park.FileDownloader.action.CANCEL".
        worker.onStartCommand(new Intent(P + type.getSimpleName() + ".action.CANCEL"), 0, 1);
        AndroidHost.handle(worker, request);
    }

    private static void await(BooleanSupplier done) throws Exception {
        // This waits for at most 5 seconds and only idles the main looper; unlike runServices, it
        // starts no queued service.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AndroidHost.idle();
        }
    }

    private AudioCacheMap read(String name) throws IOException {
        // The map is read straight from a file in the app's private files, so a test can check
        // what was saved.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(app.openFileInput(name))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes a cache file in which url is downloaded under "a.mp3"; the write must succeed.
     */
    private void writeCached(String name, String url) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(url, "a.mp3");
        map.setDownloaded(url, true);
        assertTrue(AudioCacheSaver.write(app, name, map));
    }

    @Test
    public void download() throws Exception {
        // The current cache file becomes "c". log() then drops the broadcasts of that setup so the
        // next check sees only the download.
        s.setCurrentFile("c", true);
        AndroidHost.runServices();
        log();
        String url = base + "a.mp3";
        // The test expects this broadcast to be sent once the autoplay download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        run(ask("DOWNLOAD", "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        // The last download ended: the cache file saves by itself.
        assertEquals("STATUS_CHANGE QUEUED\nSTATUS_CHANGE DOWNLOADING\nDOWNLOADING a.mp3\n"
                + "STATUS_CHANGE DOWNLOADED\nDOWNLOADED a.mp3\nSAVED c", log());
        // The maximum comes from the server's 5000-byte Content-Length.
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("a.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BODY.length, new File(s.getCachePath(url)).length());
        // The URL must count as cached both in the service and in the saved cache file "c".
        assertTrue(s.isInCache(url) && read("c").isCached(url));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // An already cached URL is accepted without downloading; only READY and ALREADY_IN_CACHE
        // are broadcast.
        assertTrue(s.queueDownload(url));
        AndroidHost.idle();
        assertEquals("STATUS_CHANGE READY\nALREADY_IN_CACHE a.mp3", log());
        assertTrue(shadowOf(s).isForegroundStopped()); // no download runs, none is counted
        // With no active network info, the test expects the download to be refused and no
        // foreground work left running.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(s.queueDownload(base + "b.mp3"));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void downloadFailsOrIsCancelled() throws Exception {
        s.queueDownload(base + "missing");
        s.queueDownload(base + "p.html");
        AndroidHost.runServices();
        String log = log();
        // (?s) lets .* cross newlines. The 404 error must come before the text/html error.
        assertTrue(log, log.matches("(?s).*STATUS_CHANGE ERROR\nERROR [^\n]*404.*ERROR [^\n]*text/html.*"));
        assertEquals(CacheItem.CacheState.ERROR, s.getCacheItem(base + "p.html").state);

        String url = base + "b.mp3";
        s.queueDownload(url);
        // The next started service is the FileDownloader job queued just above; cancelled before
        // it runs, it must leave state CANCELLED and no file.
        runCancelled(FileDownloader.class, AndroidHost.nextService());
        assertEquals(CacheItem.CacheState.CANCELLED, s.getCacheItem(url).state);
        assertFalse(new File(s.getCachePath(url)).exists());
    }

    /** Delete, with the bound calls that set the item up: one STATUS_CHANGE per change of state. */
    @Test
    public void deleteCachedFile() throws Exception {
        String url = base + "d.mp3";
        s.cacheMap.setFilename(url, "d.mp3");
        s.setDownloaded(url, true);
        s.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        // The status is set twice to the same value, and the expected log holds one STATUS_CHANGE
        // DOWNLOADED, so a repeat without a change must not be broadcast.
        s.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        s.setItemProgress(url, 100);
        File file = new File(s.getCachePath(url));
        // The file is made by hand, so its cache folder may not exist yet.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() && s.hasCacheItem(url) && s.isInCache(url));
        assertEquals(100, s.getCacheItem(url).progress);
        run(ask("DELETE", "FROM_URI", url));
        // The delete is answered from a worker, so the test waits for its broadcast.
        await(() -> seen.contains("DELETED d.mp3"));
        assertEquals("STATUS_CHANGE DOWNLOADED\nSTATUS_CHANGE READY\nDELETED d.mp3", log());
        assertFalse(file.exists() || s.isInCache(url));

        s.setDownloaded(url, true);
        assertTrue(new File(file, "x").mkdirs()); // a folder that is not empty can't be deleted
        run(ask("DELETE", "FROM_URI", url));
        // The expected error is the app's string resource filled in with the file's path.
        String message = app.getString(R.string.unable_to_delete_file, file.getPath());
        await(() -> seen.contains("ERROR " + message));
    }

    @Test
    public void saveCache() throws Exception {
        Intent onlyIfChanged = ask("SAVE_CACHE", "FILENAME", "s").putExtra(X + "ONLY_IF_CHANGED", true);
        // Nothing has changed yet, so with ONLY_IF_CHANGED no file "s" may appear.
        run(onlyIfChanged);
        assertFalse(app.getFileStreamPath("s").exists());
        // A status change marks the map as changed, so the second run must write "s".
        s.setItemStatus("u", CacheItem.CacheState.QUEUED);
        run(onlyIfChanged);
        assertTrue(read("s").contains("u"));

        // The save is started directly, and the saver it queues is run cancelled, which gives
        // CANCELLED s.
        s.onStartCommand(ask("SAVE_CACHE", "FILENAME", "s"), 0, 1);
        runCancelled(AudioCacheSaver.class, AndroidHost.nextService());
        assertTrue(app.getFileStreamPath("bad").mkdirs()); // a folder in the file's place
        run(ask("SAVE_CACHE", "FILENAME", "bad"));
        // The ERROR line ends in an empty value, because the first extra present on that broadcast
        // is empty.
        assertEquals("STATUS_CHANGE QUEUED\nSAVED s\nCANCELLED s\nERROR ", log());
    }

    @Test
    public void loadCache() throws Exception {
        String url = base + "a.mp3";
        writeCached("c", url);
        s.setCurrentFile("c", true);
        s.setItemStatus("u", CacheItem.CacheState.QUEUED); // while the load runs
        AndroidHost.runServices();
        // Both the entry loaded from "c" and the one set during the load must remain.
        assertTrue(s.isInCache(url) && s.hasCacheItem("u"));
        // A load asked while the save runs starts after it.
        s.onStartCommand(ask("SAVE_CACHE", "FILENAME", ""), 0, 1);
        s.onStartCommand(ask("LOAD_CACHE", "FILENAME", ""), 0, 1);
        Intent save = AndroidHost.nextService();
        // The load waits: only the saver's intent is queued at this point.
        assertNull(AndroidHost.nextService());
        // Once the saver has run, runServices starts the waiting load. The empty file name gives
        // SAVED c and LOADED c in the log.
        runOn(AudioCacheSaver.class, save);
        AndroidHost.runServices();
        // A file of one byte is not a cache map, so its load must broadcast ERROR, as must the
        // missing file "none".
        try (FileOutputStream out = app.openFileOutput("broken", 0)) {
            out.write(1);
        }
        run(ask("LOAD_CACHE", "FILENAME", "none"));
        run(ask("LOAD_CACHE", "FILENAME", "broken"));
        writeCached("other", url); // not the current file: each load is told
        run(ask("LOAD_CACHE", "FILENAME", "other"));
        run(ask("LOAD_CACHE", "FILENAME", "other"));
        assertEquals("STATUS_CHANGE QUEUED\nLOADED c\nSAVED c\nLOADED c\nERROR \nERROR \nLOADED other\nLOADED other", log());
    }

    @Test
    public void mergeAndDelete() throws Exception {
        String url = base + "a.mp3";
        writeCached("other", url);
        s.setItemStatus("u", CacheItem.CacheState.QUEUED);
        // The loader is started directly with MERGE_AND_DELETE; runServices builds it as an
        // IntentService like any other started service.
        run(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other").putExtra(X + "MERGE_AND_DELETE", true));
        assertEquals("STATUS_CHANGE QUEUED\nLOADED other", log());
        // Merging keeps "u" and adds the loaded URL, and "other" must then count as not found.
        assertTrue(s.isInCache(url) && s.hasCacheItem("u") && AudioCacheService.isNotFound(app, "other"));
        assertNull(AudioCacheService.getCacheMap("other"));
        // The file is deleted after the broadcast, so the test waits for it.
        await(() -> !app.getFileStreamPath("other").exists());
    }

    /** Downloads asked for cache file "old" end while "new" is current: the updater records them in "old". */
    @Test
    public void downloadForAnotherCacheFile() throws Exception {
        s.setCurrentFile("old", true);
        AndroidHost.runServices();
        List<Intent> downloads = new ArrayList<>();
        for (String name : new String[] {"u1.mp3", "u2.mp3", "u3.mp3"}) {
            s.queueDownload(base + name);
            // Each FileDownloader intent is collected but not run, so the downloads end only after
            // the current file has changed.
            downloads.add(AndroidHost.nextService());
        }
        s.setCurrentFile("new", true);
        AndroidHost.runServices();
        log();
        List<Intent> updates = new ArrayList<>();
        for (Intent download : downloads) {
            runOn(FileDownloader.class, download);
            // Each finished download queues one updater job, collected here so the test can run
            // them one by one.
            updates.add(AndroidHost.nextService());
        }
        runOn(AudioCacheUpdater.class, updates.get(0));
        assertTrue(read("old").isCached(base + "u1.mp3"));
        runCancelled(AudioCacheUpdater.class, updates.get(1));
        File old = app.getFileStreamPath("old");
        // A folder replaces "old", so the third updater's write fails.
        assertTrue(old.delete() && old.mkdir()); // the next write fails
        runOn(AudioCacheUpdater.class, updates.get(2));
        AndroidHost.runServices();
        // Only SAVED tells DOWNLOADED; the third answer ends the last download, so "new" is saved.
        assertEquals("DOWNLOADED u1.mp3\nSAVED new", log());
    }

    @Test
    public void mapRules() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The name is the URL's last path segment, with the query left out.
        assertEquals("a.mp3", map.createFilename("http://h/x/a.mp3?q=1"));
        map.setFilename("u1", "a.mp3");
        map.setFilename("u2", map.createFilename("http://h/y/a.mp3"));
        // The first clash gets -1, as u2 shows further on, so the third URL ending in a.mp3
        // becomes a-2.mp3.
        assertEquals("a-2.mp3", map.createFilename("http://h/z/a.mp3"));
        // A URL with no last segment gets the name "audio".
        assertEquals("audio", map.createFilename("http://h/"));

        map.setDownloaded("u1", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));
        AudioCacheMap copy = new AudioCacheMap(null);
        copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The round trip keeps the downloaded flag: u1 comes back cached and u2 does not.
        assertTrue(copy.isCached("u1") && !copy.isCached("u2"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, copy.getItem("u1").state);
        assertEquals("a-1.mp3", copy.getItem("u2").filename);
        try {
            // Eight bytes that were not written by write must make read throw IOException.
            copy.read(new DataInputStream(new ByteArrayInputStream(new byte[8])));
            fail();
        } catch (IOException expected) {
        }

        // Merge takes what the map lacks, and a shared URL only where just the other's is downloaded.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilename("u1", "o1.mp3");
        other.setFilename("u2", "o2.mp3");
        other.setDownloaded("u2", true);
        other.setFilename("u3", "o3.mp3");
        map.merge(other);
        // Both maps hold u1, and this map's u1 is downloaded, so its a.mp3 stays.
        assertEquals("a.mp3", map.getItem("u1").filename);
        // Only the other map's u2 is downloaded, so its o2.mp3 replaces a-1.mp3.
        assertEquals("o2.mp3", map.getItem("u2").filename);
        // u3 is only in the other map, so it is added.
        assertTrue(map.contains("u3"));
    }
}
