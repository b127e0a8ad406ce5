/*
 * Keeps an in-memory map from audio URLs to cached items for one current cache file, starts
 * downloads through a separate downloader service, and saves and restores that map through
 * separate saver and loader services. All of these talk over LocalBroadcastManager: four inner
 * receivers registered in onCreate react to downloader, saver, loader and updater broadcasts, and
 * the service re-broadcasts the outcomes under its own AudioCache action names. A static registry
 * maps cache filenames to maps, so a map can be found by name without a service instance. The
 * fields savingFile, loadingFile and pendingSaveFile put loads and saves in order. pendingUrls and
 * activeDownloads track downloads in flight; when the count falls to zero the service saves if
 * lastActivityTime is newer than lastSaveTime and leaves the foreground.
 */
package com.elnobex.linkin.park;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService - Background service that manages a disk cache of audio files.
 * Handles downloading, caching, and retrieval of audio content.
 */
public class AudioCacheService extends Service implements CacheCallback {
    /**
     * Registry from cache filename to its map. It is null until registerCacheMap first runs, and
     * getCacheMap returns null until then. Being static, entries outlive any one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Obtained in onCreate and used to post progress updates under the same notification id that
     * download() passes to startForeground.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update only changes
     * its text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSave will not start
     * a second save of the same name, loadFile defers while it is non-empty, and the saver
     * receiver only accepts outcomes whose filename equals it.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, or "". loadFile skips a request for this
     * same name, and the loader receiver matches CANCELLED, ERROR and non-current LOADED outcomes
     * against it.
     */
    private String loadingFile;
    /**
     * Filename of a load that loadFile put off because a save was running. Each saver outcome runs
     * it, and only the latest deferred name is kept.
     */
    private String pendingSaveFile = "";
    /**
     * Milliseconds of the last status change or applied load. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Milliseconds of the last SAVED outcome accepted for savingFile.
     */
    private long lastSaveTime;
    /**
     * Number of downloads started by download() whose outcome has not yet arrived. It is clamped
     * at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Cache file that cacheMap belongs to, or "" until setCurrentFile runs. It is the default
     * filename for SAVE_CACHE and LOAD_CACHE, it tags every download request, and downloader
     * broadcasts are matched against it.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcaster;
    /**
     * URLs with a download in flight. The field is set back to null each time its last entry is
     * removed, so isPending checks for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Listener that is additionally notified of item status changes
     */
    private StatusListener externalListener;

