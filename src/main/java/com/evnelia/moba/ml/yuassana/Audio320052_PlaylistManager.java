package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evnelia.moba.ml.yuassana.Playlist.PlaylistExpander;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistLoader;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread,
 * recording each step's status in shared preferences and announcing results through local
 * broadcasts.
 */
public class Audio320052_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader and
   * expander while the worker thread is using them.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  /**
   * Static, so the loaded or expanded playlist outlives this service instance and later EXPAND and
   * SAVE intents can reach it.
   */
  private static Playlist currentPlaylist;
  
  public Audio320052_PlaylistManager()
  {
    super("Audio320052_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.LOAD", null, paramContext, Audio320052_PlaylistManager.class);
    localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
    // loaded.
    localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, finds a stale file or throws; the status set
   * here is what callers report.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localObject = null;
    this.loader = new PlaylistLoader();
    if (this.loader != null) {
      try
      {
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
          if (!this.loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return localObject;
        }
        // Becomes the playlist's age; for example, a timestamp 90000 ms before now gives l =
        // 90000.
        l -= this.loader.timestamp;
        // a positive max age rejects playlists that are too old or dated in the future
        if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localObject = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localObject);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localObject;
  }
  
  /**
   * Reads the status persisted by setStatus, so it works from any context, even when no service
   * instance is running; an absent key yields UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws if the stored string names no PlaylistStatus constant.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getPrefix()
  {
    return "com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching the
   * loader.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new PlaylistLoader(paramPlaylist);
    if (this.loader != null) {
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localObject = new Intent();
        localObject.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localObject.addCategory("android.intent.category.DEFAULT");
        localObject.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localObject);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
      }
    }
  }
  
  /**
   * Uses commit rather than apply so the status is written before the next step, which matters
   * because other components poll it through getStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Either argument may be null; a null one is left out of the broadcast, while the current status
   * is always included.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return localPlaylistStatus == PlaylistStatus.EXPANDING;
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
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save that is in progress is left to finish, so a partly written file is not left behind;
    // other reads and writes are marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
      this.loader.state = LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if ("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
      // The 86400000 ms (24 hour) default applies only when the intent has no max-age extra;
      // createLoadIntent always sends 0.
      long l = paramIntent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 == null) || ("".equals(str2)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str2, l);
      // Checked after loading because a CANCEL can arrive on the main thread while loadPlaylist
      // runs.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      // Status still holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, so receivers can
      // tell the reason.
      if (localPlaylist == null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", str2);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      Intent localIntent = new Intent();
      localIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // Set before the broadcast is sent so receivers see the new playlist through
      // getCurrentPlaylist.
      currentPlaylist = localPlaylist;
      localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", str2);
      localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str3 = localPlaylist1.id;
      boolean bool = false;
      // Resource ids default to 0 when missing; getStringArray then throws
      // Resources.NotFoundException.
      int i = paramIntent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str4 = paramIntent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
      // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        bool = true;
      }
      Playlist localPlaylist2 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            PlaylistExpander localExpander = this.expander;
            localExpander.key = localPlaylist1.folder;
            localExpander.description = localPlaylist1.description;
            localExpander.author = localPlaylist1.author;
            localExpander.category = localPlaylist1.category;
            localExpander.version = localPlaylist1.version;
            localPlaylist2 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if (localPlaylist2 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // Passes the expanded playlist, while currentPlaylist is then replaced by
      // the expanded one.
      AudioService.onPlaylistExpanded(localPlaylist2);
      Intent localIntent = new Intent();
      localIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = localPlaylist2;
      localIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
      this.broadcastManager.sendBroadcast(localIntent);
      // Saving runs only after the EXPANDED broadcast, so listeners hear about expansion even if
      // the save fails.
      if (bool) {
        savePlaylist(localPlaylist2, str4);
      }
      return;
    }
    if ("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    "com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.CANCEL".equals(str1);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread because onHandleIntent queues intents and would
    // only see it after the running job ends.
    if ((paramIntent != null) && ("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // Still passed to the superclass, so the CANCEL intent also reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
