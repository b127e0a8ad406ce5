package com.elnobex.linkin.park;

/**
 * One cached URL: the name of its file in the cache directory, whether the file is whole, and
 * the state and progress of its download.
 */
final class CacheItem {
    enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filename = "";
    boolean downloaded;
    CacheState state = CacheState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
