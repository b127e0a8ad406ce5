package com.elnobex.linkin.park;

/**
 * The calls that the app makes on the bound AudioCacheService.
 */
interface CacheCallback {
    boolean queueDownload(String url);

    boolean isInCache(String uri);

    String getCachePath(String uri);
}
