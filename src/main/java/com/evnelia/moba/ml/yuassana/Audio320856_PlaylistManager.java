/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports results as local broadcasts whose actions start with
 * the action prefix. Each status change is written to private SharedPreferences so static helpers
 * such as readStatus and isLoadingOrExpanding can query it from other components. The latest
 * loaded or expanded Playlist sits in a static field that SAVE and EXPAND read, so one of LOAD,
 * EXPAND or setSharedPlaylist must fill it first. A CANCEL intent takes effect in onStartCommand
 * on the main thread, flagging the volatile loader and expander that the worker checks.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320856_PlaylistManager extends IntentService {

   /**
    * Used both as the SharedPreferences file name for the stored status and as the base of every
    * action and broadcast name.
    */
   private static final String BASE_NAME = "com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager";

   // Extras use a prefix of their own, unlike actions and broadcasts.
   private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";

   /**
    * Every action handled in onHandleIntent and every broadcast sent is this prefix followed by a
    * suffix such as action.LOAD or broadcast.ERROR.
    */
   public static String getActionPrefix() {
      return BASE_NAME + ".";
   }

   /**
    * Static, so it outlives a single service instance; onHandleIntent replaces it after each
    * successful load or expansion.
    */
   private static Playlist sharedPlaylist = null;

   private LocalBroadcastManager broadcastManager;

   /**
    * Mirrors the value last passed to setStatus; broadcastError and the not-loaded broadcast send
    * its name, so setStatus must be called before them.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
    */
   private volatile boolean cancelled = false;

   /**
    * Replaced on each load or save so onStartCommand and onDestroy can cancel whichever operation
    * is current.
    */
   private volatile Playlist.PlaylistLoader loader;

   private volatile Playlist.PlaylistExpander expander;

   public Audio320856_PlaylistManager() {
      super(Audio320856_PlaylistManager.class.getSimpleName());
   }

   /**
    * The max age is set to 0, which switches off the staleness check in loadPlaylist, so a
    * playlist built this way loads whatever its age.
    */
   static Intent createLoadIntent(Context ctxt, String filename) {
      Intent i = new Intent(getActionPrefix() + "action.LOAD", null, ctxt, Audio320856_PlaylistManager.class);
      i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
      i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
      return i;
   }

   /**
    * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled; the
    * reason is left in status, not returned.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;

      if (loader != null) {
         try {
            // Taken before load so the age reflects the saved timestamp against the moment loading
            // began.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
               long playlistAge = now - loader.timestamp;
               // Example: with the one-day default of 86,400,000 ms, a timestamp two days old
               // gives an age of 172,800,000 and is STALE; a timestamp in the future gives a
               // negative age and is STALE too.
               if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is notified before onHandleIntent stores the playlist in
               // sharedPlaylist and broadcasts PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fnfEx) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
    * PlaylistStatus constant makes valueOf throw.
    */
   static PlaylistStatus readStatus(
         ContextWrapper ctxtWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs = ctxtWrapper
            .getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);

      if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
         String name = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(name);
      }

      return status;
   }

   /**
    * Lets other classes seed the playlist that SAVE and EXPAND operate on without going through a
    * LOAD.
    */
   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   /**
    * On success sends PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename,
    * or an IOException all end in ERROR_SAVING and an ERROR broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {

      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // The return after this broadcast keeps the success path from falling through to the
            // error status below.
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
         }
         catch (IOException ioEx) {
            ioEx.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Writes synchronously with commit, so a status read by another component right after this call
    * already sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences sharedPrefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);

      if (sharedPrefs != null) {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Either id may be null and is then left out; the current status name is always included.
    */
   private void broadcastError(String filename, String playlistID) {

      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
      }
      if (playlistID != null) {
         intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   static boolean isExpanding(ContextWrapper ctxtWrapper) {
      return (readStatus(ctxtWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctxtWrapper) {
      PlaylistStatus status = readStatus(ctxtWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper) {
      PlaylistStatus status = readStatus(ctxtWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader in the middle of a save is not cancelled while status is SAVING, so destroying
      // the service does not cut short a save.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if (action == null) {
            // No-op
         }
         else if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

            // Any playlist which has been saved less than a day ago
            // does not need to be reloaded.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX
                  + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

            // An empty or absent filename skips loading entirely and reports ERROR_LOADING with an
            // ERROR broadcast.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               playlist = loadPlaylist(filename, maxAgeMilliSecs);

               // Cancellation is checked first, so a request cancelled during loading reports
               // CANCELLED_LOADING even if a playlist came back.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  sharedPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                  broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
                        playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               else {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells listeners why nothing loaded, for example STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                  broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
         }
         else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever playlist is currently shared; with none, it reports
            // ERROR_EXPANDING with no ids.
            Playlist incompletePlaylist = sharedPlaylist;
            Playlist playlist = null;

            if (incompletePlaylist != null) {
               String plid = incompletePlaylist.id;
               // Each missing resource id falls back to 0.
               int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
               int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
               int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX
                     + "DESCRIPTIONS_RES_ID", 0);
               int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX
                     + "TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
               // Saving after expansion needs both a non-empty filename and the
               // SAVE_AFTER_EXPANDING flag set to true.
               boolean saveAfterExpanding = !"".equals(filename)
                     && intent.getBooleanExtra(EXTRA_PREFIX
                           + "SAVE_AFTER_EXPANDING", false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, incompletePlaylist.id);
                  return;
               }
               else if (incompletePlaylist != null) {
                  Resources res = getResources();
                  if (res != null) {
                     expander = new Playlist.PlaylistExpander(
                           incompletePlaylist.id, incompletePlaylist.name);
                     if (expander != null) {
                        String[] fileList = res.getStringArray(filesResID);
                        String[] titleList = res.getStringArray(titlesResID);
                        String[] descriptionList = res.getStringArray(descriptionsResID);
                        String[] trackTypeList = res.getStringArray(trackTypesResID);

                        // The expander copies the incomplete playlist's metadata, with its folder
                        // becoming the expander key.
                        expander.key = incompletePlaylist.folder;
                        expander.description = incompletePlaylist.description;
                        expander.author = incompletePlaylist.author;
                        expander.category = incompletePlaylist.category;
                        expander.version = incompletePlaylist.version;
                        // The four arrays are passed to expand together, matched up as files,
                        // titles, descriptions and track types.
                        playlist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
                     }
                  }
               }

               // A cancel that arrives during expand is reported as CANCELLED_EXPANDING even when
               // a playlist was built.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, plid);
               }
               else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  // The expanded playlist is passed here, not the incomplete one.
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the incomplete one, so a later SAVE writes
                     // the expanded version.
                     sharedPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
                           playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save runs on the same worker thread straight after the expansion, and its
                  // own SAVED or ERROR_SAVING status then replaces EXPANDED.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, plid);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves the shared playlist; when none has been set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(sharedPlaylist,
                  intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
         }
         else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // No-op
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startID) {
      if (intent != null) {
         if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // The CANCEL intent is still passed on to the queue below, where onHandleIntent does
            // nothing with it.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startID);
   }
}
