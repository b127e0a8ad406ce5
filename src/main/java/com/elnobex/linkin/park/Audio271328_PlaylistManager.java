/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents with the static helpers
 * and read progress through isLoading, isExpanding and isSaving. These read the status that
 * setStatus persists in shared preferences, so they work without a bound service. A loaded or
 * expanded playlist is kept in the static currentPlaylist. That static value is the input to a
 * later expand or save request, so a load (or setCurrentPlaylist) must happen first. Cancel
 * requests are handled on the main thread in onStartCommand, and they flag the file or expander
 * object the worker is currently using.
 */
package com.elnobex.linkin.park;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
PlaylistManager extends IntentService and manages loading/writing playlists
to/from local storage and expanding partial playlists into a complete playlist.

Results are reported with local broadcasts, and the current status is kept
in shared preferences, where it can be read with
{@link #isLoading(ContextWrapper)}, {@link #isExpanding(ContextWrapper)} and {@link #isSaving(ContextWrapper)}.

@see AudioService
@see Playlist
@see Playlist.PlaylistFile

*/
public class Audio271328_PlaylistManager extends IntentService {

    /**
     * Set in onCreate. Every broadcast goes through it, so it must exist before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This field is volatile because the main thread (onStartCommand, onDestroy) reads what the
     * worker thread writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request, this flag is not cleared again in this class, so it affects
     * every later request handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Points to the file object of the latest load or save, so that a cancel from the main thread
     * can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private static String prefPrefix = "com.elnobex.linkin.park.Audio271328.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String actionPrefix = prefPrefix + ".";
    private static final String extraPrefix = "com.elnobex.linkin.park.PlaylistManager.extra.";
    private static final String broadcastPrefix = prefPrefix + ".broadcast.";

    /**
     * This static value is shared with other components through the accessors below. It is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;


    private static final String action_LOAD = actionPrefix + "action.LOAD";
    private static final String action_EXPAND = actionPrefix + "action.EXPAND";
    private static final String action_SAVE = actionPrefix + "action.SAVE";
    private static final String action_CANCEL = actionPrefix + "action.CANCEL";

    private static final String extra_FILENAME = extraPrefix + "FILENAME";

    private static final String extra_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";

    private static final String extra_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

    private static final String extra_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    private static final String extra_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    private static final String extra_STATUS = extraPrefix + "STATUS";

    private static final String broadcast_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String broadcast_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String broadcast_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
    private static final String broadcast_ERROR = broadcastPrefix + "ERROR";


    public static String getActionPrefix() {
        return actionPrefix;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist cp) {
        currentPlaylist = cp;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string comes from setStatus
     * via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(prefPrefix,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static Intent createLoadIntent(Context context,
            String filename) {
        Intent intent = new Intent(action_LOAD, null, context, Audio271328_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to one day (86400000 ms).
        long maxAgeMillisecs = 0L;
        intent.putExtra(extra_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Expanding counts as loading, because an expand produces a new playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Expanding also counts as saving, since an expand may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Construct PlaylistManager.
     */
    public Audio271328_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio271328_PlaylistManager");
    }


    /**
     * The error broadcast carries the current status name so receivers can tell the reason, for
     * example NOT_FOUND versus CANCELLED_LOADING. The filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(broadcast_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(extra_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(extra_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        final Context context = this;

        broadcastManager = LocalBroadcastManager.getInstance(context);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;

        if (intent != null) {
            final String action = intent.getAction();

            if (action_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel file operations if possible
                if (playlistFile != null) {
                    // Changing the state here lets a running read observe the cancellation through
                    // isCancelled.
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued like any other, and onHandleIntent ignores it when its
        // turn comes.
        result = super.onStartCommand(intent, flags, startId);

        return result;
    }


    @Override
    public void onDestroy() {

        // A save in progress is left to finish so the file on disk is completed. Reads and writes
        // of any other kind are marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // Cancel an unfinished file operation unless a save is in progress
            if (playlistFile != null) {
                if (playlistFile.state == Playlist.PlaylistFile.FileState.READING
                        || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action_LOAD.equals(action)) {
                // The status is persisted first so that isLoading reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_FILENAME);

                final long maxAgeMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;

                // If there is no filename, there is nothing to do
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Don't broadcast loaded, if canceled
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(broadcast_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(extra_FILENAME, filename);
                        playlistLoadedIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                    return;
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist (for example STALE or NOT_FOUND) tells
                    // receivers why nothing was loaded.
                    playlistNotLoadedIntent.putExtra(extra_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(extra_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    return;
                }

            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String oldId = null;

                // Expanding needs a playlist that was already loaded. Without one, the request
                // fails with ERROR_EXPANDING and no playlist id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                oldId = playlist.id;

                // These resource ids default to 0 when the extras are absent, and getStringArray
                // is called with whatever value arrives.
                final int filesResId = intent.getIntExtra(extra_FILES_RES_ID,
                        0);

                final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID,
                        0);

                final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID,
                        0);

                final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID,
                                0);

                final String filename = intent.getStringExtra(extra_FILENAME);

                // An empty filename disables saving. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean toSave = (!"".equals(filename)
                        && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // The expander is given the playlist-level metadata so the built
                            // playlist keeps it.
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.album = playlist.album;
                            playlistExpander.description = playlist.description;

                            newPlaylist = playlistExpander
                                    .expand(files, titles, descriptions,
                                            trackTypes).build();
                        } else {
                            newPlaylist = null;
                        }
                    }
                }

                // Don't broadcast expanded, if canceled
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before currentPlaylist is replaced, so at that
                    // point getCurrentPlaylist still returns the old playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(broadcast_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        playlistExpandedIntent.putExtra(extra_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    if (toSave) {
                        // savePlaylist changes the status to SAVING and then to SAVED or
                        // ERROR_SAVING, so the EXPANDED status is overwritten.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }

            } else if (action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A save always writes the shared currentPlaylist. If nothing has been loaded or
                // expanded yet, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(extra_FILENAME);

                savePlaylist(playlist, filename);
            } else if (action_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Load a playlist from local storage.
     *
     * @param filename name of playlist file to load
     * @param maxAgeMillisecs maximum age of playlist in milliseconds. If the playlist is older than this amount,
     * then it is not loaded.
     * An age of '0' means the age is ignored.
     * @return a Playlist object
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMillisecs) {
        final Context context = this;

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();

                playlistFile.read(context, filename);

                // When the read was cancelled or failed, no playlist is built, null is returned
                // and the status stays as it was (LOADING).
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    final long age = now - playlistFile.timestamp;

                    // If the file is too old, then we don't want to use it
                    if (0L < maxAgeMillisecs && (age < 0L || maxAgeMillisecs < age)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = new Playlist(playlistFile, context);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and before any broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // The file does not exist,
                // which is not necessarily an error.
                setStatus(PlaylistStatus.NOT_FOUND);

                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get the NOT_FOUND status.
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

                playlist = null;
            }
        }
        return playlist;
    }


    /**
     * Save Playlist to local storage.
     *
     * @param playlist identifies playlist object
     * @param filename name of the playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Invalid input is reported as ERROR_SAVING together with an error broadcast, and nothing
        // is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            DataOutputStream dataOutputStream = null;

            try {
                // The WRITING state tells onDestroy that a write is underway.
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;

                // openFileOutput writes a private file in app storage and replaces any existing
                // file of the same name.
                dataOutputStream = new DataOutputStream(
                        new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));

                playlistFile.write(dataOutputStream);
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
            } catch (IOException e) {
                // The file is marked FAILED before the exception is rethrown to the outer catch,
                // which records the status and sends the error broadcast.
                playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;

                throw e;
            } finally {
                if (dataOutputStream != null) {
                    try {
                        try {
                            // The nested finally runs close even when flush throws. An exception
                            // from either one reaches the outer catch.
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    } catch (IOException e) {
                        throw e;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVED is recorded and broadcast only after the stream has been flushed and closed
        // without error.
        setStatus(PlaylistStatus.SAVED);

        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(broadcast_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }


    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is what this service's own broadcasts report. The preference is what
        // readStatus returns to other components.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(prefPrefix,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so once setStatus returns, isLoading and the other
                // status checks see the new value.
                editor.commit();
            }
        }
    }
}
