package com.elnobex.linkin.park;

/**
 * Tags read from a track; each is null when the track has none.
 */
final class TrackInfo {
    final String album;
    final String artist;
    final String description;

    TrackInfo(String album, String artist, String description) {
        this.album = album;
        this.artist = artist;
        this.description = description;
    }
}