    /**
     * Attached to whichever map is current. Each state change stamps lastActivityTime, which marks
     * the cache dirty for hasUnsavedChanges, then broadcasts STATUS_CHANGE with the state name and
     * URL, then forwards the change to externalListener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState cacheState) {
            // The stamp comes before the broadcast, so a listener reacting to the broadcast
            // already sees unsaved changes.
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnobex.linkin.park.extra.STATUS", cacheState.name());
            intent.putExtra("com.elnobex.linkin.park.extra.FILE", url);
            broadcaster.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(url, cacheState);
            }
        }
    };

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onResult(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with deleteListener only. onCreate attaches statusListener, and setCurrentFile or a
     * merge-and-delete load later replace this map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every saver outcome (SAVED, CANCELLED, ERROR) is acted on only when its filename equals
     * savingFile. Each one clears savingFile and then starts any load deferred in pendingSaveFile.
     * Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.linkin.park.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                // An outcome for any other file name is ignored and leaves savingFile set.
                if (stringExtra != null && stringExtra.equals(savingFile)) {
                    // With lastSaveTime now at least lastActivityTime, hasUnsavedChanges returns
                    // false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(stringExtra);
                    // savingFile must be cleared before loadFile runs, or loadFile would defer the
                    // file into pendingSaveFile again, and the reset just after would then lose
                    // it.
                    savingFile = "";
                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        loadFile(pendingSaveFile);
                        // loadFile already clears this when it starts the same name; the reset
                        // also covers the case where loadFile skipped the name because it was
                        // already loading.
                        pendingSaveFile = "";
                    }
                }
            } else if ("com.elnobex.linkin.park.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                    // unsaved.
                    broadcastCancelled(stringExtra2);
                    savingFile = "";
                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        loadFile(pendingSaveFile);
                        pendingSaveFile = "";
                    }
                }
            } else if ("com.elnobex.linkin.park.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(savingFile)) {
                    // A failed save also leaves lastSaveTime unchanged.
                    broadcastError();
                    savingFile = "";
                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        loadFile(pendingSaveFile);
                        pendingSaveFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED works in two modes. With MERGE_AND_DELETE, the map registered under the loaded name
     * absorbs the current map, becomes current under currentFilename, and its source file is
     * deleted and marked not found. Without it, the load is applied as the current file or just
     * reported when it matches loadingFile. FILE_NOT_FOUND and ERROR are silent in merge mode.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            if ("com.elnobex.linkin.park.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean z = false;
                stringExtra = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                // A LOADED broadcast with a missing or empty filename is ignored in both modes.
                if (stringExtra == null || stringExtra.length() <= 0) {
                    return;
                }
                boolean booleanExtra = intent.getBooleanExtra("com.elnobex.linkin.park.extra.MERGE_AND_DELETE", false);
                if (booleanExtra) {
                    // Merging the current file into itself is skipped. z then stays false, so
                    // nothing is broadcast.
                    if (stringExtra != null && stringExtra.length() > 0 && !stringExtra.equals(currentFilename)) {
                        // If no map is registered under the loaded name, nothing changes and no
                        // LOADED broadcast is sent.
                        AudioCacheMap loadedMap = getCacheMap(stringExtra);
                        if (loadedMap != null) {
                            // Merge the current map into the loaded one and make it current
                            loadedMap.deleteListener = deleteListener;
                            // The loaded map takes over both listeners, so its later status
                            // changes and deletes reach this service.
                            loadedMap.statusListener = statusListener;
                            // Merging is skipped when both names already point at the same object,
                            // or when no current map exists.
                            if (loadedMap != cacheMap && cacheMap != null) {
                                loadedMap.merge(cacheMap);
                            }
                            cacheMap = loadedMap;
                            // The merged map is registered under the current name so lookups by
                            // that name find it; the entry under the loaded name is removed below.
                            registerCacheMap(currentFilename, cacheMap);
                            // The merged cache file is no longer needed
                            File fileStreamPath = getFileStreamPath(stringExtra);
                            String absolutePath = fileStreamPath.getAbsolutePath();
                            if (fileStreamPath.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(boolean deleted) {
                                    }
                                }).execute(new String[]{absolutePath});
                            }
                            // From here on, isNotFound reports true for this name.
                            markNotFound(AudioCacheService.this, stringExtra);
                            if (cacheMaps != null) {
                                cacheMaps.remove(stringExtra);
                            }
                            // Marks that a merge happened, so lastActivityTime is stamped and
                            // LOADED is sent.
                            z = true;
                        }
                    }
                    if (z) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(stringExtra);
                    }
                } else if (stringExtra.equals(currentFilename)) {
                    // With true, a map registered under this name absorbs the map that was
                    // current. If no map is registered, setCurrentFile creates one and calls
                    // loadFile, which skips the call when loadingFile already holds this name;
                    // loadingFile is cleared only after this.
                    setCurrentFile(stringExtra, true);
                    // A load that was deferred behind a save is dropped once the same file has
                    // loaded.
                    if (stringExtra.equals(pendingSaveFile)) {
                        pendingSaveFile = "";
                    }
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(stringExtra);
                    loadingFile = "";
                } else if (stringExtra.equals(loadingFile)) {
                    // A file loaded that is not current is told, and can be loaded again.
                    broadcastLoaded(stringExtra);
                    loadingFile = "";
                }
            } else if ("com.elnobex.linkin.park.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                // Only a cancel of the load in flight is reported.
                if (stringExtra != null && stringExtra.equals(loadingFile)) {
                    broadcastCancelled(stringExtra);
                    loadingFile = "";
                }
            } else if ("com.elnobex.linkin.park.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                stringExtra = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                // In merge mode a missing source file is only marked not found: no error is
                // broadcast and loadingFile is left alone.
                if (intent.getBooleanExtra("com.elnobex.linkin.park.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, stringExtra);
                } else if (stringExtra != null && stringExtra.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.elnobex.linkin.park.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                // Errors from merge-mode loads are never broadcast.
                if (!intent.getBooleanExtra("com.elnobex.linkin.park.extra.MERGE_AND_DELETE", false) && stringExtra != null && stringExtra.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Adds a URL to the set of pending downloads
     *
     * @param url Media URL being downloaded
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * BroadcastReceiver for download operations from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A downloader broadcast is acted on when its AUDIO_CACHE_FILENAME equals currentFilename
         * or its URL is already in the current map. On completion, cancel or error,
         * activeDownloads is lowered only when the file is current or the URL is pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elnobex.linkin.park.extra.AUDIO_CACHE_FILENAME");
            // A missing filename counts as not current.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            String url;
            if ("com.elnobex.linkin.park.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnobex.linkin.park.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.elnobex.linkin.park.extra.TO_PATH");
                    // The URL also goes into pendingUrls here, so an outcome for this download
                    // later lowers the counter.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This starts a new if chain, but an intent has one action, so at most one branch acts
            // per broadcast.
            if ("com.elnobex.linkin.park.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.elnobex.linkin.park.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(url)) {
                        PendingIntent autoplay;
                        String toPath = intent.getStringExtra("com.elnobex.linkin.park.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED state are both set before
                        // anything is broadcast, so listeners see consistent data.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elnobex.linkin.park.extra.AUTOPLAY", false)) {
                            autoplay = (PendingIntent) intent.getParcelableExtra("com.elnobex.linkin.park.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    // A CanceledException from a cancelled PendingIntent is
                                    // swallowed, so the bookkeeping below still runs.
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be worked out before the URL is removed from pendingUrls,
                        // because isPending would return false afterwards.
                        boolean decrementDownloads = isCurrentFile || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, toPath);
                        if (decrementDownloads) {
                            activeDownloads--;
                            // Clamping keeps the count at zero or above. Example: with a count of
                            // 1, this outcome makes it 0, so the cache is saved if dirty and
                            // stopForeground(true) removes the download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs for a URL that is not in the current map, since only the
                    // filename decides. The updater is started only when filename, URL and path
                    // are all non-empty.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.elnobex.linkin.park.extra.TO_PATH");
                        if (!(filename == null || filename.isEmpty() || url == null || url.isEmpty() || toPath == null || toPath.isEmpty())) {
                            // The updater answers with SAVED, CANCELLED or ERROR, which
                            // AudioCacheUpdaterReceiver handles.
                            Intent updaterIntent = new Intent("com.elnobex.linkin.park.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader broadcast is copied first, and the
                                // three puts below then set the filename, key and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.elnobex.linkin.park.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.elnobex.linkin.park.extra.KEY", url);
                            updaterIntent.putExtra("com.elnobex.linkin.park.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.elnobex.linkin.park.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("com.elnobex.linkin.park.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.contains(url))) {
                    // Missing byte counts default to 0. Both are cast to int for setProgress.
                    // Example: 1048576 of 4194304 bytes fills a quarter of the bar.
                    long progressBytes = intent.getLongExtra("com.elnobex.linkin.park.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elnobex.linkin.park.extra.TOTAL_BYTES", 0);
                    String displayed = "";
                    String toPath = intent.getStringExtra("com.elnobex.linkin.park.extra.TO_PATH");
                    if (toPath != null) {
                        // Slashes are tried before backslashes,
                        // so "/data/cache/a1.mp3" shows as "a1.mp3". A path with no separator is
                        // shown whole.
                        int lastSepIdx = toPath.lastIndexOf('/');
                        // Backslashes are looked for only when the path has no slash at all, so
                        // "dir\sub/a.mp3" shows "a.mp3" and "dir\a.mp3" also shows "a.mp3".
                        if (lastSepIdx < 0) {
                            lastSepIdx = toPath.lastIndexOf('\\');
                        }
                        if (lastSepIdx >= 0) {
                            displayed = toPath.substring(lastSepIdx + 1);
                        } else {
                            displayed = toPath;
                        }
                    }
                    // This uses the same id as startForeground in download(), so each update
                    // replaces the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(displayed).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.elnobex.linkin.park.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.elnobex.linkin.park.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.contains(url))) {
                    // The CANCELLED state is set for any matching URL, but the counter is lowered
                    // only for the current file or a pending URL.
                    cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elnobex.linkin.park.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.elnobex.linkin.park.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.contains(url))) {
                    // The ERROR_MESSAGE text is broadcast when present; otherwise the generic
                    // error with an empty FILE extra is sent.
                    cacheMap.setState(url, CacheItem.CacheState.ERROR);
                    String errorText = intent.getStringExtra("com.elnobex.linkin.park.extra.ERROR_MESSAGE");
                    if (errorText == null || errorText.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(errorText);
                    }
                    if (isCurrentFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if a file is not found in the cache
     *
     * @param context  Context to use for preferences
     * @param fileName Name of the file to check
     * @return true if file is known to not exist
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("notfound_");
                stringBuilder.append(fileName);
                notFound = preferences.getBoolean(stringBuilder.toString(), false);
            }
        }
        return notFound;
    }

    /**
     * Marks a file as not found in the cache
     *
     * @param context  Context to use for preferences
     * @param fileName Name of the file that wasn't found
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("notfound_");
                    stringBuilder.append(fileName);
                    editor.putBoolean(stringBuilder.toString(), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Checks if the cache has unsaved changes
     *
     * @return true if cache needs to be saved
     */
    private boolean hasUnsavedChanges() {
        // The comparison is strict, so equal timestamps count as saved. Example: activity at 5000
        // and save at 5000 returns false; activity at 5001 returns true.
        return lastActivityTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returns the notification builder for download status, creating it on first use
     *
     * @return NotificationBuilder for foreground service
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel that onCreate creates on Android O
            // and later. Ongoing and alert-once keep the repeated progress updates silent and not
            // dismissible.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the cache to disk if it has changes
     */
    private void saveIfChanged() {
        // Saves under currentFilename. While that name is empty, startSave does nothing.
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Starts saving the cache map to disk
     *
     * @param filename Filename to save to
     * @param cacheMap Cache map to save
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        // Nothing happens for an empty name, a null map, or a name already being saved. Saving a
        // different name overwrites savingFile, so the saver receiver then ignores outcomes for
        // the earlier name.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename; the map is made reachable by that name through
            // the static registry.
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.elnobex.linkin.park.extra.FILENAME", filename);
            // savingFile is set before the saver starts, so loadFile calls from now on are
            // deferred.
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Registers a cache map for a filename, or removes it when the map is null
     *
     * @param filename Filename to register
     * @param cacheMap Cache map to register
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null or empty filename is ignored. A null map removes the entry for that name instead
        // of storing null, which ConcurrentHashMap would reject.
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (cacheMap != null) {
                        cacheMaps.put(filename, cacheMap);
                    } else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Gets a cache map for a filename
     *
     * @param filename Filename to get cache map for
     * @return AudioCacheMap for the filename
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any registration, or when the name has no
        // entry.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before the receivers below are registered and before
        // statusListener can fire.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // NetworkChecker gets its context here; download and deleteCached ask it about the
        // network.
        NetworkChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; on older versions the builder's
        // channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Downloads show quietly and are hidden on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map or the AudioCacheMap.EMPTY sentinel is replaced, so statusListener is
        // attached to a real map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.elnobex.linkin.park.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elnobex.linkin.park.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elnobex.linkin.park.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elnobex.linkin.park.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.linkin.park.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("com.elnobex.linkin.park.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.elnobex.linkin.park.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.elnobex.linkin.park.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter2);
                // savingFile is reset only when the saver receiver is first registered.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter();
            intentFilter3.addAction("com.elnobex.linkin.park.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.elnobex.linkin.park.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.elnobex.linkin.park.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.elnobex.linkin.park.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter3);
                // loadingFile is reset only when the loader receiver is first registered.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter();
            intentFilter4.addAction("com.elnobex.linkin.park.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.elnobex.linkin.park.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.elnobex.linkin.park.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered before saveIfChanged runs, so the outcome of that final
        // save reaches no receiver in this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was cleared just above, so a save started earlier cannot block this final
        // one.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so the listeners
            // that point back into this service are detached.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. For the START action, nothing is done beyond
        // starting the service.
        String action = intent.getAction();
        String filename;
        if (!action.equals("com.elnobex.linkin.park.AudioCache.action.START")) {
            if (action.equals("com.elnobex.linkin.park.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFilename. If both are empty,
                // startSave ignores the request.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED, the save runs only when hasUnsavedChanges is true.
                if (intent.getBooleanExtra("com.elnobex.linkin.park.extra.ONLY_IF_CHANGED", false)) {
                    if (hasUnsavedChanges()) {
                        saveFile(filename);
                    }
                } else {
                    saveFile(filename);
                }
            } else if (action.equals("com.elnobex.linkin.park.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.elnobex.linkin.park.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadFile(filename);
            } else if (action.equals("com.elnobex.linkin.park.AudioCache.action.SET_ITEM")) {
                // Nothing is done for this action
            } else if (action.equals("com.elnobex.linkin.park.AudioCache.action.DOWNLOAD")) {
                // The OVERWRITE extra is passed as download()'s override flag.
                download(
                        intent.getStringExtra("com.elnobex.linkin.park.extra.FROM_URI"),
                        intent.getBooleanExtra("com.elnobex.linkin.park.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.elnobex.linkin.park.extra.AUTOPLAY", false),
                        (PendingIntent) intent.getParcelableExtra("com.elnobex.linkin.park.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.elnobex.linkin.park.AudioCache.action.DELETE")) {
                deleteCached(intent.getStringExtra("com.elnobex.linkin.park.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY means Android does not recreate the service on its own after stopping
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again.
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belong to another cache file. None
     * of them touch cacheMap. activeDownloads is lowered only for a URL in pendingUrls. SAVED
     * broadcasts DOWNLOADED and fires autoplay even when the URL is not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.linkin.park.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.elnobex.linkin.park.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.elnobex.linkin.park.extra.PATH");
                    if (intent.getBooleanExtra("com.elnobex.linkin.park.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = (PendingIntent) intent.getParcelableExtra("com.elnobex.linkin.park.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // This is worked out before any removal from pendingUrls, for the same reason
                    // as in the downloader receiver.
                    boolean decrementDownloads = isPending(url);
                    if (decrementDownloads) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    broadcastDownloaded(url, path);
                    if (decrementDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elnobex.linkin.park.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elnobex.linkin.park.extra.KEY");
                // Acts only for a non-empty key that is still pending.
                if (!(key == null || key.length() <= 0 || !isPending(key))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elnobex.linkin.park.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elnobex.linkin.park.extra.KEY");
                // Same test as for CANCELLED: a non-empty, pending key.
                if (!(key == null || key.length() <= 0 || !isPending(key))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Broadcasts that a download is in progress
     *
     * @param uri       URI being downloaded
     * @param localPath Local path being saved to
     */
    final void broadcastDownloading(String uri, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.FROM_URI", uri);
        intent.putExtra("com.elnobex.linkin.park.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a download has completed
     *
     * @param uri       URI that was downloaded
     * @param localPath Local path saved to
     */
    final void broadcastDownloaded(String uri, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.FROM_URI", uri);
        intent.putExtra("com.elnobex.linkin.park.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current cache map to the given filename
     *
     * @param filename Filename to save to
     */
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Broadcasts that the cache has been saved
     *
     * @param filename Filename that was saved
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the current cache file by name
     *
     * @param filename Filename to set as current
     * @param b        Whether the previous current map is merged into the registered one
     */
    final void setCurrentFile(String filename, boolean b) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusListener;
            registerCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (b) {
                AudioCacheMap previousMap = this.cacheMap;
                if (previousMap != null && cacheMap != previousMap) {
                    cacheMap.merge(previousMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        // currentFilename is updated last, on both paths.
        currentFilename = filename;
    }

    /**
     * Marks a URL as downloaded in the cache
     *
     * @param url        URL to mark as downloaded
     * @param downloaded Whether the URL is downloaded
     */
    public final void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * Broadcasts an error that carries the given message as its file extra
     *
     * @param message Error message to send
     */
    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.FILE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the cache state for a URL
     *
     * @param url   URL to update
     * @param state New cache state
     */
    public final void setItemStatus(String url, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(url, state);
        }
    }

    /**
     * Updates the download progress for a URL
     *
     * @param url      URL to update
     * @param progress Download progress percentage
     */
    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * Checks if the URL is currently pending download
     *
     * @param url URL to check
     * @return true if download is pending
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Queues a URL for download without autoplay
     *
     * @param url URL to download
     * @return true if download was queued
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Downloads a file to the cache
     *
     * @param url            URL to download
     * @param override       Whether to download again even if the file is already cached
     * @param autoplay       Whether to play when download completes
     * @param autoplayIntent Intent to fire when download completes
     * @return true if the download is pending, already cached or was started
     */
    public final boolean download(String url, boolean override, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already in flight is not queued again and the counter is left unchanged.
        if (isPending(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            if (!override && cacheMap.isCached(url)) {
                String cachedPath = cacheMap.getPath(url);
                // If the item is cached but its file is gone, the code falls through and downloads
                // it again.
                if (new File(cachedPath).exists()) {
                    cacheMap.setState(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elnobex.linkin.park.extra.FROM_URI", url);
                    intent.putExtra("com.elnobex.linkin.park.extra.TO_PATH", cachedPath);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // Without network, no state changes and the method returns false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setState(url, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before the downloader writes into it.
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.createFilename(url);
                // The new filename is stored before getPath, so the path sent to the downloader
                // uses it.
                cacheMap.setFilename(url, filename);
                String filepath = cacheMap.getPath(url);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elnobex.linkin.park.extra.FROM_URI", url);
                intent.putExtra("com.elnobex.linkin.park.extra.TO_PATH", filepath);
                intent.putExtra("com.elnobex.linkin.park.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elnobex.linkin.park.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file; the receivers compare this tag
                // with currentFilename when the outcome comes back.
                intent.putExtra("com.elnobex.linkin.park.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elnobex.linkin.park.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.elnobex.linkin.park.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE sent to the downloader is always false, whatever the override argument
                // was.
                intent.putExtra("com.elnobex.linkin.park.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.elnobex.linkin.park.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                // The counter rises and the service goes foreground only for a download that is
                // started, so each one is lowered again by the downloader's outcome.
                Notification foreground = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // The service goes foreground before the downloader starts, using the notification
                // id that later progress updates replace.
                startForeground(R.id.audio_download_notification, foreground);
                startService(intent);
                // The URL is recorded as pending so that isPending and the outcome receivers lower
                // the counter for it.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcasts a generic cache error
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with a message string
     *
     * @param filepath Filepath related to the error
     * @param message  Error message
     */
    final void broadcastErrorMessage(String filepath, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elnobex.linkin.park.extra.FILE", filepath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Loads a cache file
     *
     * @param filename Filename to load
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            // A load asked while a save runs is put off until the save's outcome arrives.
            if (savingFile != null && savingFile.length() > 0) {
                pendingSaveFile = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elnobex.linkin.park.extra.FILENAME", filename);
            // loadingFile is set before the loader starts, so a repeated request for the same name
            // is skipped.
            loadingFile = filename;
            startService(intent);
            // A deferred request for the same name is cleared once the load really starts.
            if (filename.equals(pendingSaveFile)) {
                pendingSaveFile = "";
            }
        }
    }

    /**
     * Broadcasts that a file has been loaded
     *
     * @param filename Filename that was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts that loading or saving a cache file was cancelled
     *
     * @param filename Cache filename concerned
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file has been deleted
     *
     * @param uri  URI that was deleted
     * @param path Local path that was deleted
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.linkin.park.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.linkin.park.extra.FROM_URI", uri);
        intent.putExtra("com.elnobex.linkin.park.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Deletes a cached file by URI
     *
     * @param str URI of the file to delete
     * @return true if the URI was in the cache
     */
    public final boolean deleteCached(final String str) {
        if (cacheMap == null || str == null || str.length() <= 0 || !NetworkChecker.isAvailable() || !cacheMap.isCached(str)) {
            return false;
        }
        // Final copies are captured by the callback below.
        final String str2 = str;
        final String str3 = cacheMap.getPath(str);
        if (str3 != null) {
            if (str3.length() > 0) {
                if (new File(str3).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean z) {
                            if (z) {
                                // After the file is removed, the item stays in the map, marked not
                                // downloaded and READY.
                                cacheMap.setDownloaded(str2, false);
                                cacheMap.setState(str2, CacheItem.CacheState.READY);
                                broadcastDeleted(str2, str3);
                                return;
                            }
                            broadcastErrorMessage(str2, getString(R.string.unable_to_delete_file, new Object[]{str3}));
                        }
                    }).execute(new String[]{str3});
                    // true here means the delete was started, not that it succeeded.
                    return true;
                } else {
                    // The file is already gone, so the flags are reset at once and nothing is
                    // broadcast.
                    cacheMap.setDownloaded(str2, false);
                    cacheMap.setState(str2, CacheItem.CacheState.READY);
                }
            }
        }
        return true;
    }

    /**
     * Gets a cache item for the given URI
     *
     * @param uri URI to look up
     * @return CacheItem for the URI
     */
    public final CacheItem getCacheItem(String uri) {
        // Falls back to CacheItem.empty() when there is no map.
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Checks if the cache contains an item for the given URI
     *
     * @param uri URI to check
     * @return true if URI exists in cache
     */
    public final boolean hasCacheItem(String uri) {
        // Tests whether the map holds an entry for the URI; isInCache tests whether the item is
        // cached.
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    /**
     * Checks if a URI is in the cache
     *
     * @param uri URI to check
     * @return true if URI is in cache
     */
    public final boolean isInCache(String uri) {
        // Returns false while there is no map.
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Gets the local cache path for a URI
     *
     * @param uri URI to get path for
     * @return Local file path
     */
    public final String getCachePath(String uri) {
        // Returns "" while there is no map.
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }
}
