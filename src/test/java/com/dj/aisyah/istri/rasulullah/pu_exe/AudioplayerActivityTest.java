/*
 * Starts the player activities through AppHost and checks what they show and do. The tests cover
 * the track list from the default playlist, taps that play a remote or cached file or show why
 * they can't, and the track info dialog. They also cover downloading and deleting from the menu
 * and the column count on a wide screen. setUp clears the static current playlist and the kept
 * cache, so each activity builds its own.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * Path of the first track in the default list; the media player and the metadata retriever are
     * Robolectric shadows, so no server is needed on this port.
     */
    private static final String MORNING = "http://localhost:8000/morning.mp3";

    @Before
    public void setUp() {
        // Clearing the static playlist makes each start build it again instead of reusing another
        // test's.
        Audioplayer_1588508515_ad7875c1d0_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(AudioplayerActivity.CACHE_FILE, null);
        // AsyncTasks (track info, file deletion) run at once; their results still go to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo(1000, 0): every source is 1000 ms long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void showsExpandedThenLoadedPlaylist() {
        // Screen text: a count line, then each title indented by two spaces.
        String tracks = "4 tracks\n  Morning\n  River\n  Evening\n  Live stream";
        Activity first = AppHost.start(AudioplayerActivity.class);
        assertEquals(tracks, AppHost.screen(first));
        assertEquals(1, ((RecyclerView) first.findViewById(R.id.track_list)).getNumColumns());
        // The first start expands the resource lists and saves them to the playlist file.
        assertTrue(first.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());

        // With the static playlist gone, the second start reads the saved file, so the status is
        // FRESH and the same four tracks show.
        Audioplayer_1588508515_ad7875c1d0_PlaylistManager.setCurrentPlaylist(null);
        Activity second = AppHost.start(AudioplayerActivity.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588508515_ad7875c1d0_PlaylistManager.readStatus(second));
        assertEquals(tracks, AppHost.screen(second));
    }

    @Test
    public void tapPlaysTrackOrShowsWhyNot() throws Exception {
        // A real file, so the cached track points to something that exists.
        File cached = File.createTempFile("cached", ".mp3");
        Playlist playlist = new Playlist("id", "list");
        playlist.items.add(new AudioItem("Remote", MORNING, "", "file"));
        playlist.items.add(new AudioItem("Cached", "http://localhost:8000/river.mp3", "", "file"));
        playlist.items.add(new AudioItem("Missing", "file:///no/such.mp3", "", "file"));
        Audioplayer_1588508515_ad7875c1d0_PlaylistManager.setCurrentPlaylist(playlist);
        Activity activity = AppHost.start(AudioplayerActivity.class);
        // Giving the river track a path and pinning it makes it count as a held file.
        AudioCacheService.getCache(AudioplayerActivity.CACHE_FILE).setItemPath(playlist.items.get(1).path, cached.getPath());
        AppHost.cacheService.setItemPinned(playlist.items.get(1).path, true);

        tap(activity, 0);
        assertTrue(AppHost.audioService.player.isPlaying());
        assertEquals(DataSource.toDataSource(MORNING), shadowOf(AppHost.audioService.player).getDataSource());
        // The cached track plays from the local file, not from its URL.
        tap(activity, 1);
        assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(AppHost.audioService.player).getDataSource());

        // A file URI with no file behind it is refused with a status message.
        tap(activity, 2);
        assertEquals("The track's file is missing", status(activity));
        // With no active network the remote track is refused too.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(activity, 0);
        assertEquals("No network connection", status(activity));
    }

    @Test
    public void trackInfoFromMetadataStreamOrFailure() {
        Activity activity = AppHost.start(AudioplayerActivity.class);
        addMetadata(MORNING);
        tap(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.track_info);
        AppHost.runServices();
        // The first dialog is a ProgressDialog shown while the info loads.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // The message lines are artist, album and genre, then the track description.
        assertInfo("Morning", "Ann\nDawn\nFolk\nA quiet morning recording");

        tap(activity, 3);
        shadowOf(activity).clickMenuItem(R.id.track_info);
        // The stream's info shows only its description.
        assertInfo("Live stream", "Live from the studio");

        // Reading metadata for the river track throws, which ends in one toast and no dialog with
        // id 3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/river.mp3"),
                new IllegalArgumentException());
        tap(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.track_info);
        AppHost.runServices();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void trackInfoOnTheOtherScreens() {
        addMetadata(MORNING);
        Activity other = AppHost.start(AudioPlayerActivity.class);
        tap(other, 0);
        shadowOf(other).clickMenuItem(R.id.track_info);
        AppHost.runServices();
        // AudioPlayerActivity ends the info with the track's path, where the other screen shows
        // the description.
        assertInfo("Morning", "Ann\nDawn\nFolk\n" + MORNING);

        Activity third = AppHost.start(Audioplayer_1588508515_ad7875c1d0.class);
        tap(third, 0);
        shadowOf(third).clickMenuItem(R.id.track_info);
        AppHost.runServices();
        assertInfo("Morning", "Ann\nDawn\nFolk\nA quiet morning recording");
    }

    @Test
    public void downloadAndDeleteFromMenu() throws Exception {
        // Serves three bytes as audio/mpeg on a free loopback port; finally stops the server even
        // when an assert fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[] {1, 2, 3});
            }
        });
        server.start();
        try {
            Playlist playlist = new Playlist("id", "list");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            playlist.items.add(new AudioItem("Song", url, "", "file"));
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.setCurrentPlaylist(playlist);
            Activity activity = AppHost.start(AudioplayerActivity.class);
            tap(activity, 0);

            shadowOf(activity).clickMenuItem(R.id.download);
            AppHost.runServices();
            // The screen shows the playlist name, then each track with its cache status in
            // parentheses.
            assertEquals("Song\n  Song (DOWNLOADED)", AppHost.screen(activity));
            File file = new File(AppHost.cacheService.getFilePath(url));
            assertTrue(file.exists());

            shadowOf(activity).clickMenuItem(R.id.delete);
            AppHost.runServices();
            // After the delete the item stays, at READY, and its file is gone.
            assertEquals("Song\n  Song (READY)", AppHost.screen(activity));
            assertFalse(file.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1000dp")
    public void wideScreenColumnsFollowWidth() {
        Activity activity = AppHost.start(AudioplayerActivity.class);
        RecyclerView trackList = activity.findViewById(R.id.track_list);
        assertEquals(2, trackList.getNumColumns());
        // Laying the list out at twice the screen width doubles the columns from 2 to 4.
        int width = 2 * DisplayUtils.getScreenWidth(activity);
        trackList.layout(0, 0, width, 500);
        trackList.getLayoutManager().onAttachedToWindow(trackList);
        trackList.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        assertEquals(4, trackList.getNumColumns());
    }

    /**
     * Sets only artist, album and genre; the dialog's title comes from the track.
     */
    private static void addMetadata(String source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
    }

    private static void assertInfo(String title, String text) {
        // Checks the latest dialog, then dismisses it and idles the main looper so a later call
        // sees the next dialog.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, shadowOf(info).getTitle().toString());
        assertEquals(text, shadowOf(info).getMessage().toString());
        info.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity activity, int row) {
        RecyclerView trackList = activity.findViewById(R.id.track_list);
        // Builds the row's view through the adapter and clicks it, then runs any services the
        // click started.
        trackList.getAdapter().getView(row, null, trackList).performClick();
        AppHost.runServices();
    }

    private static String status(Activity activity) {
        // The status line where the activity says why a track can't play.
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }
}
