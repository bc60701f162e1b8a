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
 * Runs LOAD, EXPAND and SAVE one intent at a time on a worker thread; CANCEL is acted on in
 * onStartCommand so it is not queued behind a running job.
 */
public class Audioplayer_1588508510_3290bf71c1_PlaylistManager extends IntentService
{
  private static final String prefsname = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager";
  private static final String actionload="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.action.LOAD";
  private static final String actionexpand="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.action.EXPAND";
  private static final String actionsave="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.action.SAVE";
  private static final String actioncancel="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.action.CANCEL";
  private static final String broadcast_play = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String broadcast_notloaded = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String broadcast_expanded = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String broadcast_saved="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String broadcast_error="com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.broadcast.ERROR";
  private static final String extra_filename="com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.FILENAME";
  private static final String extra_maxage="com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String getprefix = "com.dj.aisyah.istri.rasulullah.pu_exe.Audioplayer_1588508510_3290bf71c1.PlaylistManager.";
  private static final String statuskey="STATUS";
  private static final String extra_status = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.STATUS";
  private static final String extra_files = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.FILES_RES_ID";
  private static final String extra_titles = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.TITLES_RES_ID";
  private static final String extra_descriptions = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String extra_tracktypes = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String extra_saveafter = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String extra_playlistid = "com.dj.aisyah.istri.rasulullah.pu_exe.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Static so the loaded or expanded playlist outlives this service instance; EXPAND and SAVE read
   * it rather than an intent extra.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1588508510_3290bf71c1_PlaylistManager()
  {
    super("Audioplayer_1588508510_3290bf71c1_PlaylistManager");
  }

