/*
 * Runs one shared script through four playlist manager services. Each has its own action prefix
 * and its own names for the static current-playlist and status methods, passed in as method
 * references. The script sends intents straight to fresh service instances through
 * AppHost.handleIntent and collects each matching local broadcast. It then checks the last
 * broadcast's action and STATUS extra and the stored status; a separate test covers the loader's
 * failures on their own.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extras use this one prefix for all four services, while actions and broadcasts use each
     * service's own prefix.
     */
    private static final String EXTRA = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order; assertBroadcast looks only at the last.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void playlistManager() throws Exception {
        checkService(PlaylistManager.class, PlaylistManager.getActionPrefix(),
                PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist, PlaylistManager::readStatus);
    }

    @Test
    public void manager1510() throws Exception {
        // This class names its prefix getPrefix and its status reader getStatus.
        checkService(Audioplayer_1588508510_3290bf71c1_PlaylistManager.class,
                Audioplayer_1588508510_3290bf71c1_PlaylistManager.getPrefix(),
                Audioplayer_1588508510_3290bf71c1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588508510_3290bf71c1_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588508510_3290bf71c1_PlaylistManager::getStatus);
    }

    @Test
    public void manager1512() throws Exception {
        // This class uses setPlaylist and getPlaylist for the current playlist.
        checkService(Audioplayer_1588508512_1abdd65702_PlaylistManager.class,
                Audioplayer_1588508512_1abdd65702_PlaylistManager.getPrefix(),
                Audioplayer_1588508512_1abdd65702_PlaylistManager::setPlaylist,
                Audioplayer_1588508512_1abdd65702_PlaylistManager::getPlaylist,
                Audioplayer_1588508512_1abdd65702_PlaylistManager::readStatus);
    }

    @Test
    public void manager1515() throws Exception {
        checkService(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.class,
                Audioplayer_1588508515_ad7875c1d0_PlaylistManager.getActionPrefix(),
                Audioplayer_1588508515_ad7875c1d0_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588508515_ad7875c1d0_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588508515_ad7875c1d0_PlaylistManager::readStatus);
    }

    @Test
    public void loaderErrorPaths() throws Exception {
        try {
            // Reading a missing file throws FileNotFoundException instead of returning.
            new Playlist.PlaylistLoader().read(app, "missing");
            throw new AssertionError("read a missing file");
        } catch (FileNotFoundException expected) {
            // a missing file is NOT_FOUND to the services
        }

        writeCorruptFile();
        Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
        corrupt.read(app, "corrupt");
        // Bytes that are no playlist mark the loader failed instead of throwing.
        assertTrue(corrupt.isFailed());

        Playlist playlist = new Playlist("id", "name");
        playlist.items.add(new AudioItem("title", "file:///a.mp3", "", "file"));
        new Playlist.PlaylistLoader(playlist).write(app, "saved");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.read(app, "saved");
        // A loader set to CANCELLED after a good read builds nothing.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        assertNull(cancelled.build(app));
    }

    private void writeCorruptFile() throws Exception {
        // Overwrites any earlier "corrupt" file with text that is no playlist.
        try (OutputStream output = app.openFileOutput("corrupt", Context.MODE_PRIVATE)) {
            output.write("not a playlist".getBytes("UTF-8"));
        }
    }

    /**
     * Runs one service through its intents: SAVE with nothing to save, EXPAND and save, LOAD of
     * the saved, stale, missing, corrupt and unnamed file, and LOAD after CANCEL.
     */
    private void checkService(Class<? extends IntentService> serviceClass, String prefix, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> readStatus) throws Exception {
        IntentFilter filter = new IntentFilter();
        // Listens for the five results under this service's prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // With no current playlist, SAVE fails: an ERROR broadcast carries ERROR_SAVING and the
        // stored status becomes the same.
        setCurrent.accept(null);
        handle(serviceClass, prefix + "action.SAVE", "list");
        assertBroadcast(prefix + "broadcast.ERROR", PlaylistStatus.ERROR_SAVING);
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus.apply(app));

        Playlist seed = new Playlist("id", "My list");
        seed.album = "Album";
        seed.artist = "Artist";
        seed.artwork = "art.png";
        setCurrent.accept(seed);
        // EXPAND builds the items from four resource string arrays, keeps the seed's name and
        // other fields, and then saves to "list".
        handle(serviceClass, new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "list")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Expanding and saving give two broadcasts, EXPANDED then SAVED, in that order.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertBroadcast(prefix + "broadcast.PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
        Playlist expanded = current.get();
        // The expanded playlist is also handed to AudioService.playlist.
        assertEquals(expanded, AudioService.playlist);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_files)), paths(expanded));
        assertEquals("Live stream", expanded.items.get(3).title);
        assertEquals("stream", expanded.items.get(3).type);
        assertEquals("My list", expanded.name);

        // Clearing the current playlist makes LOAD read everything back from "list", item
        // descriptions included.
        setCurrent.accept(null);
        handle(serviceClass, prefix + "action.LOAD", "list");
        assertBroadcast(prefix + "broadcast.PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        Playlist loaded = current.get();
        assertEquals(paths(expanded), paths(loaded));
        assertEquals(Arrays.asList(expanded.id, expanded.name, expanded.album, expanded.artist, expanded.artwork,
                        expanded.description, expanded.author, expanded.copyright, expanded.location, expanded.type),
                Arrays.asList(loaded.id, loaded.name, loaded.album, loaded.artist, loaded.artwork,
                        loaded.description, loaded.author, loaded.copyright, loaded.location, loaded.type));
        assertEquals(expanded.items.get(1).description, loaded.items.get(1).description);
        assertEquals(loaded, AudioService.playlist);

        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE, so it is reported STALE and
        // not loaded.
        Thread.sleep(5);
        handle(serviceClass, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "list")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A missing file and a corrupt one are both NOT_LOADED with different statuses; an empty
        // name is an ERROR instead.
        handle(serviceClass, prefix + "action.LOAD", "missing");
        assertBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        writeCorruptFile();
        handle(serviceClass, prefix + "action.LOAD", "corrupt");
        assertBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        handle(serviceClass, prefix + "action.LOAD", "");
        assertBroadcast(prefix + "broadcast.ERROR", PlaylistStatus.ERROR_LOADING);

        // The CANCEL reaches this same instance through onStartCommand before the LOAD is handled,
        // so the load ends as CANCELLED_LOADING.
        IntentService service = Robolectric.buildService(serviceClass).create().get();
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        AppHost.handleIntent(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "list"));
        assertBroadcast(prefix + "broadcast.ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus.apply(app));
    }

    private void handle(Class<? extends IntentService> serviceClass, String action, String filename) {
        // Most intents need only an action and a file name.
        handle(serviceClass, new Intent(action).putExtra(EXTRA + "FILENAME", filename));
    }

    private void handle(Class<? extends IntentService> serviceClass, Intent intent) {
        // Each intent goes to a newly created service instance and is handled directly, not
        // through the service's queue.
        AppHost.handleIntent(Robolectric.buildService(serviceClass).create().get(), intent);
    }

    private void assertBroadcast(String action, PlaylistStatus status) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(action, last.getAction());
        // STATUS is compared by enum name; a null status skips the check, as for the success
        // broadcasts.
        if (status != null) {
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * Item paths in order, so two playlists can be compared without comparing the items
     * themselves.
     */
    private static List<String> paths(Playlist playlist) {
        List<String> paths = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            paths.add(item.path);
        }
        return paths;
    }
}
