package com.elnobex.linkin.park;

/**
 * Told when the state of a cached URL changes.
 */
interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
