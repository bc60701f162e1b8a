package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, saves or expands Playlists (time consuming tasks) on its worker
 * thread. Work is requested via an Intent whose action is built from getActionPrefix().
 * Results are reported through local broadcasts.
 */
public class PlaylistManager extends IntentService {

    /**
     * Broadcast actions share getActionPrefix(), so a receiver's filter must use these constants
     * rather than literal strings to match.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent actions / Broadcast Intent actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // PlaylistStatus extra for Intent
    private static final String EXTRA_STATUS = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.STATUS";

    // Playlist file path/filename extra for Intent
    private static final String EXTRA_FILENAME = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.PLAYLIST_ID";

    // Max age (time to live) in milliseconds of a stored Playlist.  Beyond this time/age,
    // the PlaylistManager will not build the specified Playlist.  Not used if this time is
    // specified as a zero or a negative number (in which case the Playlist file will always be
    // loaded, regardless of its age).
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RESOURCE_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFERENCES = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508506_031ac07fd4.PlaylistManager";

    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; both threads read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel request it is never reset in this class, so later queued requests on
     * the same instance see it as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and outlives the service; it is replaced
     * only by setCurrentPlaylist or a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor
     */
    public PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audioplayer_1588508506_031ac07fd4_PlaylistManager");
    }

    /**
     * A method rather than a constant because the static action fields above call it during class
     * initialisation.
     */
    public static String getActionPrefix() {
        return "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508506_031ac07fd4.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Intent convenience method which creates a Playlist load request
     *
     * @param context of caller
     * @param filename file to load with playlist
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Create intent requesting a Playlist load
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager
                .class);
        // An empty or null filename is rejected in onHandleIntent with ERROR_LOADING.
        intent.putExtra(EXTRA_FILENAME, filename);

        // A zero MAX_AGE_MILLISECS loads the file regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * @param filename of the Playlist file to be loaded
     * @param wantedAgeInMilliseconds maximum amount of time (in millisecs) that the Playlist is
     *                                permitted to be stored and stay "valid" (otherwise it's assumed to be stale/outdated.)
     * @return the loaded Playlist or null if not loaded
     */
    private Playlist loadPlaylist(final String filename, long wantedAgeInMilliseconds) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        // The constructor result is never null, so this branch always runs.
        if (loader != null) {

            // Stays null (status unchanged) if the loader was stopped
            PlaylistStatus localStatus = null;

            try {
                // Attempt to read the stored playlist
                long startTime = System.currentTimeMillis();
                loader.read(this, filename);

                // If not cancelled
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Age is measured from the start of the read, so time spent reading does not
                    // count. A file saved 5000 ms before the read started has age 5000.
                    long playListAge = startTime - loader.timestamp;

                    // If caller wants to perform a "forced" load,
                    // or if playlist age is not stale
                    if ((wantedAgeInMilliseconds <= 0) || ((playListAge >= 0)
                            && (playListAge <= wantedAgeInMilliseconds))) {

                        // build it
                        result = loader.build(this);
                        localStatus = PlaylistStatus.FRESH;

                        // hand it to the AudioService
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Playlist has not been built from the stored file because it's older
                        // than that requested by caller.
                        localStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.isFailed()) {
                    localStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fileNotFoundException) {
                localStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                localStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Save playlist status to Preferences
            if (localStatus != null) {
                // A stopped read leaves localStatus null, so the stored status stays LOADING.
                setStatus(localStatus);
            }
        }

        return result;
    }

    /**
     * @param context used to read the Preferences
     * @return the saved Playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Status lives in private preferences, so other processes of the app can query it after
        // this service is gone.
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            // If playlist status exists
            if (preferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {

                String name = preferences.getString(SHARED_PREFERENCES_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant, for example after renaming one.
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    /**
     * @param context used to read the Preferences
     * @return true, if Playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context used to read the Preferences
     * @return true, if playlist is being loaded
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading and also as saving (see isSaving), because an expand may end
        // with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @param context used to read the Preferences
     * @return true, if playlist is being saved
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the Playlist to be returned by getCurrentPlaylist() later on.
     *
     * @param currentPlaylist playlist to be set active
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Get instance of Local Broadcast manager used to notify listeners
        // when a Playlist has been loaded, saved or expanded
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Requests any running loader or expander to stop
     */
    @Override
    public void onDestroy() {

        // If a Playlist is not being saved
        if (status != PlaylistStatus.SAVING) {


            // Then request any running Loader instance to stop (the
            // loader may be in the middle of either loading or saving a playlist).
            if (loader != null) {

                // Setting the state directly bypasses any cancel logic the loader may have; it
                // relies on the loader polling state.
                if (loader.isLoading() || loader.isSaving()) {

                    // the Loader will stop at the next available opportunity (when it checks for
                    // its internal state)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Force expander to stop at the next available opportunity (when it checks for its state).
        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Load a Playlist
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // get file to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // get max age passed in from caller
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);

                if ((filename != null) && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If not cancelled and playlist has not since been requested to stop
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && (
                            (expander == null) || !expander.isCancelled())) {

                        // If playlist is valid
                        if (playlist != null) {

                            // Notify listeners that the Playlist has been loaded
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // playlist could not be loaded
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // playlist is requested to stop
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // for some reason, filename is invalid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Obtain a reference to the current Playlist
                Playlist expandedPlaylist;
                Playlist playlist = getCurrentPlaylist();
                String playListID = null;

                if (playlist != null) {

                    playListID = playlist.id;

                    // Now that we've got a valid Playlist and a file, get other file-based references
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    expandedPlaylist = null;

                    if (!cancelled) {

                        Resources resources;

                        // If Playlist is valid and we can access its resources
                        if ((playlist != null) && ((resources = getResources()) != null)) {

                            String[] fileNames;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);

                            if (expander != null) {

                                fileNames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Setup expander
                                expander.type = playlist.type;
                                expander.flags = playlist.flags;
                                expander.format = playlist.format;
                                expander.options = playlist.options;

                                // Expand one or more file(s)
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListID);
                        return;
                    }

                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListID);
                    } else {

                        // If Playlist object returned by expander is valid
                        if (expandedPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // Pass the Playlist to the AudioService
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Notify listeners that the Playlist has been expanded
                            broadcastPlaylistExpanded(expandedPlaylist);

                            // save playlist?
                            if (saveAfterExpanding) {

                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playListID);
                        }
                    }

                } else {
                    // can't expand because there is no current Playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListID);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves the static currentPlaylist; null gives ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Nothing to do here; the cancel request is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before it is queued for the worker thread.
     *
     * @param intent  the request
     * @param flags   not required
     * @param startId not required
     * @return an Integer indicating what action to take if the Service is killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent (redelivery after process restart) maps to "" so the equals check never
        // throws.
        final String action = ((intent != null) ? intent.getAction() : "");
        if (ACTION_CANCEL.equals(action)) {

            // This handling must happen here: the worker thread is busy with the running request,
            // so a queued cancel would only be seen after that request ends.
            cancelled = true;

            // Request the loader and expander to stop (if possible)
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }

            if (expander != null) {
                expander.cancel();
            }

            // Stop this service
            stopSelf();

        }

        // The super call queues every intent, including cancel, which is then a no-op in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param fileName    of the Playlist file, if any
     * @param playlistID  of the Playlist, if any
     */
    private void broadcastError(String fileName, String playlistID) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status as it was when the error was broadcast, so it must be set before this
        // call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the status and the filename of the Playlist that was not loaded.
     *
     * @param filename of the time expired or malformed Playlist file
     */
    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param playlist whose entries have been expanded by the PlaylistExpander
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set playlist as the current one (returned by getCurrentPlaylist())
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set playlist as the current one (returned by getCurrentPlaylist())
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the filename of the Playlist that has been saved
     *
     * @param filename used to store the Playlist
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus playlistStatus) {

        this.status = playlistStatus;

        // The in-memory field serves onDestroy; the preference value serves the static is*()
        // queries.
        saveStatus(SHARED_PREFERENCES_KEY_STATUS, playlistStatus);
    }

    /**
     * Saves the status to the Preferences
     *
     * @param key   used to store the value
     * @param value to store
     */
    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);

        // If preferences are available
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                // save the new status
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is persisted
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Saves the Playlist to a file
     *
     * @param playlist being saved
     * @param filename filename and extension (to be) used to contain the Playlist data
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Save playlist to file, and broadcast any error
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    // Save the playlist to file
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    // If playlist could not be saved
                } catch (IOException ioException) {

                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // invalid playlist or filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
