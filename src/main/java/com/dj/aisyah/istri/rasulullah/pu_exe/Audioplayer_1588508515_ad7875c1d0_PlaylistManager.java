/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, driven by action intents and reporting each result through local broadcasts. Loading
 * reads a stored playlist and checks its age. Expanding builds a full playlist from string-array
 * resources plus the fields of the current playlist. Saving writes the current or just-expanded
 * playlist to a file. The static current playlist is shared between requests and is replaced when
 * a loaded or expanded playlist is broadcast, or through setCurrentPlaylist, so an expand or save
 * request depends on an earlier load or expand. Each status change is kept both in a field and in
 * private shared preferences, which the static helpers read from other components.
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

public class Audioplayer_1588508515_ad7875c1d0_PlaylistManager extends IntentService {

  /**
   * Prefix for action and broadcast names; with its trailing dot removed it is also the
   * shared-preferences file name that storeStatus and readStatus use.
   */
  private static final String PREFIX = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508515_ad7875c1d0.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.";

  public static final String ACTION_LOAD = PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
      "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * Static, so it outlives a single service instance; expand and save requests read it as their
   * source, and it is set by broadcastPlaylistLoaded, broadcastPlaylistExpanded and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Latest status of this instance; setStatus mirrors it to shared preferences, and it is copied
   * into error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status;

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader or
   * expander that the worker thread is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set once a cancel intent arrives; the load and expand branches check it and stop with a
   * cancelled status.
   */
  private volatile boolean cancelled;

  public Audioplayer_1588508515_ad7875c1d0_PlaylistManager() {
    super("Audioplayer_1588508515_ad7875c1d0_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a loader that is still reading or writing unless the status is SAVING, so destroying
   * the service does not interrupt a save; any pending or running expander is cancelled in every
   * case.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) expander.cancel();
    }

    super.onDestroy();
  }

  public static String getActionPrefix() {
    return PREFIX;
  }

  /**
   * Runs on the worker thread for each queued intent; the action picks the load, expand or save
   * branch, and each of these ends by setting a status and sending at least one broadcast.
   */
  @Override protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      if (Audioplayer_1588508515_ad7875c1d0_PlaylistManager.ACTION_LOAD.equals(action)) {
        // Start loading
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_FILENAME);
        // Without this extra, a stored playlist older than one day counts as stale; a value of 0
        // turns the age check off, as createLoadIntent requests.
        long maxAgeMillisecs = intent.getLongExtra(
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // Check for bad filename
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Do loading
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Check for cancellation
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Broadcast the appropriate intent
        if (playlist != null) {
          broadcastPlaylistLoaded(playlist, filename);
        } else {
          // Receivers tell a stale playlist from a missing file or read error by the status extra.
          broadcastPlaylistNotLoaded(filename);
        }
      } else if (Audioplayer_1588508515_ad7875c1d0_PlaylistManager.ACTION_EXPAND.equals(action)) {
        // Start expanding
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so a later setCurrentPlaylist call cannot change the source
        // partway through expansion.
        Playlist srcPlaylist = currentPlaylist;
        Playlist playlist = null;

        // Check for missing source playlist
        if (srcPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Kept for the error broadcasts below, which report which playlist failed.
        String playlistId = srcPlaylist.id;
        // The four resource ids default to 0 when the extra is absent; they name the string arrays
        // of files, titles, descriptions and track types handed to the expander.
        int filesId =
            intent.getIntExtra(Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_FILES_RES_ID,
                0);
        int titlesId = intent.getIntExtra(
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        int descriptionsId = intent.getIntExtra(
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesId = intent.getIntExtra(
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_FILENAME);
        // An explicit empty filename turns saving off; a null filename is still rejected later by
        // savePlaylist with ERROR_SAVING.
        boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

        // Check for cancellation before resuming expanding
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, srcPlaylist.id);
          return;
        } else {
          Resources resources = getResources();

          if (resources != null) {

            // Stored in the field before expanding, so onStartCommand or onDestroy can cancel it
            // while expand runs.
            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
            if (expander != null) {
              String[] files = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] trackTypes = resources.getStringArray(trackTypesId);

              // Playlist-level location, album, artist and artwork come from the source, alongside
              // the id and name given to the constructor.
              expander.location = srcPlaylist.location;
              expander.album = srcPlaylist.album;
              expander.artist = srcPlaylist.artist;
              expander.artwork = srcPlaylist.artwork;

              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Check for cancellation
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // Check for bad expander
        if (expander == null || playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // The status is set and AudioService told before the broadcast, so receivers that read the
        // stored status see EXPANDED.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        broadcastPlaylistExpanded(playlist);

        // Save the expanded playlist to a file
        if (savePlaylistAfterExpanding) {
          // Runs after the expanded broadcast has already made this playlist current, so a save
          // failure leaves the expansion in place.
          savePlaylist(playlist, filename);
        }
      } else if (Audioplayer_1588508515_ad7875c1d0_PlaylistManager.ACTION_SAVE.equals(action)) {
        // Start saving
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(
            Audioplayer_1588508515_ad7875c1d0_PlaylistManager.EXTRA_FILENAME);
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (Audioplayer_1588508515_ad7875c1d0_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead
   * of waiting behind the request being handled; the cancel intent is still queued afterwards, and
   * onHandleIntent does nothing with it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Reads the status that storeStatus wrote, giving UNKNOWN when nothing has been stored yet; the
   * static helpers below use it to query state from outside the service.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper
        .getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);

    if (settings != null && settings.contains("STATUS")) {
      result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /**
   * Reads the file, then judges freshness from the loader's timestamp: with maxAgeMillisecs
   * 86,400,000 (one day) and a timestamp two days old, the age of 172,800,000 exceeds the limit,
   * so the status becomes STALE and null is returned; a timestamp in the future also counts as
   * stale.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the read, so the time spent reading is not counted against the playlist's
        // age.
        long now = System.currentTimeMillis();
        loader.read(this, filename);

        // Only go on if reading was neither cancelled nor failed
        if (!loader.isCancelled() && !loader.isFailed()) {
          long ageMillisecs = now - loader.timestamp;

          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only a fresh playlist is built and passed to AudioService; it becomes current later,
            // when broadcastPlaylistLoaded sends it.
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        // A missing file gets its own NOT_FOUND status, apart from other I/O errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Writes through a new loader built around the playlist, then broadcasts either saved or an
   * error carrying the status.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // Check for null playlist or filename
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    // Stored in the field, where a cancel request in onStartCommand marks it cancelled.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Every status change goes through here, so the field and the stored copy read by readStatus
   * stay equal.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    storeStatus("STATUS", newStatus);
  }

  /**
   * The status extra tells receivers which failure or cancellation happened; the filename and
   * playlist id are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Making the playlist current here ties the shared state to the broadcast, so receivers that
      // call getCurrentPlaylist get the loaded one.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1588508515_ad7875c1d0_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 disables the staleness check, so a stored playlist of any age is loaded.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * commit writes synchronously, so the stored status is in place before any broadcast that
   * follows setStatus.
   */
  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
}
