/*
 * Drives an audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and controls a bound audio service by sending it intents with play, pause, stop, skip and rewind
 * actions. State comes back as local broadcasts, which AudioServiceReceiver turns into seek bar,
 * time, title and button updates, while PlaylistManagerReceiver swaps in lists that the playlist
 * manager service has loaded or expanded. The playlist field and the service's list are compared
 * with isSameAs throughout, and most controls address the service only while both refer to the
 * same list. Shuffle and repeat choices are saved in shared preferences and read back for each
 * decision. Binding and receiver registration happen in onStart and are undone in onStop, and the
 * ringtone actions pass through settings and storage permission steps before a service sets the
 * sound.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio318250 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean isFirstRun = true;
   /**
    * Held in a static field, so every instance of the screen shares one helper; isParentReachable
    * is its only user here.
    */
   private static AndromoActivity.ActivityHelper actionHelper = new AndromoActivity.ActivityHelper();
   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and dropped in onStop, so a sync started while the screen is visible does not
    * outlive it.
    */
   private Audio318250.CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * trackInfoScrollY and the trackInfo strings hold what the track-info dialog (id 2) shows;
    * onSaveInstanceState writes them to the bundle and onCreate reads them back, so an open dialog
    * reappears with the same text and scroll position after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched while the progress dialog (id 3) is up. showTrackInfo
    * and the cancel path clear it; until then onSaveInstanceState stores it, and onCreate treats a
    * restored item as a pending fetch.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The fetch behind dialog 3. It is cancelled with interruption when that dialog is cancelled
    * and when the activity is destroyed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Compared with a live item's uri in isTrackChanged: when they are equal, onPrepareDialog skips
    * the network fetch and shows the dialog with empty metadata. Saved and restored under its own
    * bundle key; volatile, so a write on one thread is seen by reads on others.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays describe a list that must be expanded; such a list is loaded,
    * expanded and saved as a JSON file through the playlist manager service rather than built in
    * place.
    */
   private boolean playlistExpandable;
   /**
    * Asks for the first track to start once both the playlist and the service are present;
    * onServiceConnected and refreshAdapter consume it and reset it to false.
    */
   private boolean pendingAutoRefresh;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * refreshMenuItem is non-null only after onCreateOptionsMenu has kept the refresh entry.
    * progressActionPending remembers a request to show refresh progress made before that, and
    * refreshActionNeeded decides whether the entry is kept at all.
    */
   private MenuItem refreshMenuItem;
   private boolean progressActionPending;
   private boolean refreshActionNeeded;
   boolean showingTrackInfo;
   /**
    * The list shown here. It can be the same instance as the service's list: onServiceConnected
    * adopts the service's copy when isSameAs reports the same list, so index and order changes are
    * then seen by both sides.
    */
   private Playlist playlist;
   private CacheSession serviceConnectionRef;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means unset; onCreate fills it once from AppInfo.getAccentColor, and the share paths pass
    * it to AppInfo.getAppName.
    */
   int appInfoId = -1;
   /**
    * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the playlist index it
    * targets, kept while permission prompts or the system settings screen are open. -1 in both
    * means nothing is pending; every prompt outcome resets them.
    */
   private int pendingPermissionRequest = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * primaryColor keeps this start value when applyThemeColors is given -1 and finds no toolbar
    * theme; secondaryColor is reset from primaryColor on every applyThemeColors call.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound follows the connection callbacks; serviceBindRequested is set as soon as
    * bindService is called, so onStart does not bind a second time while the first bind is still
    * connecting. onStop unbinds when either is set and clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * Gate the context menu entries and their handlers; all start true and nothing here changes
    * them. shareActionEnabled decides whether the options menu keeps its share item.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Blink phase read and flipped by blinkTimer; true means the next tick shows the time, false
    * means it hides it.
    */
   private boolean timeOverlayVisible = false;
   /**
    * Created with the activity, so posted work runs on the thread that built it; used to move
    * dialog updates from fetch callbacks onto that thread.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start.
    * onServiceConnected or refreshAdapter, whichever runs with both playlist and service present,
    * consumes it and resets it to -1.
    */
   private int pendingAutoPlayTrack = -1;
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder must be a ServiceBinder; any other type makes the cast throw
         // ClassCastException.
         Audio318250.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         Audio318250.this.serviceBound = true;
         // Needed because the refresh in onStart ran before a service reference was set and so may
         // have shown the no-track state.
         Audio318250.this.refreshPlaybackUi();
         Audio318250.isTraceEnabled();
         // A paused session of this list makes the elapsed time blink, matching what the Paused
         // state broadcast does.
         if(Audio318250.this.audioService != null && Audio318250.this.isServicePlayingThisPlaylist() && Audio318250.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Audio318250.this.startBlink();
         }

         // Reconciles the two lists: a non-empty service list that isSameAs the activity's
         // replaces the activity's instance, so both share one object; an empty or missing service
         // list receives the activity's list; a different non-empty list is left as it is.
         if(Audio318250.this.playlist != null && Audio318250.this.audioService != null) {
            Playlist servicePlaylist = Audio318250.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio318250.this.playlist.isSameAs(servicePlaylist)) {
                  Audio318250.this.playlist = servicePlaylist;
                  Audio318250.this.audioService.startIndex = 0;
                  // isVerbose always returns false, so the service's auto-play is switched off in
                  // both branches.
                  Audio318250.this.audioService.setAutoPlay(Audio318250.isVerbose());
                  Audio318250.isVerbose();
                  PlaylistAdapter adapter = (PlaylistAdapter) Audio318250.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio318250.this.audioService.setPlaylist(Audio318250.this.playlist);
               Audio318250.this.audioService.startIndex = 0;
               Audio318250.this.audioService.setAutoPlay(Audio318250.isVerbose());
            }

            Audio318250.isVerbose();
            // A track from the launch intent wins over pendingAutoRefresh; either way the flags
            // are cleared so the start happens only once. playTrack hands the activity's list to
            // the service, even when a different list was left in place above.
            if(Audio318250.this.pendingAutoPlayTrack >= 0) {
               Audio318250.this.playTrack(Audio318250.this.pendingAutoPlayTrack);
               Audio318250.this.pendingAutoPlayTrack = -1;
               Audio318250.this.pendingAutoRefresh = false;
            } else if(Audio318250.this.pendingAutoRefresh) {
               Audio318250.this.playTrack(0);
               Audio318250.this.pendingAutoRefresh = false;
            }
         }

         // Read from the preferences rather than from either list, so the buttons follow the last
         // choice the user saved.
         Audio318250.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag changes; audioService still points at the old service until onDestroy, so
         // code that checks it for null keeps using that object.
         Audio318250.this.serviceBound = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio318250.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         Audio318250.this.cacheServiceBound = true;
         Audio318250.this.audioCacheService.switchFile("audio_cache.dat");
         Audio318250.this.audioCacheService.loadCache("Audio318250_cache.dat");
         Audio318250.isVerbose();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio318250.this.cacheServiceBound = false;
         Audio318250.this.serviceConnectionRef = null;
         Audio318250.isVerbose();
      }
   };
   /**
    * Each tick switches currentTimeView between VISIBLE and INVISIBLE and flips the flag,
    * which makes the time blink while paused.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio318250.this.currentTimeView != null) {
            TextView view;
            int visibility;
            if(Audio318250.this.timeOverlayVisible) {
               view = Audio318250.this.currentTimeView;
               visibility = 0;
            } else {
               view = Audio318250.this.currentTimeView;
               visibility = 4;
            }

            view.setVisibility(visibility);
            Audio318250.this.timeOverlayVisible = !Audio318250.this.timeOverlayVisible;
         }
      }
   });
   /**
    * Refresh loop for the seek bar: each run shows the current position and posts itself again
    * 1000 ms later only while the service says it is playing, so the loop ends by itself after a
    * pause or stop. A position of -1 means none, and the time then reads 0:00.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(Audio318250.this.audioService != null) {
            if(Audio318250.this.seekBar != null) {
               int position = Audio318250.this.audioService.getPosition();
               if(position != -1) {
                  Audio318250.this.seekBar.setProgress(position);
                  Audio318250.this.setCurrentTime(Audio318250.formatTime(position));
               } else {
                  Audio318250.this.seekBar.setProgress(position);
                  Audio318250.this.setCurrentTime("0:00");
               }

               if(Audio318250.this.audioService.isPlaying()) {
                  Audio318250.this.seekBar.postDelayed(Audio318250.this.progressRunnable, 1000L);
               }
               return;
            }

            Audio318250.isTraceEnabled();
         }
      }
   };

   /**
    * Builds share text from the item's metadata. Example: title Song, artist Band, empty album,
    * year 1999 gives Song (Band, 1999); with no artist but album Live it gives Song (Live); with
    * only a year it gives Song (1999). A remote item gets a space and its uri appended, an
    * untitled item shows only its uri, and a null item gives empty text. The text is then passed
    * into the listening_to string.
    */
   private String describeTrack(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Second step of the ringtone flow. The type and index are stored first, because the permission
    * answer arrives later in onRequestPermissionsResult or a dialog callback. With write-storage
    * permission already granted the ringtone is set at once and the pending values cleared;
    * otherwise the system request is made, after a rationale dialog when Android asks for one.
    */
   private void requestRingtonePermission(int requestType, int itemIndex) {
      this.pendingPermissionRequest = requestType;
      this.pendingTrackIndex = itemIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Any answer other than the positive one clears the pending request, so a stale
                  // index cannot be acted on later.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio318250.this.pendingPermissionRequest = -1;
                     Audio318250.this.pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The stored type doubles as the request code, so onRequestPermissionsResult
                     // can tell ringtone, notification and alarm apart by codes 1, 2 and 3.
                     ActivityCompat.requestPermissions(Audio318250.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio318250.this.pendingPermissionRequest);
                     return;
                  default:
                     Audio318250.this.pendingPermissionRequest = -1;
                     Audio318250.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio318250.this.pendingPermissionRequest = -1;
                  Audio318250.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // The request code equals requestType here too; the pending values stay set until
         // onRequestPermissionsResult reads and clears them.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
         return;
      }

      // Maps request types 1, 2 and 3 to the RingtoneManager types; any other value sets nothing
      // but still clears the pending request below.
      switch(requestType) {
      case 1:
         this.setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
    * unchanged; onCreate and onRestart send 86400000, one day in milliseconds, or 0 when a
    * track-info dialog is being restored. The answer comes back as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.action.LOAD", null, this, Audio318250_PlaylistManager.class);
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318250_playlist.json");
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the dialog fields from fetched metadata. When result is neither null nor the object
    * TrackMetadata.empty() returns (compared by reference), the stream title is put two line
    * breaks below the item title, and a five-line block lists online status, current and unique
    * listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so those
    * dialog sections stay hidden on this path.
    */
   private void fillTrackInfo(AudioItem item, TrackMetadata result) {
      String shoutcastText;
      if(result != null && result != TrackMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         this.trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + separator + separator + result.getStreamTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Final step of a fetch. It clears the task and pending item at once, so a later save no longer
    * stores a fetch in progress, then posts the dialog swap to the handler so the view work runs
    * on the handler's thread. The progress dialog is removed before the info dialog is shown, and
    * the scroll position starts at the top.
    */
   private void showTrackInfo(AudioItem item, TrackMetadata result) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio318250.this.removeDialog(3);
               Audio318250.this.fillTrackInfo(item, result);
               Audio318250.this.trackInfoScrollY = 0;
               Audio318250.this.showingTrackInfo = true;
               Audio318250.this.showDialog(2);
               Audio318250.this.isTrackChanged(item.uri);
            }
         });
      }
   }

   /**
    * Tints the shuffle button: SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps
    * whatever icon is set and uses primaryColor; any other mode gets the icon in secondaryColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.secondaryColor;
            break;
         case SHUFFLE:
            color = this.primaryColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to both lists, saves it and shows the optional message. The service's
    * list is shuffled separately only when hasSameOrder reports a difference from the activity's
    * list, or when there is no activity list; when both fields hold the same instance, the shuffle
    * above has already reordered the list the service holds.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getModePreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            // The stored name is read back with ShuffleMode.valueOf, so a saved text that names no
            // constant makes that read throw.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Sets the repeat icon and tint: OFF uses the plain icon in secondaryColor, ONE_TRACK the
    * repeat-one icon in primaryColor, ALL_TRACKS the plain icon in primaryColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.secondaryColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.primaryColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = this.primaryColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Pushes the mode to the service and to the activity's list separately, so it applies even when
    * the two lists differ; then it saves the mode name under REPEAT_MODE for getSavedRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getModePreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument;
    * cancelling the dialog goes to the separate cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause is shown only while playing and only for this playlist's session; play is shown in
    * every other case.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isServicePlayingThisPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   private static boolean isLogEnabled() {
      return true;
   }

   /**
    * False when the cache service is not bound or the name is null or empty; otherwise it asks the
    * cache service for the item's path and checks that a file exists there. CacheSyncTask calls it
    * from its background thread.
    */
   private boolean isCachedFilePresent(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
   }

   /**
    * False for a null uri. Only live items reach this in onPrepareDialog, where false means the
    * metadata download is skipped.
    */
   private boolean isTrackChanged(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   private static String formatTime(int millis) {
      return TimeFormatter.format(millis);
   }

   /**
    * First step of the ringtone flow when system settings cannot yet be written. It stores the
    * request like requestRingtonePermission, asks the user, and on OK opens the system screen for
    * this package with request code 50; onActivityResult carries on from there. Cancel, back or
    * any other answer clears the pending values.
    */
   private void requestWriteSettingsPermission(int requestType, int itemIndex) {
      this.pendingPermissionRequest = requestType;
      this.pendingTrackIndex = itemIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio318250.this.pendingPermissionRequest = -1;
               Audio318250.this.pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
               Audio318250.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio318250.this.pendingPermissionRequest = -1;
               Audio318250.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio318250.this.pendingPermissionRequest = -1;
            Audio318250.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Static entry to the private instance method for code that holds a reference to the activity.
    */
   static void showTrackInfo(Audio318250 audio, AudioItem item, TrackMetadata result) {
      audio.showTrackInfo(item, result);
   }

   // Hands the loaded playlist to the service, keeping the current track if the service already plays it.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.checkState();
            // The current track is carried over only when the service's list does not match the
            // activity's list yet isSameAs the new one. Example: the service is on index 3 and the
            // new list has an extra track before it; getItem(3) is no longer the same item, so
            // indexOf or indexOfUri finds it at 4 and the new list's current index becomes 4. An
            // index not valid in the new list leaves that list's index unchanged.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // When the service's own index does not point at its current item in the new list,
               // the item is looked up in the new list, first by identity and then by uri. -1 is
               // used when there is no current item.
               if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if(item != null) {
                     index = newPlaylist.indexOf(item);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copied whenever the service already has a list, so rows and buttons show the right
            // state after the swap.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
         }

         // The service ends up holding newPlaylist whether or not the index was carried over.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Reuses one Toast, so a new message replaces the one on screen rather than queuing behind it.
    * Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   private static boolean isTraceEnabled() {
      return false;
   }

   /**
    * Tints the player controls. -1 means no colour was given: primaryColor is then read from the
    * toolbar theme's text colour, if that theme attribute resolves. secondaryColor starts equal to
    * primaryColor and is replaced by the theme's secondary colour for that primary when a toolbar
    * theme exists. onCreate calls this with -1; onToolbarSwatchReady calls it with the swatch's
    * foreground colour.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      this.secondaryColor = this.primaryColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.primaryColor);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.primaryColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.primaryColor);
      }
   }

   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
    * valid, that the item is not a live stream, and that a ringtone is only set on a device with a
    * phone radio. Each failure ends in a long toast. Otherwise SetRingtoneService gets the item,
    * the playlist folder and the type; its answer comes back as a broadcast for
    * SetRingtoneReceiver.
    */
   private void setRingtoneForItem(int itemIndex, int ringtoneType) {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(itemIndex)) {
               item = this.playlist.getItem(itemIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private void setTotalTime(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   private static boolean isNowPlayingLogEnabled() {
      return true;
   }

   /**
    * Starts a track through the service. The activity's current index moves even when nothing else
    * happens. Playback needs both an adapter row at the index and a service reference; the service
    * then receives the activity's list, auto-play off, and a play intent with the index.
    * trackTitleView is cleared so the next setTrackTitle looks the view up again.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.trackTitleView = null;
         // When not yet bound, binding is requested and the UI refresh is left to
         // onServiceConnected; otherwise the controls are refreshed now.
         if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.refreshPlaybackUi();
      }
   }

   private void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   private static boolean isVerbose() {
      return false;
   }

   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Names the ringtone type for messages. Any type other than ringtone, notification or alarm
    * throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      if(ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch(ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      } else {
         resId = R.string.alarm_sound;
      }

      return this.getString(resId);
   }

   /**
    * statusText is kept even when the view is missing: it is saved in the bundle and compared with
    * the no_track string by refreshPlaybackUi and the state broadcasts.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays. The expander
    * carries the saved shuffle and repeat modes and is handed over through the static
    * setCurrentPlaylist before the service starts, while the intent carries the array resource
    * ids, the JSON file name and the flag to save after expanding. Refresh progress stays visible
    * until a PLAYLIST_EXPANDED or expanding-error broadcast hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio318250_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio318250/playlist_771580_688754_318250";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = this.getSavedShuffleMode();
      expander.repeatMode = this.getSavedRepeatMode();
      expander.id = this.getClass().getName();
      Audio318250_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318250_track_files);
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318250_track_titles);
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318250_track_descriptions);
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318250_track_types);
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318250_playlist.json");
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Shows the current playlist: the adapter is created once and updated afterwards, and the list
    * scrolls to the row savePlaybackState stored under listIndex (0 when none). It may then start
    * a pending track, but only when the service is stopped, or paused on a different list, so a
    * playing session is left alone. Example: pendingAutoPlayTrack 2 while the service plays
    * another list starts nothing, yet the request is dropped.
    */
   private void refreshAdapter() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio318250));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.playlist != null && this.audioService != null) {
         if(this.pendingAutoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.pendingAutoPlayTrack);
            }

            this.pendingAutoPlayTrack = -1;
         } else {
            if(!this.pendingAutoRefresh) {
               return;
            }

            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.pendingAutoRefresh = false;
      }
   }

   /**
    * Shuffle and repeat choices live in this named file, separate from the activity-private
    * preferences that savePlaybackState and refreshAdapter use.
    */
   private SharedPreferences getModePreferences() {
      return this.getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the saved repeat mode, defaulting to OFF when nothing is stored. valueOf throws
    * IllegalArgumentException if the stored text is not a RepeatMode name. The fallbacks to the
    * playlist or service apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences preferences = this.getModePreferences();
      Playlist.RepeatMode mode;
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same scheme as getSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences preferences = this.getModePreferences();
      Playlist.ShuffleMode mode;
      if(preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Stores the first fully visible row (0 when none is fully visible) for refreshAdapter to
    * scroll back to, plus the playlist's playback state name and current index. Does nothing
    * before the layout manager exists.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
    * or stopped. Most controls use it to decide whether to address the service.
    */
   private boolean isServicePlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before Android 6.0 there is no runtime check for writing system settings, so this is true
    * there.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A missing telephony service counts as a phone. Only PHONE_TYPE_NONE counts as
    * a device that cannot make calls.
    */
   private boolean isCellularPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Shows the refresh progress in the menu item's action view when the menu is built; otherwise
    * records the request so onCreateOptionsMenu can replay it.
    */
   private void showRefreshAction() {
      boolean pending;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }

      this.progressActionPending = pending;
   }

   /**
    * Resets the bar to 0 and the time to 0:00, looking the bar up first if it is not cached.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Collapses the refresh progress and drops any deferred request.
    */
   private void hideRefreshAction() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressActionPending = false;
   }

   /**
    * Brings the controls in line with the service. The seek bar is looked up anew each call, and
    * nothing happens if the layout has none. With this list in the service and a track loaded, the
    * bar's range is the duration, position and total are shown, the title is filled when empty or
    * showing no_track, and the refresh loop starts when playing. Otherwise the bar is disabled and
    * the controls return to the no-track state.
    */
   private void refreshPlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isServicePlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               String currentTime;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  currentTime = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  currentTime = "0:00";
               }

               this.setCurrentTime(currentTime);
               int duration = this.audioService.getDuration();
               this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A user drag seeks only when the service holds this list, but the time label follows
            // the thumb either way; changes made by code are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio318250.this.audioService != null) {
                     if(Audio318250.this.isServicePlayingThisPlaylist()) {
                        Audio318250.this.audioService.seekTo(progress);
                     }

                     Audio318250.this.setCurrentTime(Audio318250.formatTime(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            // audioService is non-null here, since this branch requires
            // isServicePlayingThisPlaylist to hold.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTime("0:00");
         this.setTotalTime("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         // Stops the blink and makes the time visible again before the rows are redrawn.
         this.hideTimeOverlay();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Hands the current list to the manager through the static setCurrentPlaylist so it is in place
    * before the save service starts; a PLAYLIST_SAVED broadcast follows.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.action.SAVE", null, this, Audio318250_PlaylistManager.class);
      intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318250_playlist.json");
      Audio318250_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlink() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   /**
    * Stops the blink and shows the time. Does nothing until currentTimeView has been looked up,
    * since both must be present.
    */
   private void hideTimeOverlay() {
      if(this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getSavedShuffleMode());
      this.updateRepeatIndicator(this.getSavedRepeatMode());
   }

   /**
    * Negative row indexes are ignored.
    */
   @Override
   public final void onItemClick(int index) {
      if(index < 0) {
         return;
      }

      this.playTrack(index);
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * The group id of each entry names the action and the item id carries the playlist index, which
    * onContextItemSelected reads back. Group 6 (track info) is added only when the row has an
    * item, and the ringtone entry only on devices with a phone radio.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.isCellularPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio318250_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return actionHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 comes from requestWriteSettingsPermission. If the user granted the
      // settings permission, the stored request continues with the storage permission step; if
      // not, it is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the player bar. Play, pause and stop need a service reference and do nothing without
    * one. Play hands the activity's list to the service and starts at its current index, or 0
    * without a list.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               return;
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else {
            // Previous and next go to the service only when it holds this list; otherwise they
            // move the activity list's current index and redraw the rows, so the selection changes
            // without playing anything.
            if(id == R.id.prev) {
               if(this.isServicePlayingThisPlaylist()) {
                  this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if(this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if(id == R.id.next) {
               if(this.isServicePlayingThisPlaylist()) {
                  this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if(this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on either list.
            if(id == R.id.indicator_shuffle) {
               if(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                  return;
               }

               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               return;
            }

            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with a toast.
            if(id == R.id.indicator_repeat) {
               Playlist.RepeatMode mode = this.getSavedRepeatMode();
               switch(mode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  return;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   /**
    * Dispatches context menu choices by group id, with the item id as the playlist index. An item
    * id of -1 goes to the superclass. Group 6 opens track info; groups 1 to 4 handle ringtone,
    * notification, alarm and share; groups 11 to 19 cover download, cache and transport actions;
    * unknown groups go to the superclass. Handled cases that fall out of a switch still return
    * true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            Intent intent = null;
            boolean changed = false;
            menuGroups:
            switch(groupId) {
            case 1:
               if(this.ringtoneMenuEnabled) {
                  // Where system settings cannot be written yet, the write-settings screen comes
                  // first and onActivityResult continues to the storage permission; otherwise the
                  // storage permission step starts directly.
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(1, itemId);
                     return true;
                  }

                  this.requestWriteSettingsPermission(1, itemId);
                  return true;
               }
               break;
            case 2:
               if(this.notificationMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(2, itemId);
                     return true;
                  }

                  this.requestWriteSettingsPermission(2, itemId);
                  return true;
               }
               break;
            case 3:
               if(this.alarmMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(3, itemId);
                     return true;
                  }

                  this.requestWriteSettingsPermission(3, itemId);
                  return true;
               }
               break;
            case 4:
               if(this.shareMenuEnabled) {
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        // The share text comes from describeTrack; an empty result falls back to
                        // the listening_to text with the app name.
                        String description = this.describeTrack(selected);
                        String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId)) : description;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(intent != null) {
                     this.startActivity(intent);
                     return true;
                  }
               }
               break;
            default:
               switch(groupId) {
               case 11:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        // Download then play. Two PendingIntents get separate codes from
                        // IdGenerator.next(), since PendingIntents with equal codes and equal
                        // intents are matched as one. One wraps the play intent with track index,
                        // playlist id, manager prefix and title; the other wraps the manager's
                        // load intent and rides inside the play intent. With a bound cache service
                        // the download is requested directly; otherwise a DOWNLOAD intent carries
                        // the uri and the play PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                           playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio318250_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio318250_PlaylistManager.createLoadIntent(this, "Audio318250_playlist.json");
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends with an error toast.
                        if(service != null) {
                           if(this.audioCacheService != null) {
                              this.audioCacheService.download(selected.uri, false, true, service);
                              break;
                           }

                           Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selected.uri);
                           downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", service);
                           this.startService(downloadIntent);
                           break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
                  break menuGroups;
               case 12:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     // Download only: live streams and items that are not downloadable are
                     // skipped. The bound cache service is used when present, otherwise a DOWNLOAD
                     // intent with auto-play off.
                     if(selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.downloadFile(selected.uri);
                           return true;
                        }

                        Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                     }
                  }
                  break menuGroups;
               case 13:
                  // Cancelling needs the bound cache service; without it nothing is sent.
                  if(this.playlist != null && this.audioCacheService != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                        return true;
                     }
                  }
                  break menuGroups;
               case 14:
               case 15:
                  // Groups 14 and 15 both start the selected track.
                  this.playTrack(itemId);
                  break;
               case 16:
                  // Pause (16) and stop (17) act only when the service holds this list and the row
                  // is its current track, so another row's menu cannot pause playback.
                  if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break menuGroups;
               case 17:
                  if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break menuGroups;
               case 18:
                  // Restart: on the current track of this list the service seeks to 0; in that
                  // case and whenever the cache service is bound, the item's stored progress is
                  // reset to 0 and the rows are redrawn.
                  if(this.audioService != null && this.playlist != null) {
                     if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                           this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                     } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                     }

                     if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break menuGroups;
               case 19:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        // Deletes the cached copy through the bound cache service, or through a
                        // DELETE intent carrying the uri when it is not bound.
                        if(this.audioCacheService != null) {
                           this.audioCacheService.deleteItem(selected.uri);
                           return true;
                        }

                        Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                        return true;
                     }
                  }
                  break menuGroups;
               default:
                  return super.onContextItemSelected(item);
               }

               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               return true;
            }
         } else if(this.playlist != null) {
            // Track info is a two-step flow: the item is stored and dialog 3 is shown;
            // onPrepareDialog then starts the fetch, and showTrackInfo later swaps in dialog 2.
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               selected.source.isLive();
               this.pendingTrackInfoItem = selected;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Sets up the screen in order: player controls inflated into the stub and wired to onClick, the
    * list view, restored dialog and menu state, the launch-intent auto-play track on a fresh
    * start, then the playlist. Theme colours are applied last.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio318250_activity_title);
      // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appInfoId == -1) {
         this.appInfoId = AppInfo.getAccentColor(this);
      }

      boolean trackInfoPending;
      // A restored bundle brings back the dialog state, the title text and the menu flags. A
      // restored pending item counts as a track-info request even when no dialog was showing.
      if(bundle != null) {
         trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastBadHtml = bundle.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            trackInfoPending = true;
         }

         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressActionPending = bundle.getBoolean("StartProgressWhenActionReady");
         this.refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = this.getIntent();
      // Only a fresh start reads AutoPlayTrack, so recreation does not start the track again.
      if(intent != null && bundle == null) {
         this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.pendingAutoRefresh = false;
      // When the manager service is not already loading or expanding, the playlist is started
      // here: an expandable list is loaded with a one-day maximum age, or 0 while a track-info
      // dialog is being restored; any other list is built straight from the resource arrays and
      // shown at once. When the manager is busy, its result arrives by broadcast once onStart
      // registers the receiver, and only the flags and progress are set here.
      if(!Audio318250_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio318250_track_types, R.array.Audio318250_track_files);
         if(this.playlistExpandable) {
            this.refreshActionNeeded = true;
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio318250/playlist_771580_688754_318250";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio318250_track_files, R.array.Audio318250_track_titles, R.array.Audio318250_track_descriptions, R.array.Audio318250_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = this.getSavedShuffleMode();
            resourceExpander.repeatMode = this.getSavedRepeatMode();
            resourceExpander.id = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshAdapter();
         }
      } else {
         if(bundle == null) {
            this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio318250_track_types, R.array.Audio318250_track_files);
         }

         if(Audio318250_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // The volume keys change music volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 is the track-info dialog; its view is kept in trackInfoView for onPrepareDialog to
    * fill, and OK or cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
    * whose cancel stops the fetch and removes the dialog, so the next showDialog(3) builds it
    * afresh.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio318250.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio318250.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio318250.this.trackInfoTask != null) {
                  Audio318250.this.trackInfoTask.cancel(true);
                  Audio318250.this.trackInfoTask = null;
                  Audio318250.this.pendingTrackInfoItem = null;
                  Audio318250.this.removeDialog(3);
               }
            }
         });
         return dialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Share is kept as an always-visible action when enabled and removed otherwise. The refresh
    * item is kept only when refreshActionNeeded; a progress request made before the menu existed
    * is replayed once the item is known.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.refreshActionNeeded) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressActionPending) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Stops a running fetch so its callback does not show dialogs on a finished activity, and drops
    * the service reference.
    */
   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Refresh saves the scroll position first, then rebuilds the list. The repeat entries need a
    * playlist and otherwise fall to the superclass. Shuffle entries apply the mode but leave
    * handled false, so the superclass also sees them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.share:
         String text = "";
         // Share text prefers the service's now-playing text, skipping the no_track text, with a
         // remote item's uri appended after a space. Without a loaded track, the activity list's
         // current item is described instead; empty text falls back to the app name.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeTrack(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId)) : text;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * Saves the scroll position and playback state each time the screen leaves the foreground, so
    * refreshAdapter can restore the row later.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // For dialog 2, each section is shown only when its text is not empty.
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied in a posted runnable, after the dialog has
                  // laid out its text.
                  ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio318250.this.trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            return;
         }
      } else if(id == 3) {
         // Dialog 3 starts the fetch for pendingTrackInfoItem. Live items get a metadata download
         // by uri unless isTrackChanged is false, in which case empty metadata is shown directly;
         // asset items are read from the app's assets; all others go by uri to FileInfoTask.
         // Without an item, Audio318250UnableToGetTrackInfoRunnable is posted instead.
         AudioItem item = this.pendingTrackInfoItem;
         if(item != null) {
            if(item.source.isLive()) {
               if(this.isTrackChanged(item.uri)) {
                  this.pendingTrackInfoItem = item;
                  Audio318250MetadataDownloadCallback listener = new Audio318250MetadataDownloadCallback(this, item);
                  MetadataTask task = new MetadataTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, TrackMetadata.empty());
               return;
            }

            this.pendingTrackInfoItem = item;
            Audio318250TrackInfoLoadedCallback listener = new Audio318250TrackInfoLoadedCallback(this, item);
            if(item.isAsset()) {
               AssetMetadataTask task = new AssetMetadataTask(listener);
               this.trackInfoTask = task;
               try {
                  String uri = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or empty folder
                  // opens a.mp3.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrackInfoItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Audio318250ShowTrackInfoRunnable(this, item));
                  }
                  return;
               }
            }

            FileInfoTask task = new FileInfoTask(listener);
            this.trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }

         if(this.handler != null) {
            this.handler.post(new Audio318250UnableToGetTrackInfoRunnable(this));
         }
      }
   }

   /**
    * Checks the submenu entries that match the saved modes each time the menu is shown; any repeat
    * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getSavedRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1, 2 and 3 come from requestRingtonePermission and set the matching ringtone type when
    * granted; a denial does nothing visible. The pending values are cleared for every code,
    * including ones passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Only expandable lists are refreshed on return. A manager status of EXPANDED rebuilds the
    * list; SAVED reloads it with a one-day maximum age; any other status leaves the list alone.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio318250_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll offset is read from the live dialog view only while it shows; otherwise no offset
    * is stored and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if(this.pendingTrackInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      bundle.putString("LastBad7Html", this.lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.progressActionPending);
      bundle.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   /**
    * Binds to the audio service with a START intent, registers the three local receivers, and
    * refreshes the controls. Each step is guarded, so repeated onStart calls do not bind or
    * register twice. Local broadcasts reach only receivers in this process.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
         filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
         filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
         filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // bindService answers asynchronously, so after a new bind this may show the no-track state
      // until onServiceConnected refreshes again.
      this.refreshPlaybackUi();
   }

   /**
    * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
    * cancels the cache sync, unbinds, unregisters the receivers, stops the blink and hides refresh
    * progress. Cached views are dropped so they are looked up again after the next start.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio318250_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // A bind request that has not connected yet is undone as well.
      if(this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.hideTimeOverlay();
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   /**
    * A background of -1 means none was given and the control bar keeps its colour; the foreground
    * colour always goes to applyThemeColors, where -1 again means derive it from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Takes results from the playlist manager service. Loaded and expanded lists replace the
    * activity's list, get the saved modes, are synced into the service and shown; a loaded list is
    * saved again, and an expansion also hides refresh progress. A list that could not be loaded is
    * expanded instead, and an expansion error hides progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean attachToService = true;
         // attachToService is worked out before the list is replaced, so it compares the service's
         // list with the old activity list: true when a service is present and has no list or that
         // same list. That check also keeps the setPlaylist call below from running without a
         // service.
         if(loaded) {
            if(Audio318250.this.audioService == null || Audio318250.this.audioService.getPlaylist() != null && !Audio318250.this.audioService.getPlaylist().isSameAs(Audio318250.this.playlist)) {
               attachToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio318250.this.getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio318250.this.getSavedShuffleMode();
            Playlist loadedPlaylist = Audio318250_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio318250.this.playlist = loadedPlaylist;
               Audio318250.this.playlist.repeatMode = repeatMode;
               Audio318250.this.playlist.shuffleMode = shuffleMode;
               Audio318250.this.syncServicePlaylist(Audio318250.this.playlist);
               Audio318250.this.refreshAdapter();
               Audio318250.this.updateModeIndicators();
               Audio318250.this.savePlaylist();
               if(attachToService) {
                  Audio318250.this.audioService.setPlaylist(Audio318250.this.playlist);
                  Audio318250.this.audioService.startIndex = 0;
               }

               Audio318250.isLogEnabled();
               Audio318250.this.refreshPlaybackUi();
               Audio318250.isTraceEnabled();
               if(Audio318250.this.audioService != null && Audio318250.this.isServicePlayingThisPlaylist() && Audio318250.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Audio318250.this.startBlink();
               }

               Audio318250.isVerbose();
            }
            return;
         }

         if("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio318250.this.expandPlaylist();
            return;
         }

         if("com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio318250.this.audioService == null || Audio318250.this.audioService.getPlaylist() != null && !Audio318250.this.audioService.getPlaylist().isSameAs(Audio318250.this.playlist)) {
               attachToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio318250.this.getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio318250.this.getSavedShuffleMode();
            Playlist expandedPlaylist = Audio318250_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio318250.this.playlist = expandedPlaylist;
               Audio318250.this.playlist.repeatMode = repeatMode;
               Audio318250.this.playlist.shuffleMode = shuffleMode;
               Audio318250.this.syncServicePlaylist(Audio318250.this.playlist);
               Audio318250.this.refreshAdapter();
               Audio318250.this.updateModeIndicators();
               if(attachToService) {
                  Audio318250.this.audioService.setPlaylist(Audio318250.this.playlist);
                  Audio318250.this.audioService.startIndex = 0;
               }

               Audio318250.isVerbose();
            }

            Audio318250.this.hideRefreshAction();
            return;
         }

         if(!"com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusExtra = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
            if(statusExtra != null) {
               // valueOf throws IllegalArgumentException for a status text that names no
               // PlaylistStatus. Loading and saving errors change nothing on screen.
               PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio318250.this.hideRefreshAction();
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         Audio318250.isVerbose();
      }
   }

   /**
    * Applies broadcasts from the audio service, but only while the service holds this list;
    * broadcasts about another list are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio318250.this.isServicePlayingThisPlaylist()) {
            return;
         }

         if("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
            intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            // Preparing shows the new title and the pause button with the time at 0:00; Stopped
            // resets the bar and blanks the title unless it already says no_track; Playing
            // refreshes the whole control bar; Paused shows the play button and blinks the time.
            // The rows are redrawn after every state change.
            switch(AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
               if(Audio318250.this.audioService != null) {
                  Audio318250.this.setTrackTitle(Audio318250.this.audioService.getNowPlayingText());
               }

               Audio318250.this.updatePlayPauseButtons(true);
               Audio318250.this.hideTimeOverlay();
               if(Audio318250.this.seekBar != null) {
                  Audio318250.this.seekBar.setProgress(0);
               }

               Audio318250.this.setCurrentTime("0:00");
               break;
            case Stopped:
               Audio318250.this.resetSeekBar();
               Audio318250.this.updatePlayPauseButtons(false);
               Audio318250.this.hideTimeOverlay();
               if(Audio318250.this.statusText != null && !Audio318250.this.statusText.equals(Audio318250.this.getString(R.string.no_track))) {
                  Audio318250.this.setTrackTitle("");
               }
               break;
            case Playing:
               Audio318250.isLogEnabled();
               Audio318250.this.refreshPlaybackUi();
               Audio318250.this.updatePlayPauseButtons(true);
               Audio318250.this.hideTimeOverlay();
               break;
            case Paused:
               Audio318250.this.updatePlayPauseButtons(false);
               Audio318250.this.startBlink();
               break;
            default:
               break;
            }

            RecyclerView.Adapter adapter = Audio318250.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio318250.this.seekBar != null) {
               // The position defaults to 0 when the extra is missing, and is ignored while the
               // seek bar is not cached.
               int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
               Audio318250.this.seekBar.setProgress(position);
               Audio318250.this.setCurrentTime(Audio318250.formatTime(position));
               return;
            }

            Audio318250.isTraceEnabled();
            return;
         }

         if("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            Audio318250.isNowPlayingLogEnabled();
            // Empty or missing text becomes no_track. While the service is stopped and the title
            // is not no_track, any new text is blanked, so a stopped player shows no track title.
            String nowPlaying = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(Audio318250.this.audioService != null && Audio318250.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio318250.this.statusText != null && !Audio318250.this.statusText.equals(Audio318250.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Audio318250.this.getString(R.string.no_track);
            }

            Audio318250.this.setTrackTitle(nowPlaying);
            return;
         }

         // Only ERROR broadcasts with a message change the title; TRACK_CHANGED is received but
         // changes nothing here.
         if(!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action) && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio318250.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache states of the playlist items in line with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask {
      Audio318250 owner;

      /**
       * Runs on a background thread and reads the owner's playlist and services there. With the
       * audio service present it also updates play states; without it only the cached flags are
       * reconciled. Cancellation is checked between items. Example: an item flagged cached whose
       * file was deleted gets its flag cleared; an unflagged DOWNLOADED item whose file exists
       * gets the flag set, and one whose file is gone falls back to NONE.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.owner.playlist;
         boolean changed = false;
         if(playlist != null && this.owner.audioCacheService != null) {
            boolean cacheReadable = NetworkUtils.isCacheAllowed();
            boolean canDownload = NetworkUtils.isDownloadAllowed();
            if(this.owner.audioService != null) {
               boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
               AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.owner.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = this.owner.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.matches(currentItem);
                     // Only items the cache service already tracks are checked; when isItemReady
                     // is false the cache part is skipped for that item.
                     if(this.owner.audioCacheService.isItemReady(uri)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        if(cacheItem.cached) {
                           if(!(cacheReadable && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                              this.owner.audioCacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheReadable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                              this.owner.audioCacheService.setItemFlag(uri, true);
                           } else {
                              this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading only when downloads are allowed and the
                        // item is downloadable and not live. A PLAYING or STREAMING entry that is
                        // not the service's current item of this list is set to STOPPED.
                        if(canDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.source.isLive()) {
                              this.owner.audioCacheService.downloadFile(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item's entry mirrors the player: STREAMING or PLAYING while
                     // playing, PAUSED while paused; in any other state nothing is written.
                     if(samePlaylist && isCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if(this.owner.audioService.isPlaying()) {
                           if(this.owner.audioService.isStreaming()) {
                              service = this.owner.audioCacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = this.owner.audioCacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.owner.audioService.isPaused()) {
                              continue;
                           }

                           service = this.owner.audioCacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        service.setItemState(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               int count = this.owner.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = this.owner.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.owner.audioCacheService.isItemReady(uri)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        if(cacheItem.cached) {
                           if(cacheReadable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }

                           this.owner.audioCacheService.setItemFlag(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cacheReadable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                              this.owner.audioCacheService.setItemFlag(uri, true);
                           } else {
                              this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.owner.playlist != null) {
            AudioCacheService service = this.owner.audioCacheService;
         }

         // The flag goes back to the UI thread through onPostExecute.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {}

      /**
       * Redraws the rows only when something changed and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