  /**
   * Max age is set to 0 here, which turns the staleness check off; an intent without the extra
   * falls back to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(actionload, null, paramContext, Audioplayer_1588508510_3290bf71c1_PlaylistManager.class);
    localIntent.putExtra(extra_filename, paramString);
    localIntent.putExtra(extra_maxage, 0L);
    return localIntent;
  }

  /**
   * Returns null when the header check fails, the playlist is stale, or reading throws; the status
   * saved in preferences tells these cases apart.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist localObject1 = null;
    if (loader != null)
    {
      PlaylistStatus failStatus;
      try
      {
        long l2 = System.currentTimeMillis();
        loader.read(this, paramString);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          long l3 = l2 - loader.timestamp;

          // a positive max age rejects playlists older than it or dated in the future
          if ((paramLong > 0L) && ((l3 < 0L) || (l3 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localObject1;
          }
          localObject1 = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localObject1);
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localObject1;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        failStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        failStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failStatus);
    }
    return localObject1;
  }

  /**
   * Reads the status from shared preferences, so other components see the last state even after
   * this service has been destroyed; UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(prefsname, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(statuskey)))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(statuskey, localPlaylistStatus.name()));
    return localPlaylistStatus;
  }

  public static String getPrefix()
  {
    return getprefix;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with an
   * error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);

      if (loader == null)
        return;
      try
      {
        loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }

  /**
   * Keeps the field, used for broadcasts, and the persisted value, used by getStatus, in step.
   */
  private void setStatus(PlaylistStatus NewStatus)
  {
    status = NewStatus;
    saveStatus("STATUS", NewStatus);
  }

  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(broadcast_saved);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(extra_filename, paramString);
    broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatus(String extra, PlaylistStatus ps)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(prefsname, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(extra, ps.name());
        // commit is synchronous, so the status is stored before the next step; this runs on the
        // worker thread.
        localEditor.commit();
      }
    }
  }

  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(broadcast_error);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(extra_status, status.name());
    if (paramString1 != null)
      localIntent.putExtra(extra_filename, paramString1);
    if (paramString2 != null)
      localIntent.putExtra(extra_playlistid, paramString2);
    broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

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

  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A save in progress is left alone so that destroying the service does not cut a file write
    // short.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading() || (loader.isSaving()))))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      expander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      Object localObject;
      if (actionload.equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);

        localObject = paramIntent.getStringExtra(extra_filename);

        // Without the extra a one-day limit applies; createLoadIntent always passes 0 instead.
        long l1 = paramIntent.getLongExtra(extra_maxage, 86400000L);
        if ((localObject == null) || ("".equals(localObject)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast((String)localObject, null);
          return;
        }
        Playlist localPlaylist1 = loadPlaylist((String)localObject, l1);

        // A cancel from onStartCommand or from either worker turns the result into
        // CANCELLED_LOADING, even when a playlist was read.
        if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
        {
          if (localPlaylist1 != null)
          {
            if (localPlaylist1 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction(broadcast_play);
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Assigned only after a successful load that was not cancelled, so a failed load
              // keeps the previous playlist.
              currentPlaylist = localPlaylist1;
              localIntent.putExtra(extra_filename, (String)localObject);
              localIntent.putExtra(extra_playlistid, localPlaylist1.id);
              broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            Intent localIntent = new Intent();
            localIntent.setAction(broadcast_notloaded);
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra(extra_status, status.name());
            localIntent.putExtra(extra_filename, (String)localObject);
            broadcastManager.sendBroadcast(localIntent);
          }
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast((String)localObject, null);

        return;
      }
      else if (actionexpand.equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on the playlist stored by an earlier load; with none it fails at once with
        // ERROR_EXPANDING.
        localObject = currentPlaylist;

        if (localObject != null)
        {
          String [] resources = null;
          String str8 = ((Playlist)localObject).id;
          boolean flag = false;
          // Resource ids default to 0; getStringArray then throws, which these lines do not catch.
          int id_files = paramIntent.getIntExtra(extra_files, 0);
          int i1 = paramIntent.getIntExtra(extra_titles, 0);
          int i2 = paramIntent.getIntExtra(extra_descriptions, 0);
          int i3 = paramIntent.getIntExtra(extra_tracktypes, 0);
          String str2 = paramIntent.getStringExtra(extra_filename);
          // Saving after expanding needs both the flag and a filename that is not empty; a null
          // filename passes this test, and savePlaylist rejects it later.
          boolean save = (!"".equals(str2)) && (paramIntent.getBooleanExtra(extra_saveafter, false));
          if (save)
            flag = true;

          Playlist localPlaylist3 = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, ((Playlist)localObject).id);
            return;
          }
          else if (localObject != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              expander = new Playlist.PlaylistExpander(((Playlist)localObject).id, ((Playlist)localObject).name);
              if (expander != null)
              {
                resources = res.getStringArray(id_files);

                String[] titles = res.getStringArray(i1);

                String[] description = res.getStringArray(i2);

                String[] track = res.getStringArray(i3);

                expander.description = ((Playlist)localObject).description;
                expander.album = ((Playlist)localObject).album;
                expander.artist = ((Playlist)localObject).artist;

                expander.artwork = ((Playlist)localObject).artwork;

                localPlaylist3 = expander.expand(resources, titles, description, track).build();
              }
            }
          }

          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, str8);
          }
          else if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist3);
            if (localPlaylist3 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction(broadcast_expanded);
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist3;
              localIntent.putExtra(extra_playlistid, (localPlaylist3.id));
              broadcastManager.sendBroadcast(localIntent);
            }
            if (flag){
              savePlaylist(localPlaylist3, str2);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, str8);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
        return;
      }
      else if (actionsave.equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, paramIntent.getStringExtra(extra_filename));
      }
      else
       if (actioncancel.equals(str1))
        {
          // cancellation is handled in onStartCommand
        }
    }
  }

  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (actioncancel.equals(paramIntent.getAction())))
    {
      // Set before stopSelf so that onHandleIntent, checking on the worker thread, sees the
      // cancel; the field is volatile.
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (expander != null)
        expander.cancel();

      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
