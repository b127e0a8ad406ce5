package com.elnobex.linkin.park;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it with
 * AudioCacheService and tells LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each answer carries
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map.read(in);
        } catch (FileNotFoundException e) {
            send(result("FILE_NOT_FOUND", request));
            return;
        } catch (IOException e) {
            send(result("ERROR", request));
            return;
        }
        if (cancelled) {
            send(result("CANCELLED", request));
            return;
        }
        AudioCacheService.registerCacheMap(filename, map);
        send(result("LOADED", request));
    }
}
