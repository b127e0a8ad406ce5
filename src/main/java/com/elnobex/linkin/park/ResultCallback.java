package com.elnobex.linkin.park;

/**
 * Receives the tags read from a track.
 */
interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
