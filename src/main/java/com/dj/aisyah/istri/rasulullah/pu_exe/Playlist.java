package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of AudioItems with its metadata. PlaylistLoader stores it in an app-private file,
 * PlaylistExpander builds it from the app's string arrays.
 */
public class Playlist {

    /**
     * The file stores these fields in this order, flags as an int and the rest as nullable
     * strings; build() and write() must keep the same order.
     */
    String id;
    String name;
    String type;
    int flags;
    String format;
    String options;
    String description;
    String album;
    String artist;
    String artwork;
    String author;
    String copyright;
    String location;
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the metadata and the items of source.
     */
    Playlist(Playlist source) {
        this(source.id, source.name);
        type = source.type;
        flags = source.flags;
        format = source.format;
        options = source.options;
        description = source.description;
        album = source.album;
        artist = source.artist;
        artwork = source.artwork;
        author = source.author;
        copyright = source.copyright;
        location = source.location;
        // The list is new but holds the same AudioItem objects as source, so changing one item
        // shows in both playlists.
        items.addAll(source.items);
    }

    /**
     * Reads (read, then build) or writes a Playlist file. Setting state to CANCELLED stops it
     * between items.
     */
    public static class PlaylistLoader {

        enum LoaderState {
            READY, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        // First line of every Playlist file, followed by the time it was saved
        private static final String HEADER = "PLAYLIST 1";

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the item loop in
         * build().
         */
        volatile LoaderState state = LoaderState.READY;
        // Time (millisecs) the Playlist file was saved, read by read()
        long timestamp;
        private Playlist playlist;
        private DataInputStream input;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header; a header that can't be read leaves the loader
         * failed.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        void read(Context context, String filename) throws IOException {
            // A loader cancelled before read() opens no file and stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A wrong header, or a file too short to hold one, leaves state FAILED with the
                // stream closed; callers check isFailed() rather than catching.
                if (HEADER.equals(input.readUTF())) {
                    timestamp = input.readLong();
                    return;
                }
            } catch (IOException headerException) {
                // falls through to failed
            }
            state = LoaderState.FAILED;
            input.close();
        }

        /**
         * Reads the rest of the file opened by read().
         *
         * @return the Playlist, or null if the loader was cancelled
         */
        Playlist build(Context context) throws IOException {
            // The finally closes the stream on every exit, including a cancel and an EOFException
            // from a cut-off file.
            try {
                // Java evaluates arguments left to right, so the id is read before the name, in
                // the order write() stores them.
                Playlist result = new Playlist(readString(), readString());
                result.type = readString();
                result.flags = input.readInt();
                result.format = readString();
                result.options = readString();
                result.description = readString();
                result.album = readString();
                result.artist = readString();
                result.artwork = readString();
                result.author = readString();
                result.copyright = readString();
                result.location = readString();
                // A zero or negative count reads no items.
                int count = input.readInt();
                for (int i = 0; i < count; i++) {
                    // Checked before each item; items read so far are dropped and state stays
                    // CANCELLED.
                    if (state == LoaderState.CANCELLED) {
                        return null;
                    }
                    // Read as title, path, description, type, the order write() stores them.
                    result.items.add(new AudioItem(readString(), readString(), readString(), readString()));
                }
                state = LoaderState.DONE;
                return result;
            } finally {
                input.close();
            }
        }

        /**
         * Saves the Playlist given to the constructor with the current time.
         */
        void write(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                output.writeUTF(HEADER);
                // read() reads this back into timestamp.
                output.writeLong(System.currentTimeMillis());
                writeString(output, playlist.id);
                writeString(output, playlist.name);
                writeString(output, playlist.type);
                output.writeInt(playlist.flags);
                writeString(output, playlist.format);
                writeString(output, playlist.options);
                writeString(output, playlist.description);
                writeString(output, playlist.album);
                writeString(output, playlist.artist);
                writeString(output, playlist.artwork);
                writeString(output, playlist.author);
                writeString(output, playlist.copyright);
                writeString(output, playlist.location);
                output.writeInt(playlist.items.size());
                for (AudioItem item : playlist.items) {
                    writeString(output, item.title);
                    writeString(output, item.path);
                    writeString(output, item.description);
                    writeString(output, item.type);
                }
            } finally {
                // Closing flushes the buffer; if it throws, state stays SAVING and never becomes
                // DONE.
                output.close();
            }
            state = LoaderState.DONE;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // null is written as a false flag
        private String readString() throws IOException {
            // Reads one flag, then a UTF string only if the flag is true.
            return input.readBoolean() ? input.readUTF() : null;
        }

        /**
         * writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
         */
        private static void writeString(DataOutputStream output, String value) throws IOException {
            output.writeBoolean(value != null);
            if (value != null) {
                output.writeUTF(value);
            }
        }
    }

    /**
     * Builds a Playlist with one item per file; the metadata set on the expander is copied into
     * it. cancel() stops it between items.
     */
    public static class PlaylistExpander extends Playlist {

        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Volatile so that cancel() from another thread stops a running expand().
         */
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel made before expand() is kept.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // A cancel stops the loop before the next item; items already added stay, and repeated
            // calls append.
            for (int i = 0; (i < files.length) && (state != State.CANCELLED); i++) {
                items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        /**
         * @return the expanded Playlist, or null if cancelled
         */
        Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            // A copy, so a later expand() on this expander leaves the returned list unchanged.
            return new Playlist(this);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String entry(String[] values, int index) {
            // Shorter arrays give "" for missing entries; with 3 files and 1 title, items 1 and 2
            // get empty titles.
            return (index < values.length) ? values[index] : "";
        }
    }
}
