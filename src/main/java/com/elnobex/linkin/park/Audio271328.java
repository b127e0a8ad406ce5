/*
 * Shows the current playlist's artwork and track titles, and redraws them whenever the playlist
 * manager broadcasts that a playlist was loaded or expanded; a "not loaded" broadcast instead
 * makes a sample playlist current and asks the manager to expand and save it. A tap opens a
 * progress dialog and reads album, artist and genre tags on a worker thread, from the cached copy
 * when the bound cache service has one. Results come back through runnables posted to the
 * main-thread handler, which fill the track fields and open the details dialog. A delayed
 * TrackInfoFailed closes the progress dialog if no result cancels it in time. A long press queues
 * the track in the cache service, or parses a playlist link on a worker thread and queues its
 * first entry.
 */
package com.elnobex.linkin.park;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * The launcher activity: the playlist's artwork above its track titles. Tapping a track shows
 * its details, long-pressing it keeps it in the cache for offline play.
 */
public class Audio271328 extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * After this delay TrackInfoFailed closes the progress dialog and shows a toast, unless a
     * result or a later tap removes it first.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    private static final String PLAYLIST_ID = "sample";
    /**
     * Key names are appended to this prefix for the EXPAND request's extras, for example
     * MANAGER_EXTRA + "FILENAME".
     */
    private static final String MANAGER_EXTRA = "com.elnobex.linkin.park.PlaylistManager.extra.";
    /**
     * Ids given to showDialog and removeDialog; onCreateDialog builds the dialog for each.
     */
    private static final int DIALOG_DETAILS = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * LinkParseCallback.onError sets this, keepOffline clears it before each link parse, and the
     * posted toast reads it.
     */
    String lastErrorMessage;
    /**
     * These track fields are filled by TrackInfoCallback or PlaylistLinkDetails and then joined
     * into trackDetails by composeTrackDetails.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackDescription;
    String trackReleaseDate;
    String trackFile;
    /**
     * onCreateDialog builds the details dialog only while this is true, so a dialog is never built
     * from half-filled fields.
     */
    boolean trackDetailsReady;
    private String trackDetails;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the TrackInfoFailed posted for the latest tap, so that removeTrackInfoTimeout can
     * cancel it.
     */
    private Runnable trackInfoTimeout;
    private ArrayAdapter<String> titles;
    private AspectRatioImageView artwork;
    /**
     * This is null until the service connects and again after it disconnects, so every use first
     * checks it.
     */
    private CacheCallback cache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits three actions; only PLAYLIST_NOT_LOADED starts the sample
            // playlist, and both LOADED and EXPANDED just redraw.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandSamplePlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service's current file is set to CACHE_FILE before the field is assigned, so the
            // activity's cache checks see the service only after that call.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            service.setCurrentFile(CACHE_FILE, true);
            cache = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        artwork = findViewById(R.id.artwork);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(titles);
        // item(position) reads the manager's current playlist at click time; positions line up
        // because showPlaylist adds titles in the same order as playlist.items.
        tracks.setOnItemClickListener((parent, view, position, id) -> showTrackDetails(item(position)));
        tracks.setOnItemLongClickListener((parent, view, position, id) -> {
            keepOffline(item(position));
            return true;
        });

        // These action names must match the ones the manager broadcasts; CATEGORY_DEFAULT is added
        // so broadcasts that carry it still match the filter.
        String broadcast = Audio271328_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the load's answer finds it in
        // place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // This draws any playlist that is already current; it does nothing while none is, and the
        // load's broadcast redraws later.
        showPlaylist();
        startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // A null token removes every pending runnable, including the timeout and any posted dialog
        // callbacks.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private AudioItem item(int position) {
        return Audio271328_PlaylistManager.getCurrentPlaylist().items.get(position);
    }

    /**
     * No saved playlist loaded: make the partial sample playlist current and have the manager
     * expand it from the track arrays, and save it for next time.
     */
    private void expandSamplePlaylist() {
        // The sample starts with no items; its artwork is stored as the resource entry name, which
        // showPlaylist turns back into an id with getIdentifier.
        Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID,
                getString(R.string.playlist_title), getString(R.string.playlist_artist),
                getString(R.string.playlist_album), getString(R.string.playlist_description),
                getResources().getResourceEntryName(R.drawable.artwork),
                Collections.<AudioItem>emptyList()));
        showPlaylist();
        // The extras pass the ids of the string arrays the manager builds the items from, and
        // SAVE_AFTER_EXPANDING with FILENAME PLAYLIST_FILE saves the result for the next launch's
        // load.
        Intent intent = new Intent(Audio271328_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio271328_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    private void showPlaylist() {
        Playlist playlist = Audio271328_PlaylistManager.getCurrentPlaylist();
        if (playlist == null) {
            return;
        }
        artwork.setImageResource(getResources().getIdentifier(playlist.artwork, "drawable",
                getPackageName()));
        // Clearing before adding keeps repeated broadcasts from listing titles twice.
        titles.clear();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
    }

    private void showTrackDetails(AudioItem item) {
        // Cleared first so that onCreateDialog cannot build the details dialog from the previous
        // track's fields.
        trackDetailsReady = false;
        showDialog(DIALOG_PROGRESS);
        // Links skip the tag read and the timeout; their details are posted, so they run after the
        // progress dialog is shown.
        if (item.isPlaylistLink()) {
            // A playlist link has no tags to read.
            handler.post(new PlaylistLinkDetails(this, item));
            return;
        }
        // The earlier tap's timer is removed before the field is replaced; otherwise it could
        // close this tap's progress dialog.
        removeTrackInfoTimeout();
        // The thread keeps its own reference to this runnable, so it removes its own timeout even
        // after a later tap replaces trackInfoTimeout.
        Runnable timeout = new TrackInfoFailed(this);
        trackInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        // The cache is asked on the main thread before the thread starts; the path stays null when
        // the service is unbound or lacks the file, and then the URL is read.
        String cachedPath = cache != null && cache.isInCache(item.file) ? cache.getCachePath(item.file) : null;
        new Thread(() -> {
            TrackInfo trackInfo;
            try {
                trackInfo = readTags(item.file, cachedPath);
            } catch (RuntimeException e) {
                // On failure the pending delayed timeout is removed and posted at once, so the
                // toast appears now, and only once, instead of after fifteen seconds.
                handler.removeCallbacks(timeout);
                handler.post(timeout);
                return;
            }
            // The result is handed to TrackInfoCallback on the main thread, which also removes the
            // timeout.
            handler.post(() -> new TrackInfoCallback(this, item).onResult(trackInfo));
        }).start();
    }

    /**
     * Runs on the worker thread; the retriever is released in finally on both the success and the
     * failure path.
     */
    private static TrackInfo readTags(String url, String cachedPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (cachedPath != null) {
                retriever.setDataSource(cachedPath);
            } else {
                // For a remote URL, an empty header map is passed.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            // The genre tag is passed as TrackInfo's third value.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    private void keepOffline(AudioItem item) {
        // Without a bound service, a long press does nothing.
        if (cache == null) {
            return;
        }
        if (!item.isPlaylistLink()) {
            cache.queueDownload(item.file);
            return;
        }
        // Cleared so that the toast shows only a message stored during this parse.
        lastErrorMessage = null;
        new Thread(() -> {
            new PlaylistParser().parse(item.file, new LinkParseCallback(this, item));
            // The check is posted only after parse returns, and it shows the toast on the main
            // thread.
            handler.post(() -> {
                if (lastErrorMessage != null) {
                    Toast.makeText(this, lastErrorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog is built once and reused by showDialog until removeDialog drops it.
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // Because dialogs are kept by id, callers remove DIALOG_DETAILS before showing it, which
        // makes this rebuild the dialog with the new text; when details are not ready, the super
        // call decides.
        if (id == DIALOG_DETAILS && trackDetailsReady) {
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackDetails)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Example: with album X, an empty artist, description and date, and file f.mp3, the text has
     * two lines, the album label with ": X" and the file label with ": f.mp3".
     */
    private void composeTrackDetails() {
        StringBuilder details = new StringBuilder();
        appendDetail(details, R.string.label_album, trackAlbum);
        appendDetail(details, R.string.label_artist, trackArtist);
        appendDetail(details, R.string.label_description, trackDescription);
        appendDetail(details, R.string.label_release_date, trackReleaseDate);
        appendDetail(details, R.string.label_file, trackFile);
        trackDetails = details.toString();
    }

    private void appendDetail(StringBuilder details, int label, String value) {
        // Null and empty values are skipped; a newline goes only between entries, never before the
        // first.
        if (value != null && value.length() > 0) {
            if (details.length() > 0) {
                details.append('\n');
            }
            details.append(getString(label)).append(": ").append(value);
        }
    }

    private void removeTrackInfoTimeout() {
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
        }
    }

    /**
     * Posted to the main thread, where the service connection sets and clears cache, and checked
     * there for null.
     */
    private void downloadFirstEntry(ParsedResult result) {
        handler.post(() -> {
            if (cache != null) {
                cache.queueDownload(result.entries.get(0));
            }
        });
    }

    /**
     * Receives the parse result for a playlist link.
     */
    static final class LinkParseCallback implements PlaylistParser.PlaylistCallback {
        final Audio271328 owner;
        final AudioItem item;

        LinkParseCallback(Audio271328 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onParsed(ParsedResult result) {
            // The parse of a playlist link ended: download its first entry.
            owner.downloadFirstEntry(result);
        }

        @Override
        public final void onError(String errorMessage,
                int errorCode) {
            // Only these error codes keep the message
            if (errorCode != PlaylistParser.ERROR_EMPTY && errorCode != PlaylistParser.ERROR_UNREADABLE) {
                return;
            }
            // For other error codes, any earlier message is left as it was.
            owner.lastErrorMessage = errorMessage;
        }
    }

    /**
     * Shows the details of a track with the info read from its tags.
     */
    static final class TrackInfoCallback implements ResultCallback {
        final Audio271328 owner;
        final AudioItem item;

        TrackInfoCallback(Audio271328 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo) {
            // The progress dialog is removed before the details dialog is shown, so both are never
            // open together.
            owner.removeDialog(DIALOG_PROGRESS);

            // Drop a details dialog left from an earlier track.
            owner.removeDialog(DIALOG_DETAILS);

            owner.trackTitle = item.title;

            // Without track info, the fields are cleared so that values from a previous track are not
            // shown.
            if (trackInfo != null) {
                owner.trackAlbum = trackInfo.album;
                owner.trackArtist = trackInfo.artist;
                owner.trackDescription = trackInfo.description;
            } else {
                owner.trackAlbum = "";
                owner.trackArtist = "";
                owner.trackDescription = "";
            }

            // The release date is always cleared, since TrackInfo supplies none here.
            owner.trackReleaseDate = "";
            owner.trackFile = item.file;

            owner.composeTrackDetails();

            // This is set before the details dialog is shown.
            owner.trackDetailsReady = true;

            // The timeout is removed only after the details are ready, just before the dialog
            // opens.
            owner.removeTrackInfoTimeout();

            owner.showDialog(DIALOG_DETAILS);
        }
    }

    /**
     * Shows the details of a playlist link.
     */
    static final class PlaylistLinkDetails implements Runnable {
        final Audio271328 owner;
        final AudioItem item;

        PlaylistLinkDetails(Audio271328 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // This path has no track info, so only the title and file come from the item.
            owner.removeDialog(DIALOG_PROGRESS);

            owner.removeDialog(DIALOG_DETAILS);

            // No timeout was posted for a link, but an earlier tap's may still be pending;
            // removing it keeps it from closing this dialog.
            owner.removeTrackInfoTimeout();

            owner.trackTitle = item.title;
            owner.trackAlbum = "";
            owner.trackArtist = "";
            owner.trackDescription = "";
            owner.trackReleaseDate = "";
            owner.trackFile = item.file;

            owner.composeTrackDetails();

            // This is set before the details dialog is shown.
            owner.trackDetailsReady = true;

            owner.showDialog(DIALOG_DETAILS);
        }
    }

    /**
     * Tells the user that the track info could not be read.
     */
    static final class TrackInfoFailed implements Runnable {
        /**
         * One instance is created per tap, and it is both posted with a delay and, on a read
         * failure, posted at once.
         */
        final Audio271328 owner;

        TrackInfoFailed(Audio271328 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // The progress dialog is removed before the toast appears. The owner serves as the
            // Context.
            owner.removeDialog(DIALOG_PROGRESS);

            // Tell the user that the track info could not be loaded
            Toast.makeText(owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
