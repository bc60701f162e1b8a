/*
 * Background intent service that handles playlist jobs one intent at a time. A load job reads a
 * playlist file and may reject it by age, an expand job builds a fuller playlist from string-array
 * resources for the current playlist, and a save job writes a playlist to a file. Each step
 * records progress through setStatus, which keeps it in a volatile field and persists it in
 * private shared preferences so static helpers such as getStatus can read it from any context.
 * Outcomes go out as local broadcasts, and a loaded or expanded playlist is kept in a static field
 * shared with callers.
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

public class Audioplayer_1588508510_3290bf71c1_PlaylistManager extends IntentService
{
  private static final String prefsname = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager";
  private static final String actionload="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.action.LOAD";
  private static final String actionexpand="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.action.EXPAND";
  private static final String actionsave="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.action.SAVE";
  private static final String actioncancel="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.action.CANCEL";
  private static final String broadcast_loaded = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String broadcast_notloaded = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String broadcast_expanded = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String broadcast_saved="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String broadcast_error="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.ERROR";
  private static final String extra_filename="com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.FILENAME";
  private static final String extra_maxage="com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String prefix = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.";
  private static final String statuskey="STATUS";
  private static final String extra_status = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.STATUS";
  private static final String extra_files = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.FILES_RES_ID";
  private static final String extra_titles = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.TITLES_RES_ID";
  private static final String extra_descriptions = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String extra_tracktypes = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String extra_saveafter = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String extra_playlistid = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Process-wide; set by a successful load or expand and by setCurrentPlaylist, and read by the
   * expand and save jobs.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch the loader and expander from the main
   * thread while onHandleIntent works on the service's worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel intent and never cleared here, so any later load or expand job handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Obtained in onCreate; every broadcast this class sends goes through it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1588508510_3290bf71c1_PlaylistManager()
  {
    super("Audioplayer_1588508510_3290bf71c1_PlaylistManager");
  }

  /**
   * Builds an explicit load intent; its max age of 0 turns off the staleness check in
   * loadPlaylist, whereas a load intent without that extra gets one day.
   */
  static Intent createLoadIntent(Context paramContext, String filename)
  {
    Intent localIntent = new Intent(actionload, null, paramContext, Audioplayer_1588508510_3290bf71c1_PlaylistManager.class);
    localIntent.putExtra(extra_filename, filename);
    localIntent.putExtra(extra_maxage, 0L);
    return localIntent;
  }

  /**
   * Reads the file with a fresh loader and builds the playlist only if the read was neither
   * cancelled nor failed and the age check passes; in every other case it returns null and leaves
   * the reason in status. A cancelled read sets no status here, so status stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failStatus;
      try
      {
        // Taken before reading, so age is measured from when the load began, not from when it
        // finished.
        long startTime = System.currentTimeMillis();
        loader.read(this, filename);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // Example: a start of 10,000,000 and a loader timestamp of 9,000,000 give an age of
          // 1,000,000 ms, which passes a one-day max age of 86,400,000; a timestamp of 11,000,000
          // gives a negative age and STALE.
          long age = startTime - loader.timestamp;

          // a positive max age rejects playlists older than it or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          // The service learns of the playlist before the loaded broadcast is sent from
          // onHandleIntent.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file is reported as NOT_FOUND rather than as a generic load error, and no
        // stack trace is printed.
        failStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        failStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both catch blocks fall through to here, so any read exception leaves a failure status and
      // a null result.
      setStatus(failStatus);
    }
    return playlist;
  }

  /**
   * Reads the last persisted status, so it reflects the latest job of any instance; with nothing
   * stored the result is UNKNOWN. valueOf throws IllegalArgumentException if the stored text is
   * not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(prefsname, MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(statuskey)))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(statuskey, localPlaylistStatus.name()));
    return localPlaylistStatus;
  }

  public static String getPrefix()
  {
    return prefix;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * Writes the playlist through a loader that wraps it. A null playlist, a null or empty filename,
   * or an IOException all end in ERROR_SAVING and an error broadcast; success ends in SAVED and
   * the saved broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    if ((paramPlaylist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);

      if (loader == null)
        return;
      try
      {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        // Returning here keeps a successful save from reaching the error path below.
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
   * Every status change goes through here, so the in-memory value and the persisted copy under
   * STATUS stay in step.
   */
  private void setStatus(PlaylistStatus NewStatus)
  {
    status = NewStatus;
    saveStatus("STATUS", NewStatus);
  }

  private void sendSavedBroadcast(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(broadcast_saved);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(extra_filename, filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * commit writes synchronously, so a getStatus call made right afterwards sees the new value.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(prefsname, MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, status.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The current status name is attached so receivers can tell which failure happened; the filename
   * and playlist id are added only when they are not null.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(broadcast_error);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(extra_status, status.name());
    if (filename != null)
      localIntent.putExtra(extra_filename, filename);
    if (playlistId != null)
      localIntent.putExtra(extra_playlistid, playlistId);
    broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, so they answer for the most recent job even when
   * called from outside the service.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * The broadcast manager must be ready before any intent is handled, and onCreate runs before the
   * first intent is delivered.
   */
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * On shutdown, a loader that is still loading or saving is marked cancelled unless the status is
   * SAVING, which leaves a save in progress to finish; a pending or running expansion is
   * cancelled.
   */
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading() || (loader.isSaving()))))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time, and dispatches on the action; a null
   * intent or an unknown action does nothing.
   */
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if (actionload.equals(action))
      {
        // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports the
        // job at once.
        setStatus(PlaylistStatus.LOADING);

        String filename = paramIntent.getStringExtra(extra_filename);

        // Defaults to one day when the intent has no max-age extra.
        long maxAge = paramIntent.getLongExtra(extra_maxage, DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);

        // The result is announced only if the service, the loader and the expander were all left
        // uncancelled; otherwise CANCELLED_LOADING replaces whatever status loading left.
        if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction(broadcast_loaded);
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast goes out, so receivers that call getCurrentPlaylist
              // see the new playlist.
              currentPlaylist = playlist;
              localIntent.putExtra(extra_filename, filename);
              localIntent.putExtra(extra_playlistid, playlist.id);
              broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            // A null result without cancellation carries its cause, such as STALE, NOT_FOUND or
            // ERROR_LOADING, in the status extra.
            Intent localIntent = new Intent();
            localIntent.setAction(broadcast_notloaded);
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra(extra_status, status.name());
            localIntent.putExtra(extra_filename, filename);
            broadcastManager.sendBroadcast(localIntent);
          }
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filename, null);

        return;
      }
      else if (actionexpand.equals(action))
      {
        // Expansion works on the static current playlist, so a load or setCurrentPlaylist has to
        // come first; without one the job ends in ERROR_EXPANDING with no id.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;

        if (playlist != null)
        {
          String[] files = null;
          String playlistId = playlist.id;
          // Absent resource ids default to 0, and getStringArray throws NotFoundException for an
          // id it cannot resolve.
          int filesId = paramIntent.getIntExtra(extra_files, 0);
          int titlesId = paramIntent.getIntExtra(extra_titles, 0);
          int descriptionsId = paramIntent.getIntExtra(extra_descriptions, 0);
          int trackTypesId = paramIntent.getIntExtra(extra_tracktypes, 0);
          String filename = paramIntent.getStringExtra(extra_filename);
          // A save needs the flag and a filename that is not empty; a null filename still passes
          // here, and savePlaylist then reports ERROR_SAVING.
          boolean save = (!"".equals(filename)) && (paramIntent.getBooleanExtra(extra_saveafter, false));

          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null)
              {
                files = res.getStringArray(filesId);

                String[] titles = res.getStringArray(titlesId);

                String[] descriptions = res.getStringArray(descriptionsId);

                String[] trackTypes = res.getStringArray(trackTypesId);

                // The source playlist's metadata is copied onto the expander so the built playlist
                // keeps it alongside the expanded tracks.
                expander.description = playlist.description;
                expander.album = playlist.album;
                expander.artist = playlist.artist;

                expander.artwork = playlist.artwork;

                // Expansion runs synchronously on this worker thread, so a cancel that arrives
                // meanwhile shows up through expander.isCancelled below.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked before success, so a cancelled expansion is reported as
          // cancelled even if a playlist was built.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction(broadcast_expanded);
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast, for the same reason as after a load.
              currentPlaylist = expandedPlaylist;
              localIntent.putExtra(extra_playlistid, (expandedPlaylist.id));
              broadcastManager.sendBroadcast(localIntent);
            }
            // Saving comes after the expanded broadcast, so status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (save){
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
        return;
      }
      else if (actionsave.equals(action))
      {
        // Marked before savePlaylist checks its inputs, so isSavingOrExpanding is true from the
        // start of the job.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, paramIntent.getStringExtra(extra_filename));
      }
      else
       if (actioncancel.equals(action))
        {
          // cancellation is handled in onStartCommand
        }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
   * while an earlier job is still running on the worker thread. The cancel intent is then still
   * passed to super and queued.
   */
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    if ((paramIntent != null) && (actioncancel.equals(paramIntent.getAction())))
    {
      cancelled = true;
      // The loader's state is set directly; the load path sees it through isCancelled.
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (expander != null)
        expander.cancel();

      // Asks the service to stop, which leads to onDestroy and its cleanup of any loader or
      // expander that is still active.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
