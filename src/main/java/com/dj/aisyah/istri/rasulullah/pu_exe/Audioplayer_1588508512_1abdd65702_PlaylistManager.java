/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling LOAD, EXPAND
 * and SAVE requests in onHandleIntent and reporting each outcome as an app-local broadcast. Each
 * step records a PlaylistStatus both in an instance field and in private SharedPreferences, so
 * other components can check progress through readStatus and the is... helpers without binding to
 * the service. The most recently loaded or expanded playlist is kept in a static field shared with
 * getPlaylist and setPlaylist, and EXPAND and SAVE work from that field, so a LOAD or setPlaylist
 * must come first. CANCEL is handled in onStartCommand on the main thread, where it sets a flag
 * and cancels the current loader and expander so the running work can see it.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588508512_1abdd65702_PlaylistManager extends IntentService {
    /**
     * Extra keys use the shorter "pu_exe.PlaylistManager.extra." prefix, while action and
     * broadcast names use the prefix that getPrefix returns; senders and receivers must use these
     * exact strings.
     */
    private static final String KEY_FILENAME = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.FILENAME";
    private static final String KEY_PLAYLIST_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_ERROR = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.broadcast.ERROR";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String KEY_FILES_RES_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_TITLES_RES_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.TITLES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String KEY_DESCRIPTIONS_RES_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String KEY_MAX_AGE_MILLISECS = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.STATUS";
    private static final String KEY_SAVE_AFTER_EXPANDING = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it is shared by every instance and by callers of getPlaylist and setPlaylist, and
     * it outlives a destroyed service for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last setStatus call; error and not-loaded broadcasts copy its name into
     * KEY_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy touch loader and expander on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so for the rest of this instance every later LOAD reports
     * cancellation, as does every later EXPAND while a current playlist exists.
     */
    private volatile boolean cancelled;

    public Audioplayer_1588508512_1abdd65702_PlaylistManager() {
        super("Audioplayer_1588508512_1abdd65702_PlaylistManager");
        // This starting value lives only in memory; the stored preference stays as it was until
        // the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken in onCreate because the service has no usable Context in its constructor; every
        // broadcast sent here stays inside the app process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sends nothing for a null playlist. Otherwise it publishes the playlist as currentPlaylist
     * before broadcasting, so a receiver that calls getPlaylist gets this playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audioplayer_1588508512_1abdd65702_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            Audioplayer_1588508512_1abdd65702_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILENAME, filename);
            intent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status name lets receivers tell an error case, such as ERROR_LOADING, apart from a
     * cancellation such as CANCELLED_LOADING; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1588508512_1abdd65702_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1588508512_1abdd65702_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a write that is under way is not
        // marked cancelled; loaders in any other state are cancelled only while loading or saving.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes both the field and the preference with a synchronous commit, so readStatus in another
     * component sees each change as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(Audioplayer_1588508512_1abdd65702_PlaylistManager.STATUS_KEY, status);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILENAME);
                // Defaults to one day when the extra is absent, but createLoadIntent always puts
                // 0, which accepts a saved playlist of any age.
                final long maxAge = intent.getLongExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING before any read is
                // tried.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING on its own
                // paths; a cancelled read leaves LOADING and is caught by the check below.
                final Playlist playlist = this.loadPlaylist(filename, maxAge);
                // The result is thrown away if any of three signals shows a cancel: the service
                // flag, the loader state or the expander state.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        this.broadcastPlaylistLoaded(filename, playlist);
                        return;
                    }
                    // A null result with no cancel means the file was stale, missing or
                    // unreadable; the status carried in this broadcast says which.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audioplayer_1588508512_1abdd65702_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_STATUS, this.status.name());
                    notLoadedIntent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
            }
            else if ("com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.action.EXPAND".equals(action)) {
                // The static field is copied into a local so that a concurrent setPlaylist cannot
                // swap the playlist halfway through the expansion.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1588508512_1abdd65702_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // All four array ids default to 0, which is never a valid resource id, so the
                    // caller must supply every one of them for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILENAME);
                    // An empty filename turns saving off here; a null filename keeps the flag as
                    // sent, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started ends it before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Each request gets a new expander, stored in the field so that CANCEL
                            // or onDestroy can reach it; the source playlist's metadata is copied
                            // onto it so the expanded playlist keeps that metadata.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.copyright = currentPlaylist.copyright;
                                // The arrays are passed in the fixed order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over a built playlist, and
                    // neither the expanded broadcast nor the save happens.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Set before AudioService is told and before the broadcast, so anything
                        // reading the stored status during those calls sees EXPANDED.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audioplayer_1588508512_1abdd65702_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers calling getPlaylist get the expanded version.
                            Audioplayer_1588508512_1abdd65702_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving moves the stored status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so after an expand-and-save the final status is not
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when resources or the expander were unavailable and no playlist
                        // was built.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; a null playlist or a missing filename is
                // turned into ERROR_SAVING inside savePlaylist.
                this.savePlaylist(Audioplayer_1588508512_1abdd65702_PlaylistManager.currentPlaylist, intent.getStringExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILENAME));
            }
            else if ("com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, not after earlier queued work, so
        // it can reach a loader or expander that the worker thread is still using.
        if (intent != null && "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued like any other, where
            // onHandleIntent ignores it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and nothing is written.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field, so a CANCEL that arrives
            // during the write can reach it.
            if ((this.loader = new Playlist.PlaylistLoader(playlist)) == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                // On an IO failure the error broadcast carries the filename and the ERROR_SAVING
                // status.
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the saved copy is fresh; every other path
     * returns null after setting a status, except a cancelled read, which leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started rather than from when the file was read.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // For example, with maxAge 86,400,000 and a timestamp saved two hours earlier,
                    // the age is 7,200,000, so the playlist is FRESH. A timestamp later than now
                    // gives a negative age, which counts as STALE unless maxAge is 0 or less.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = this.loader.build(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, but currentPlaylist is set
                        // later by broadcastPlaylistLoaded, and only if no cancel is found.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    this.setStatus(PlaylistStatus.STALE);
                }
                else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, which setStatus relies on so that readers see the
                // status at once.
                edit.commit();
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 accepts a saved file of
     * any age unless the caller overwrites that extra.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.action.LOAD", null, context, Audioplayer_1588508512_1abdd65702_PlaylistManager.class);
        intent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_FILENAME, filename);
        intent.putExtra(Audioplayer_1588508512_1abdd65702_PlaylistManager.KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getPlaylist() {
        return Audioplayer_1588508512_1abdd65702_PlaylistManager.currentPlaylist;
    }

    static void setPlaylist(final Playlist playlist) {
        Audioplayer_1588508512_1abdd65702_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, which survives process restarts, so a process killed
     * mid-load can leave LOADING or EXPANDING behind until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; the literal "STATUS" matches
     * STATUS_KEY, which setStatus writes under.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Action and broadcast names start with this prefix; extra keys do not.
     */
    public static String getPrefix() {
        return "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508512_1abdd65702.PlaylistManager.";
    }
}
