package com.elnobex.linkin.park;

/**
 * One track of a playlist. The track type comes from the playlist's track-types array, where
 * "playlist" marks a link to another playlist rather than an audio file.
 */
final class AudioItem {
    static final String TYPE_PLAYLIST = "playlist";

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    boolean isPlaylistLink() {
        return TYPE_PLAYLIST.equals(trackType);
    }
}
