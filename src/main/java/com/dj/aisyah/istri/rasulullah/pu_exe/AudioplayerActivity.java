/*
 * Lists the playlist's tracks in a grid, with each cached track's status, and plays a tapped track
 * by loading it through TrackLoader and starting AudioService on its source. Local broadcasts from
 * the playlist manager drive the list: NOT_LOADED leads to expandPlaylist, while LOADED or
 * EXPANDED shows the manager's current playlist. The bound AudioCacheService supplies item
 * statuses and handles download and delete from the menu, and its broadcasts refresh the list.
 * Listener objects from the create methods write the package-level info fields and call the static
 * helpers, which build the text that dialog 2 (info) shows after dialog 3 (progress).
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows the playlist's tracks with their cache status, plays a tapped track
 * through AudioService, and offers track info, download and delete for it from the menu.
 * Its listener classes (AudioplayerActivityTrackLoadListener, ...TrackInfoListener, ...NoInfoRunnable,
 * ...InfoFailedRunnable) are made by the create...() methods.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Used both as the playlist's name and as the file it is loaded from and saved to.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Handed to the cache service as soon as it is bound, so list statuses come from this cache
     * file.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * The receiver listens for this prefix followed by STATUS_CHANGE or ERROR.
     */
    private static final String AUDIO_CACHE_BROADCAST = "com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.";
    private static final String EXTRA_ERROR_MESSAGE = "com.dj.aisyah.istri.rasulullah.pu_exe.extra.ERROR_MESSAGE";

    // Time allowed for reading the track info before it counts as failed
    private static final long INFO_TIMEOUT_MILLIS = 10000;

    // Set by the listener classes
    String statusMessage;
    /**
     * Becomes dialog 2's title; the fields below are joined by buildInfoText into the message.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String infoPath;
    // true while dialog 2 (track info) is up
    boolean showTrackInfo;

    /**
     * Built by buildInfoText and read by onCreateDialog(2), so it must be set before
     * showDialog(2).
     */
    private String infoText;
    /**
     * Kept so that removeInfoDialog can detach the dismiss listener before removing the dialog.
     */
    private Dialog infoDialog;
    /**
     * The pending failure runnable; requestTrackInfo drops any earlier one before posting, so at
     * most one is queued.
     */
    private Runnable infoTimeout;
    /**
     * Bound to the main looper so the timeout runs on the UI thread, where the dialogs live.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusView;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * The last tapped track and the target of the menu actions; while it is null, the menu does
     * nothing.
     */
    private AudioItem chosenTrack;
    /**
     * Null until the binding connects and again after a disconnect; the adapter and menu check it,
     * while TrackLoader receives it as it is.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            String text = item.title;
            // A track gets a status suffix only when the cache has an item for its path, for
            // example "Intro (DOWNLOADED)".
            if ((cacheService != null) && cacheService.hasItem(item.path)) {
                text += " (" + cacheService.getCacheItem(item.path).status + ")";
            }
            ((TextView) holder.itemView).setText(text);
            // Set again on every bind because holders are recycled, so each click loads the item
            // at the holder's current position.
            holder.itemView.setOnClickListener(view -> loadTrack(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No stored playlist, so it is built from the resource arrays.
            if (Audioplayer_1588508515_ad7875c1d0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Audioplayer_1588508515_ad7875c1d0_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1588508515_ad7875c1d0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The current playlist is read from the manager, not from the intent.
                showPlaylist(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.getCurrentPlaylist());
            } else if (Audioplayer_1588508515_ad7875c1d0_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                statusView.setText(intent.getStringExtra(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_STATUS));
            } else {
                // an AudioCache broadcast
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    statusView.setText(message);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is set before refreshing, so the first rebind already shows this
            // cache's statuses.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCacheFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        statusView = findViewById(R.id.status);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_columns)));
        trackList.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        playlistFilter.addAction(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.BROADCAST_ERROR);
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The same receiver is registered under two filters; the single unregisterReceiver in
        // onDestroy removes both. CATEGORY_DEFAULT is in each filter because the broadcasts carry
        // that category.
        broadcastManager.registerReceiver(receiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(AUDIO_CACHE_BROADCAST + "STATUS_CHANGE");
        cacheFilter.addAction(AUDIO_CACHE_BROADCAST + "ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, cacheFilter);

        // The connection arrives asynchronously, so cacheService is still null for the rest of
        // onCreate.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // A playlist already held by the manager is shown at once; otherwise it is loaded from
        // PLAYLIST_FILE and arrives by broadcast.
        Playlist playlist = Audioplayer_1588508515_ad7875c1d0_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            startService(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        unbindService(cacheConnection);
        // Stops a queued failure runnable from firing after the activity is gone.
        dropInfoTimeout();
        super.onDestroy();
    }

    /**
     * No stored playlist: builds it from the app's string arrays and saves it.
     */
    private void expandPlaylist() {
        // A new empty playlist becomes current before the manager is asked to expand it.
        Audioplayer_1588508515_ad7875c1d0_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILE, getString(R.string.playlist_name)));
        Intent intent = new Intent(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1588508515_ad7875c1d0_PlaylistManager.class);
        // Resource ids of four string arrays: files, titles, descriptions and track types.
        intent.putExtra(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving after expansion lets the next start load from PLAYLIST_FILE instead of expanding
        // again.
        intent.putExtra(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Replaces the tracks wholesale and shows their count in the status line.
        tracks.clear();
        tracks.addAll(playlist.items);
        adapter.notifyDataSetChanged();
        statusView.setText(getString(R.string.status_tracks, tracks.size()));
    }

    private void loadTrack(AudioItem item) {
        chosenTrack = item;
        // The listener comes from the overridable create method and reports back through the
        // static playTrack.
        new TrackLoader(this, cacheService).load(item, createTrackLoadListener(item));
    }

    /**
     * Plays the loaded track, or shows why it could not be loaded.
     */
    private void playTrack(AudioItem item, TrackResult result) {
        // A null result means the track could not be loaded, so the status line shows
        // statusMessage instead.
        if (result == null) {
            statusView.setText(statusMessage);
            return;
        }
        // AudioService releases any track it was playing and starts this one once prepared.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_SOURCE, result.source));
        statusView.setText(item.title);
        // showTrackInfo stays true while dialog 2 is up, so playing another track then also
        // refreshes its info.
        if (showTrackInfo) {
            requestTrackInfo(item);
        }
    }

    /**
     * Shows the progress dialog, then the info dialog or the failure toast.
     */
    private void requestTrackInfo(AudioItem item) {
        // Progress dialog first; "stream" tracks skip tag retrieval and go straight to the no-info
        // runnable, which removes dialog 3.
        showDialog(3);
        if ("stream".equals(item.type)) {
            createNoInfoRunnable(item).run();
            return;
        }
        dropInfoTimeout();
        final Runnable failed = createInfoFailedRunnable();
        infoTimeout = failed;
        // The same runnable serves as both the timeout and the failure callback; the callback
        // drops the timeout before running it.
        handler.postDelayed(failed, INFO_TIMEOUT_MILLIS);
        TrackInfo.retrieve(new TrackLoader(this, cacheService).getSource(item), createTrackInfoListener(item), () -> {
            dropInfoTimeout();
            failed.run();
        });
    }

    private void dropInfoTimeout() {
        if (infoTimeout != null) {
            handler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    // The text of dialog 2: the info fields that are not blank, one a line
    private void buildInfoText() {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {infoArtist, infoAlbum, infoGenre, infoComment, infoDescription, infoPath}) {
            if ((field != null) && (field.trim().length() > 0)) {
                // Blank fields are skipped and newlines go only between kept fields; for example,
                // artist "A", a blank album and path "/x.mp3" give "A\n/x.mp3".
                text.append((text.length() > 0) ? "\n" : "").append(field);
            }
        }
        infoText = text.toString();
    }

    // Removes the old dialog 2 without its dismiss clearing showTrackInfo
    private void removeInfoDialog() {
        if (infoDialog != null) {
            // removeDialog dismisses a showing dialog, which would otherwise run the listener and
            // clear showTrackInfo.
            infoDialog.setOnDismissListener(null);
            infoDialog = null;
        }
        // The Activity caches dialogs by id; removing it makes the next showDialog(2) call
        // onCreateDialog again with the new title and text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            // A user dismissal clears the flag, so later plays no longer reopen the info.
            infoDialog.setOnDismissListener(dialog -> showTrackInfo = false);
            return infoDialog;
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The three player items always report handled, even when nothing is done.
        if ((id != R.id.track_info) && (id != R.id.download) && (id != R.id.delete)) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Every action needs a tapped track; download and delete also need the bound service.
        if (chosenTrack != null) {
            if (id == R.id.track_info) {
                requestTrackInfo(chosenTrack);
            } else if (cacheService != null) {
                if (id == R.id.download) {
                    cacheService.downloadFile(chosenTrack.path);
                } else {
                    cacheService.deleteCachedFile(chosenTrack.path);
                }
            }
        }
        return true;
    }

    /**
     * AudioPlayerActivity overrides these four methods to return its own listener classes.
     */
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new AudioplayerActivityTrackLoadListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioplayerActivityTrackInfoListener(this, item);
    }

    Runnable createNoInfoRunnable(AudioItem item) {
        return new AudioplayerActivityNoInfoRunnable(this, item);
    }

    Runnable createInfoFailedRunnable() {
        return new AudioplayerActivityInfoFailedRunnable(this);
    }

    /**
     * The listener classes are separate classes, so these static forwarders give them access to
     * the private methods.
     */
    static void playTrack(AudioplayerActivity activity, AudioItem item, TrackResult result) {
        activity.playTrack(item, result);
    }

    static void dropInfoTimeout(AudioplayerActivity activity) {
        activity.dropInfoTimeout();
    }

    static void buildInfoText(AudioplayerActivity activity) {
        activity.buildInfoText();
    }

    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeInfoDialog();
    }
}
