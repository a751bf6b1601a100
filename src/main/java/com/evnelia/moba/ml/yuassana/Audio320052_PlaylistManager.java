/*
 * Runs playlist load, expand and save requests as queued intents on a background worker, and
 * reports each outcome both as a local broadcast and as a status kept in shared preferences. A
 * LOAD reads a named file through PlaylistLoader, rejects it as stale when a positive max age is
 * exceeded, and stores the result in the static currentPlaylist. An EXPAND builds a larger
 * playlist from four string-array resources plus the current playlist's metadata, and may then
 * save it. A SAVE writes currentPlaylist to a file. A CANCEL intent is caught in onStartCommand,
 * ahead of the queue, and flags the running loader and expander.
 */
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
 * IntentService handles one intent at a time on its worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the volatile fields are what both sides read and write.
 */
public class Audio320052_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * In-memory copy of the last status written by setStatus; broadcasts read their STATUS extra
   * from it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared on this instance, so every later LOAD or EXPAND
   * handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives each service instance and is shared with the static get and set
   * accessors.
   */
  private static Playlist currentPlaylist;
  
  public Audio320052_PlaylistManager()
  {
    super("Audio320052_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns the staleness check in loadPlaylist off. Without this extra,
   * onHandleIntent would use one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.LOAD", null, context, Audio320052_PlaylistManager.class);
    intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, loader failure, staleness, a missing file or an IO error. It sets a
   * status for each of these except cancel. The loader is held in a field so that onStartCommand
   * and onDestroy can cancel it mid-load.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    this.loader = new PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The clock is read before loading, so the age is measured from when the load started.
        long age = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
          // A cancel leaves the status at LOADING here, and onHandleIntent then records
          // CANCELLED_LOADING.
          if (!this.loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Becomes the playlist's age; for example, a timestamp 90000 ms before now gives age =
        // 90000.
        age -= this.loader.timestamp;
        // a positive max age rejects playlists that are too old or dated in the future
        if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fnfe)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first to get
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Lets other components read the status without a service instance. A missing key gives UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * The shared prefix of the action and broadcast names and of the preferences file name.
   */
  public static String getPrefix()
  {
    return "com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.";
  }
  
  /**
   * Lets callers supply the playlist that a later EXPAND or SAVE works on without going through a
   * LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null or empty name, or no playlist, is reported as ERROR_SAVING with an error broadcast
    // and nothing is written.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces any earlier loader, so onDestroy and CANCEL act on this save-mode loader.
    this.loader = new PlaylistLoader(playlist);
    if (this.loader != null) {
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
  
  /**
   * commit writes synchronously, so by the time the next broadcast goes out, getStatus in another
   * component already returns the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status name tells receivers which step failed; the filename and id extras are added only
    // when not null.
    intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    // These checks read the persisted status, which stays in preferences after the service
    // instance is gone.
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created on the main thread before any intent reaches onHandleIntent, which uses it for every
    // broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not flagged as cancelled while the status is SAVING, so a save in progress is
    // left to finish.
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
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before the filename check, so isLoadingOrExpanding is true for the whole request.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
      long maxAgeMilliSecs = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
      // Checked even when a playlist was loaded, so a CANCEL that arrives during the load discards
      // the result.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The STATUS extra tells STALE, NOT_FOUND and ERROR_LOADING apart; a loader failure right
      // after a cancel leaves LOADING.
      if (playlist == null)
      {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        bcastIntent.addCategory("android.intent.category.DEFAULT");
        bcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", this.status.name());
        bcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(bcastIntent);
        return;
      }
      Intent bcastIntent = new Intent();
      bcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.PLAYLIST_LOADED");
      bcastIntent.addCategory("android.intent.category.DEFAULT");
      // Stored before the broadcast so that receivers calling getCurrentPlaylist see the new
      // playlist.
      currentPlaylist = playlist;
      bcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
      bcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(bcastIntent);
      return;
    }
    if ("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND depends on an earlier LOAD or setCurrentPlaylist; without one, it ends as
      // ERROR_EXPANDING.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      boolean saveAfterExpand = false;
      // The resource ids default to 0, so callers must send valid string-array ids for all four.
      int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
      // A null filename passes this test. For example, a null name with SAVE_AFTER_EXPANDING true
      // sets the flag, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpand = true;
      }
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new PlaylistExpander(playlist.id, playlist.name);
          if (this.expander != null)
          {
            String[] fileNames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            PlaylistExpander playlistExpander = this.expander;
            // Metadata is copied from the source playlist, and its folder becomes the expander's
            // key.
            playlistExpander.key = playlist.folder;
            playlistExpander.description = playlist.description;
            playlistExpander.author = playlist.author;
            playlistExpander.category = playlist.category;
            playlistExpander.version = playlist.version;
            expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Cancellation is checked only after expand returns, so a playlist built during a cancel is
      // thrown away.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // Passes the expanded playlist, while currentPlaylist is then replaced by
      // the expanded one.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent bcastIntent = new Intent();
      bcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      bcastIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = expandedPlaylist;
      bcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      this.broadcastManager.sendBroadcast(bcastIntent);
      // The save runs after the PLAYLIST_EXPANDED broadcast, so the status then moves on to SAVING
      // and then to SAVED or ERROR_SAVING.
      if (saveAfterExpand) {
        savePlaylist(expandedPlaylist, fileName);
      }
      return;
    }
    if ("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE does not check the cancelled flag. If there is no current playlist, savePlaylist
      // reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    "com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread, so it can flag a loader or expander while the worker is busy
    // with it. The CANCEL intent is still passed to super, where it is queued and reaches
    // onHandleIntent with no effect.
    if ((intent != null) && ("com.evnelia.moba.ml.yuassana.Audio320052.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
    return super.onStartCommand(intent, flags, startId);
  }
}
