package com.elnobex.linkin.park;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file,
 * else a new map) and writes the file. Tells SAVED with KEY, PATH and the request's extras,
 * CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(Intent request) {
        if (!"com.elnobex.linkin.park.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            map = new AudioCacheMap(null);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                map.read(in);
            } catch (FileNotFoundException e) {
                // A cache file that does not exist yet starts empty.
            } catch (IOException e) {
                send(result("ERROR", request));
                return;
            }
        }
        map.setFilename(key, new File(path).getName());
        map.setDownloaded(key, true);
        send(result(AudioCacheSaver.write(this, filename, map) ? "SAVED" : "ERROR", request));
    }
}
