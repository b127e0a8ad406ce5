package com.elnobex.linkin.park;

/**
 * Keeps the playlist that playback follows. The playlist manager tells it when a playlist is
 * loaded and when the playlist it kept is replaced by an expanded one.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist old) {
        if (playlist == old) {
            playlist = null;
        }
    }
}
