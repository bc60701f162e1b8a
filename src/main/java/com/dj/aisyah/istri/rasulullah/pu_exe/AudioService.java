package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playing service: holds the Playlist handed to it by the playlist services, and plays the
 * source of one track (a file path or URL) for each ACTION_PLAY intent.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.dj.aisyah.istri.rasulullah.pu_exe.AudioService.action.PLAY";
    static final String EXTRA_SOURCE = "com.dj.aisyah.istri.rasulullah.pu_exe.extra.SOURCE";

    // The Playlist last loaded or expanded by a playlist service
    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_SOURCE));
        }
        // The service is not restarted after being killed, and the intent is not redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Replaces the track being played; the new one starts once it is prepared.
     */
    private void play(String source) {
        // The old player is released first, so only one track plays at a time.
        release();
        player = new MediaPlayer();
        // Preparing asynchronously keeps onStartCommand from blocking the main thread on a remote
        // source.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException ioException) {
            ioException.printStackTrace();
            // A source that cannot be set leaves no player at all.
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
