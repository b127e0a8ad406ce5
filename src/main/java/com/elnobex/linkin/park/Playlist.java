package com.elnobex.linkin.park;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its tags, the name of its artwork drawable and its tracks.
 *
 * @see PlaylistFile
 * @see PlaylistExpander
 */
final class Playlist {
    final String id;
    final String title;
    final String artist;
    final String album;
    final String description;
    /** Entry name of the artwork drawable, so that a saved playlist outlives resource ids. */
    final String artwork;
    final List<AudioItem> items;

    Playlist(String id, String title, String artist, String album, String description,
            String artwork, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.description = description;
        this.artwork = artwork;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Build a playlist from a file that was read.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.id, file.title, file.artist, file.album, file.description, file.artwork,
                file.items);
    }

    /**
     * Reads and writes a playlist in one binary form: a magic number, the time it was written,
     * the playlist's fields and its tracks.
     */
    static final class PlaylistFile {
        enum FileState {
            NEW, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED
        }

        private static final int MAGIC = 0x504c5354;

        /** Set from another thread to stop a read midway. */
        volatile FileState state = FileState.NEW;
        long timestamp;

        private String id;
        private String title;
        private String artist;
        private String album;
        private String description;
        private String artwork;
        private final List<AudioItem> items = new ArrayList<>();

        /** A file to read. */
        PlaylistFile() {
        }

        /** A file to write the given playlist to. */
        PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            artist = playlist.artist;
            album = playlist.album;
            description = playlist.description;
            artwork = playlist.artwork;
            items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Read the named file from the app's private files. A file that is not a playlist file
         * ends with state FAILED, a cancelled read with state CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read, or ends too soon
         */
        void read(Context context, String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                state = FileState.READING;
                if (in.readInt() != MAGIC) {
                    state = FileState.FAILED;
                    return;
                }
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                artist = in.readUTF();
                album = in.readUTF();
                description = in.readUTF();
                artwork = in.readUTF();
                items.clear();
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return;
                    }
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) {
                    state = FileState.READ;
                }
            }
        }

        /**
         * Write the playlist, stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            writeStrings(out, id, title, artist, album, description, artwork);
            out.writeInt(items.size());
            for (AudioItem item : items) {
                writeStrings(out, item.file, item.title, item.description, item.trackType);
            }
        }

        private static void writeStrings(DataOutputStream out, String... strings) throws IOException {
            for (String string : strings) {
                out.writeUTF(string == null ? "" : string);
            }
        }
    }

    /**
     * Turns a partial playlist (its tags alone) into a complete one, with one track per file.
     */
    static final class PlaylistExpander {
        enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        String artist;
        String artwork;
        String album;
        String description;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Make one track per entry of files. A missing entry in the other arrays is empty.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * @return the complete playlist, or null once cancelled
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            return new Playlist(id, title, artist, album, description, artwork, items);
        }
    }
}
