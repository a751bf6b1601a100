/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to AudioService for
 * playback, and mirrors the service's state in a mini player (seek bar, time labels, title,
 * play/pause buttons, shuffle and repeat indicators) above a RecyclerView track list. Commands go
 * to the service as intents through startService. Updates come back as local broadcasts, which the
 * inner receivers turn into UI refreshes. Loading, expanding and saving the playlist is handed to
 * Audio320853_PlaylistManager through intents plus its static current-playlist slot, and the
 * results return as broadcasts. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local and the service playlist. onStart binds the service and registers the
 * receivers, and onStop undoes both.
 */
package com.evnelia.moba.ml.yuassana;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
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

import com.evnelia.moba.ml.yuassana.AudioService.PlaybackState;
import com.evnelia.moba.ml.yuassana.CacheItem.CacheState;
import com.evnelia.moba.ml.yuassana.Playlist.ExpandMode;
import com.evnelia.moba.ml.yuassana.Playlist.RepeatMode;
import com.evnelia.moba.ml.yuassana.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio320853 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    
    /**
     * Static, so one helper is shared by every instance; here it only answers isParentReachable
     * with the "material" key.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAccentColor, and the share
     * paths pass it to AppInfo.getAppName when building the fallback text.
     */
    int themeColor = -1;
    
    /**
     * Tint for play, pause, prev, next, the time labels and the title, and for the shuffle and
     * repeat indicators when their mode is on; applyTheme overwrites the initial value.
     */
    private int activeColor = -536870913;
    
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyTheme derives it
     * from activeColor through the toolbar theme's secondary colour.
     */
    private int inactiveColor = -536870913;
    
    /**
     * The list this screen shows. It is replaced by the service's own instance when the two are
     * the same playlist (onServiceConnected), and by the manager's current playlist after a load
     * or expand broadcast.
     */
    private Playlist playlist;
    
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so most methods
     * check it for null before sending commands.
     */
    private AudioService audioService;
    
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; together with
     * bindRequested it decides whether onStop must call unbindService.
     */
    private boolean serviceBound = false;
    
    /**
     * Set before bindService so onStart does not bind a second time while the first bind is still
     * pending; cleared with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    
    /**
     * Non-null exactly while registered with broadcastManager: onStart registers only when it is
     * null, and onStop unregisters and nulls it, so every registration is paired with one
     * unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Local broadcast manager obtained in onCreate; all three receivers are registered on it, so
     * they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    /**
     * Menu switches: the ringtone, notification and alarm flags gate both the context menu entries
     * and the handlers, so turning one off hides the entry and ignores a stale selection.
     */
    private boolean ringtoneMenuEnabled = true;
    
    private boolean notificationMenuEnabled = true;
    
    private boolean alarmMenuEnabled = true;
    
    private boolean shareMenuEnabled = true;
    
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed
     * from the menu.
     */
    private boolean shareOptionVisible = true;
    
    /**
     * Ringtone request code waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1
     * when none; kept across the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    
    /**
     * Playlist position paired with pendingRequestCode; -1 when nothing is pending, and
     * onActivityResult only resumes when both are set.
     */
    private int pendingTrackPosition = -1;
    
    /**
     * Last text written to the title view; other code compares it with the no_track string to
     * decide whether a new title may replace it.
     */
    private String statusText;
    
    private SeekBar seekBar;
    
    private TextView currentTimeView;
    
    /**
     * Phase of the pause blink; the blinker runnable flips it on each tick after applying it.
     */
    private boolean blinkVisible = false;
    
    private TextView totalTimeView;
    
    private TextView trackTitleView;
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles replace the message
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    
    /**
     * Refresh menu item, non-null only when needRefresh was true while the options menu was built;
     * the refresh animation expands and collapses it.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Records that a refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it; it is also saved and restored across recreation.
     */
    private boolean progressWhenReady;
    
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * from the saved state.
     */
    private boolean needRefresh;
    
    /**
     * True from the moment the track info dialog is shown until it is dismissed or cancelled;
     * saved so the dialog's scroll position is captured on recreation.
     */
    boolean showingTrackInfo;
    
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    
    /**
     * Text snapshot shown by the track info dialog (id 2). These fields are saved to the bundle so
     * a recreated activity can fill the dialog again without fetching anything.
     */
    String trackInfoTitle;
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to choose the fetch task, and it is parcelled into the saved state.
     */
    AudioItem gettingTrackInfoItem;
    
    /**
     * URI compared by isNewHtml so a live stream equal to it is shown without fetching metadata;
     * declared volatile, so a write from any thread is visible to readers on other threads.
     */
    volatile String lastBadHtml;
    
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread, where
     * dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Running track info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Whether the playlist comes from Playlist.isExpandable resources and therefore goes through
     * the manager's load, expand and save cycle; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    
    /**
     * Requests playing index 0 once the service is available; onCreate clears it, and each
     * consumer resets it after acting.
     */
    private boolean autoPlayFirst;
    
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1; played once by
     * onServiceConnected or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;

    private CacheSession cacheSession;

    private AudioCacheService audioCacheService;
    
    private boolean cacheServiceBound;
    
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Inflated layout of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its rows and scroll view.
     */
    private View trackInfoView;
    
    /**
     * Toolbar swatch colour last applied to the music controls background.
     */
    private int swatchColor;
    
    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with the
     * service's playback state. The result Boolean tells onPostExecute whether anything changed
     * and the list must be redrawn. Everything is read through activity, which must be assigned
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio320853 activity;
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
			// With no playlist or no cache service the whole pass is skipped and false is
			// returned, so the list is not redrawn.
			Playlist playlist = activity.playlist;
			boolean result = false;
			
			if (playlist != null && activity.audioCacheService != null)
			{
				// When isCacheAllowed returns false, every file-existence check below is skipped
				// and cached stays false, so each flagged item loses its flag and each DOWNLOADED
				// item drops back to NONE.
				boolean cellEnabled = NetworkUtils.isCacheAllowed();
				// Gates only the start of QUEUED downloads, which happens in the pass that runs
				// when a playback service is present.
				boolean queueEnabled = NetworkUtils.isDownloadAllowed();
				
				// Without a playback service only the file checks run; the queued-download and
				// playing-state updates need to know the current item, which only the service has.
				if (activity.audioService == null)
				{
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && ! isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null)
						{
							String mediaUri = audioItem.uri;
							
							// Items the cache service is not ready to report on are left as they
							// are.
							if (activity.audioCacheService.isItemReady(mediaUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
								
								// A flagged item is trusted only if its file name is non-empty and
								// the file at getItemPath exists; otherwise the flag is cleared.
								if (cacheItem.cached)
								{
									boolean cached = false;
									
									if (cellEnabled && activity.audioCacheService != null)
									{
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String dataPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
											
											cached = new File(dataPath).exists();
										}
									}
									
									if (! cached)
									{
										activity.audioCacheService.setItemFlag(mediaUri, false);
										// Any cache change sets result so onPostExecute redraws
										// the rows and their cache indicators.
										result = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// A DOWNLOADED item that is not yet flagged is flagged when
									// its file exists and reset to NONE when it does not; either
									// way result is set, because its record changed.
									boolean cached = false;
									
									if (cellEnabled && activity.audioCacheService != null)
									{
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String dataPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
											
											cached = new File(dataPath).exists();
										}
									}
									
									if (cached)
										activity.audioCacheService.setItemFlag(mediaUri, true);
									else
										activity.audioCacheService.setItemState(mediaUri, CacheState.NONE);
									
									result = true;
								}
							}
						}
					}
					
					// Returns early, skipping the state updates that need the playback service.
					return new Boolean(result);
				}
				
				// When the service is playing some other playlist, currentItem is the empty
				// placeholder, so no row of this list counts as current.
				boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				
				for (int i = 0; i < count && ! isCancelled(); i++)
				{
					AudioItem audioItem = activity.playlist.getItem(i);
					
					if (audioItem == null)
						continue;
					
					String mediaUri = audioItem.uri;
					// Whether this row is the service's current track; used below both to clear
					// stale playing states and to set the current one.
					boolean itemIsCurrent = audioItem.matches(currentItem);
					
					if (activity.audioCacheService.isItemReady(mediaUri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
						
						// Same file check as the no-service pass: a flagged item whose file is
						// missing loses its flag.
						if (cacheItem.cached)
						{
							boolean cached = false;
							
							if (cellEnabled && activity.audioCacheService != null)
							{
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String dataPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									
									cached = new File(dataPath).exists();
								}
							}
							
							if (! cached)
							{
								activity.audioCacheService.setItemFlag(mediaUri, false);
								result = true;
							}
						}
						else if (cacheItem.state == CacheState.DOWNLOADED)
						{
							// Same promotion as the no-service pass: flagged if the file exists,
							// otherwise reset to NONE.
							boolean cached = false;
							
							if (cellEnabled && activity.audioCacheService != null)
							{
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String dataPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									
									cached = new File(dataPath).exists();
								}
							}
							
							if (cached)
								activity.audioCacheService.setItemFlag(mediaUri, true);
							else
								activity.audioCacheService.setItemState(mediaUri, CacheState.NONE);
							
							result = true;
						}
						
						// State taken from the CacheItem fetched at the start of this iteration.
						CacheState cacheState = cacheItem.state;
						
						// A queued item starts downloading only when downloads are allowed, the
						// item is downloadable and its source is not live.
						if (queueEnabled && cacheState == CacheState.QUEUED)
						{
							if (audioItem.isDownloadable() && ! audioItem.source.isLive())
								activity.audioCacheService.downloadFile(audioItem.uri);
						}
						else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (! activePlaylist || ! itemIsCurrent))
						{
							// A row still marked PLAYING or STREAMING that is not the current
							// track of the active playlist is set to STOPPED, so only one row
							// shows a playing state.
							activity.audioCacheService.setItemState(mediaUri, CacheState.STOPPED);
							result = true;
						}
					}
					
					// The current row's state follows the service: STREAMING or PLAYING while
					// playing, PAUSED while paused; any other service state leaves the row's cache
					// state alone.
					if (activePlaylist && itemIsCurrent)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								activity.audioCacheService.setItemState(mediaUri, CacheState.STREAMING);
							else
								activity.audioCacheService.setItemState(mediaUri, CacheState.PLAYING);
							
							result = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setItemState(mediaUri, CacheState.PAUSED);
							result = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
                AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return new Boolean(result);
		}
        
        @Override
        protected final void onPostExecute(Object result)
        {
			// Runs on the main thread after doInBackground; the list is redrawn only when
			// something changed and the task was not cancelled in the meantime.
			Boolean modified = (Boolean) result;
			
			if (! isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
        
        @Override
        protected final void onCancelled()
        {
		}
    }
    
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder; the service is read through serviceRef.get(),
            // and later steps check audioService for null.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Refreshes the mini player before any playlist sync, so at this point
            // isPlaylistActive still compares the service with the local playlist.
            refreshPlayerUi();
            
            // When the service is already paused on this playlist, the time label starts blinking
            // just as it would after a Paused broadcast.
            if (audioService != null && isPlaylistActive())
            {
                PlaybackState playerState = audioService.getPlaybackState();
                
                if (playerState == PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

			if (playlist != null && audioService != null)
			{
				Playlist sPlaylist = audioService.getPlaylist();
                
                if (sPlaylist != null && sPlaylist.size() != 0)
				{
					// When the service already holds this playlist, the activity adopts the
					// service's instance, so both share one object with the same current index and
					// state, and the adapter is pointed at it.
					if (playlist.isSameAs(sPlaylist))
					{
						playlist = sPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.setPlaylist(sPlaylist);
					}
				}
                else
				{
                    // When the service has no playlist or an empty one, it is given this screen's
                    // playlist, with startIndex reset to 0 and autoplay off.
                    audioService.setPlaylist(playlist);
                    
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                
                // A track from the launch intent takes precedence over autoPlayFirst; both are
                // cleared so the autoplay happens once. playTrackAtIndex also replaces the
                // service's playlist with this one.
                if (autoPlayTrack >= 0)
                {
                    playTrackAtIndex(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAtIndex(0);
                    autoPlayFirst = false;
                }
            }
            
            // The indicators are re-read from preferences here, because the playlist instance may
            // have just been swapped for the service's.
            ShuffleMode itemShuffle = getShuffleMode();
            updateShuffleIndicator(itemShuffle);
            RepeatMode itemRepeat = getRepeatMode();
            updateRepeatIndicator(itemRepeat);
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    
    /**
     * Class for interacting with the main interface of the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
			// The cache file is switched before loadCache reads this screen's cache file, so the
			// load reads into the selected store.
			audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio320853_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The cache session is dropped when the cache service goes away.
            cacheSession = null;
        }
    };

	/**
	 * Builds the share text for an item. With a title, any album, artist and year are appended in
	 * that order inside parentheses, separated by ", ". For example, title "Song", album "A", no
	 * artist, year "1999" gives "Song (A, 1999)". Remote items also get a space and their uri.
	 * Without a title only the uri is used. The result is always passed through the listening_to
	 * format string, even when it is empty.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String nowPlaying = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so a bare title stays as it is.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					
					if (hasAlbum)
					{
						title += album;
						
						if (hasArtist)
							title = title + ", " + artist;
						
						if (hasYear)
							title = title + ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						
						if (hasYear)
							title = title + ", " + year;
					}
					else if (hasYear)
						title += year;
					
					title += ")";
				}
				
				// Remote items append their uri so the shared text names the stream; local items
				// do not.
				if (item.isRemote())
				{
					String mediaUri = item.uri;
					
					if (title.length() > 0)
						title += " ";
					
					title += mediaUri;
				}
				
				nowPlaying = title;
			}
			else
			{
				// With no title, the uri alone becomes the text; if the uri is empty too,
				// nowPlaying stays the empty string.
				String mediaUri = item.uri;
				
				if (mediaUri != null && mediaUri.length() > 0)
					nowPlaying = item.uri;
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}
    
    /**
     * Get mode that playlist should be played in.
     * 
     * @return {@code ShuffleMode} mode that playlist should be played in
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode itemShuffle = null;
        SharedPreferences settings = getSettingsPrefs();
        
        if (settings != null)
        {
            String storedPlaylistMode = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            itemShuffle = ShuffleMode.valueOf(storedPlaylistMode);
        }
        
        if (itemShuffle == null)
        {
            if (playlist != null)
            {
                itemShuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                itemShuffle = audioService.getShuffleMode();
            }
            else
            {
                itemShuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return itemShuffle;
    }
    
    /**
     * Get mode that playlist should be repeated in.
     * 
     * @return {@code RepeatMode} mode that playlist should be repeated in
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode itemRepeat = null;
        SharedPreferences settings = getSettingsPrefs();
        
        if (settings != null)
        {
            String storedRepeatMode = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            itemRepeat = RepeatMode.valueOf(storedRepeatMode);
        }
        
        if (itemRepeat == null)
        {
            if (playlist != null)
            {
                itemRepeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                itemRepeat = audioService.getRepeatMode();
            }
            else
            {
                itemRepeat = RepeatMode.OFF;
            }
        }
        
        return itemRepeat;
    }
    
    /**
     * Static bridge that lets code holding an Audio320853 reach the private instance method below.
     */
    static void showTrackInfo(Audio320853 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }
    
    /**
     * Display track information in message dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        
		if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
					removeDialog(3);
					// Metadata counts only when it is non-null and is not the
					// TrackMetadata.empty() instance itself; that instance is what onPrepareDialog
					// passes for a stream whose uri equals lastBadHtml.
					boolean hasMetadata = (metadata != null && metadata != TrackMetadata.empty());
                    String shoutcastData;
					
					if (hasMetadata)
					{
						String lineSeparator = System.getProperty("line.separator");
						
						// An empty stream title leaves the item title alone instead of adding two
						// blank lines.
						if (metadata.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
						else
							trackInfoTitle = item.title;
						
						String onlineStatus = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						
						shoutcastData = "";
						
						shoutcastData += onlineStatus + lineSeparator;
                        shoutcastData += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcastData += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        shoutcastData += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        shoutcastData += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
					{
						trackInfoTitle = item.title;
						shoutcastData = "";
					}
					
                    trackInfoShoutcast = shoutcastData;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // rows; only the title, shoutcast and description rows can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched info dialog starts at the top rather than at a previous
                    // track's scroll offset.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(2);
					isNewHtml(item.uri);
				}
            });
        }
    }
    
    /**
     * Update drawable and color of shuffle mode indicator.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null)
        {
            Drawable drawable = null;
            int color = -1;
            
            switch (mode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;
                
                case SEQUENTIAL:
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = inactiveColor;
                    break;
            }
            
            if (drawable != null)
                shuffleButton.setImageDrawable(drawable);
            
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Update playlist shuffle mode and save setting.
     * 
     * @param mode
     * {@link ShuffleMode} mode that playlist should be played in
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            
            // The local playlist is shuffled only when switching to SHUFFLE; going back to
            // SEQUENTIAL just sets the mode.
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist sPlaylist = null;
        
        if (audioService != null)
            sPlaylist = audioService.getPlaylist();
        
        if (sPlaylist != null)
        {
            sPlaylist.shuffleMode = mode;
            boolean createSequence = true;
            
            if (mode == ShuffleMode.SHUFFLE)
            {
                // If the service playlist already hasSameOrder as the freshly shuffled local one,
                // it is not shuffled again, so both keep the same order; with no local playlist it
                // is always reshuffled.
                if (playlist != null)
                    createSequence = ! sPlaylist.hasSameOrder(playlist);
                
                if (createSequence)
                    sPlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        SharedPreferences settings = getSettingsPrefs();
        
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null)
        {
            if (message.length() > 0)
                showToast(message);
        }
    }
    
    /**
     * Update drawable and color of repeat mode indicator.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null)
        {
            Drawable drawable = null;
            int color = -1;
            
            switch (mode)
            {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = inactiveColor;
                    break;
                
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = activeColor;
                    break;
                
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = activeColor;
                    break;
                
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = inactiveColor;
                    break;
            }
            
            if (drawable != null)
            {
                repeatIndicator.setImageDrawable(drawable);
            }
            
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Update playlist repeat mode and save setting.
     * 
     * @param mode
     *            {@link RepeatMode} mode that playlist should be repeated in
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSettingsPrefs();
        
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null)
        {
            if (message.length() > 0)
                showToast(message);
        }
    }
    
    /**
     * Check if this activity's playlist is the one loaded in the service.
     */
    private boolean isPlaylistActive()
    {
        boolean active = false;
        
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            active = playlist.isSameAs(servicePlaylist);
        }
       
       return  active;
    }
    
    /**
     * Check whether app may modify system settings.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        
        return true;
    }
    
    /**
     * Update visibility of play and pause buttons.
     * 
     * @param play
     *            {@code true} if playback is in progress
     */
    private void updatePlayPauseButtons(boolean play)
    {
        boolean visible = false;
        
        if (play && isPlaylistActive())
            visible = true;
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Set total time indicator in mini player.
     * 
     * @param text
     *            total time indicator text
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    
    /**
     * Set current time indicator in mini player.
     * 
     * @param text
     *            Current time indicator text
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    /**
     * Check whether URI differs from the last one that failed.
     */
    private boolean isNewHtml(String item)
    {
        boolean isNew = false;
        
        if (item != null)
        {
            isNew = ! item.equals(lastBadHtml);
        }
        
        return isNew;
    }
    
    /**
     * Broadcast receiver for {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (! isPlaylistActive())
                return;
            
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                int playerOrdinal = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // The extra must hold a PlaybackState name; valueOf throws for null or unknown
                // names. The PLAYER_TYPE extra is read with 0 as its default.
                PlaybackState playbackState = PlaybackState.valueOf(stateValue);
                
                switch (playbackState)
                {
                    case Playing:
                    {
                        // refreshPlayerUi sets the seek bar maximum and times and restarts the
                        // one-second progress loop while the service is playing.
                        refreshPlayerUi();
                        
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    
                    case Preparing:
                    {
                        // While preparing, the title comes straight from the service and the
                        // position is reset to 0:00, so the previous track's time is not left on
                        // screen.
                        if (audioService != null)
                        {
                            String playingTitle = audioService.getNowPlayingText();
                            setTrackTitle(playingTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        break;
                    }
                    
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        
                        // Paused playback makes the elapsed time blink until stopBlinking runs on
                        // Playing, Preparing, Stopped or onStop.
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        // The title is cleared on stop unless it already shows the no_track text,
                        // which stays visible.
                        if (statusText != null)
                        {
                            if (! statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                    }
                    
                    default:
                        break;
                }
                
                // Every state change also redraws the list so the rows' playing indicators follow
                // the service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only when seekBar is cached; after onStop nulls it,
                // they are ignored until refreshPlayerUi looks it up again.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String itemTitle = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the current title is no_track. For example, a stopped service
                // sending "Track 2" while the title reads "Track 1" leaves the title empty.
                if (itemTitle == null || itemTitle.length() == 0)
                {
                    itemTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                {
                    if (statusText != null)
                    {
                        if (! statusText.equals(getString(R.string.no_track)))
                        {
                            itemTitle = "";
                        }
                    }
                }
                
                setTrackTitle(itemTitle);
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the current title
                // as is.
                String itemTitle = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                
                if (itemTitle != null)
                    setTrackTitle(itemTitle);
            }
        }
    }
    
    
    /**
     * Broadcast receiver for {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Start {@link SetRingtoneService} to set selected playlist item as either ringtone, notification tone, or alarm
     * sound.
     * 
     * @param itemPosition
     *            {@code int} index of item in playlist
     * @param type
     *            {@link android.media.RingtoneManager} TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setRingtone(int itemPosition, int type)
    {
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                
                if (playlist.isValidIndex(itemPosition))
                {
                    audioItem = playlist.getItem(itemPosition);
                }
                
                if (audioItem != null)
                {
                    boolean isRtsp = audioItem.source.isLive();
                    
                    if (isRtsp)
                    {
                        String typeName = getSoundTypeName(type);
                        String unableError = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, unableError, Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String typeName = getSoundTypeName(type);
            String unableError = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, unableError, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Broadcast receiver for {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Hand new playlist to service, keeping the service's current track selected when it is the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                
                // When the service's playlist does not match, it is carried over only if it
                // isSameAs the new one; otherwise the method returns without giving the service
                // anything.
                if (! servicePlaylist.matches(playlist))
                {
                    if (! servicePlaylist.isSameAs(newPlaylist))
                        return;
                    
                    // Example: the service was on index 3 playing item X. If the new list also has
                    // X at 3, index 3 is kept. If X moved to 5, indexOf finds 5; if indexOf fails,
                    // indexOfUri matches by uri. An index of -1 leaves the new list's current
                    // index unchanged.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    
                    // The service's index is trusted only when the new list has the item actually
                    // playing there. Otherwise the track is found again in the new list.
                    if (itemIndex == - 1 || ! AudioItem.areSame(newPlaylist.getItem(itemIndex), audioService.getCurrentItem()))
                    {
                        AudioItem lastItem = audioService.getCurrentItem();
                        
                        if (lastItem != null)
                        {
                            itemIndex = newPlaylist.indexOf(lastItem);
                            
                            if (itemIndex == - 1)
                                itemIndex = newPlaylist.indexOfUri(lastItem.uri);
                        }
                        else
                            itemIndex = -1;
                    }
                    
                    if (newPlaylist.isValidIndex(itemIndex))
                        newPlaylist.setCurrentIndex(itemIndex);
                }
                
                // The new list takes over the service's playback state, so the UI shows the same
                // state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset on every handover so the service does not start from an offset
            // left by an earlier list.
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the local one,
     * get the stored shuffle and repeat modes, go to the service and refresh the list. A playlist
     * that failed to load triggers expansion from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean servicePlaylistMatches;
            
            if ("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: false when the service is missing,
                // otherwise true when the service has no playlist or one that isSameAs the old
                // local list. That decides whether the service is handed the new list below.
                servicePlaylistMatches = ! (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist));
                RepeatMode itemRepeat = getRepeatMode();
                ShuffleMode itemShuffle = getShuffleMode();
                // The manager publishes its result through a static slot rather than in the
                // intent, so the list is read from there.
                Playlist sPlaylist = Audio320853_PlaylistManager.getCurrentPlaylist();

				if (sPlaylist != null)
				{
					playlist = sPlaylist;
                    // Modes from preferences override whatever was stored with the loaded list, so
                    // the indicators and playback agree with the user's last choice.
                    playlist.repeatMode = itemRepeat;
                    playlist.shuffleMode = itemShuffle;
					
					syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path saves here; expansion asks the manager to save through
                    // SAVE_AFTER_EXPANDING in expandPlaylist.
                    savePlaylist();
                    
                    if (servicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    refreshPlayerUi();
                    
                    // As on service connect, a service paused on this list starts the blink again.
                    if (audioService != null && isPlaylistActive())
                    {
                        PlaybackState playerState = audioService.getPlaybackState();
                        
                        if (playerState == PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                servicePlaylistMatches = ! (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist));
                RepeatMode itemRepeat = getRepeatMode();
                ShuffleMode itemShuffle = getShuffleMode();
                Playlist sPlaylist = Audio320853_PlaylistManager.getCurrentPlaylist();

				if (sPlaylist != null)
				{
					playlist = sPlaylist;
                    playlist.repeatMode = itemRepeat;
                    playlist.shuffleMode = itemShuffle;
					
					syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (servicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Stopped whether or not a playlist came back, so the animation does not keep
                // running after an expansion that produced nothing.
                stopRefreshAnimation();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                        
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Set track title section of mini player.
     * 
     * @param text
     *            track title section text
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    /**
     * Get analytics event name for this activity type.
     */
    private static String getEventName()
    {
        // Yields "audio_event"; the call sites evaluate it and getActivityTitleForAnalytics
        // without using the results.
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Get sound type name.
     * 
     * @param type
     *            sound type
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        
        return getString(resId);
    }
    
    /**
     * Get shared preferences for audio activities.
     * 
     * @return shared preferences for audio activities
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Start {@link ExpandMode#AUTOMATIC} playlist expansion.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio320853_PlaylistManager.class);
        
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio320853/playlist_771580_688754_320853";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
		Audio320853_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320853_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320853_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320853_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320853_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320853_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Starts the toolbar animation now, or marks it pending when the refresh item is not built
        // yet.
        updateRefreshAnimation();
    }
    
    /**
     * Creates the adapter on the first call and afterwards just swaps in the current playlist. It
     * then scrolls to the position stored by savePlaybackState and, if a service is bound,
     * performs any pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320853));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        
        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    
                    // Because && binds tighter than ||, this reads: stopped, or paused on a
                    // different playlist. A service playing anything, or paused on this same list,
                    // is not interrupted; the pending autoplay is cleared either way.
                    if (audioService.isStopped() || audioService.isPaused() && ! active)
                        playTrackAtIndex(autoPlayTrack);
                    
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    
                    if (audioService.isStopped() || audioService.isPaused() && ! active)
                        playTrackAtIndex(0);
                    
                    autoPlayFirst = false;
                }
            }
        }
    }
    
    /**
     * Handle selected item from context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();
        
        if (itemIndex != -1)
        {
            int groupIndex = menuItem.getGroupId();
            
            switch (groupIndex)
            {
                case 15:
                case 14:
                {
                    playTrackAtIndex(itemIndex);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    return true;
                }
                
                case 13:
                {
                    // Cancels by uri; if the playlist, the cache service or the item is missing,
                    // control falls to the final return true.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
							return true;
                        }
                    }
					
					break;
                }
				
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLive())
                        {
							// With no bound cache service, the same download is requested by
							// intent with AUTOPLAY false.
							if (audioCacheService != null)
								audioCacheService.downloadFile(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
								startService(intent);
							}
							
							return true;
						}
					}
					
					break;
                }
                
                case 11:
                {
                    if (playlist != null)
					{
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLive())
                        {
							// A fresh request code per download keeps this PendingIntent distinct
							// from earlier ones, since PendingIntents with the same intent and
							// request code would be shared.
							int cacheRequestId = IdGenerator.next();
							Playlist sPlaylist = playlist;
							String itemTitle = audioItem.title;
							// The play intent that will start playback once the download finishes;
							// it carries the index, the player type, the playlist id, the
							// manager's action prefix and a non-empty title.
							Intent autoPlayIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemIndex);
							autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
							
							if (sPlaylist != null)
								autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", sPlaylist.id);
							
							autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio320853_PlaylistManager.getActionPrefix());
							
							if (itemTitle != null)
							{
								if (! itemTitle.isEmpty())
									autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", itemTitle);
							}
							
							// A PendingIntent that would load the saved playlist JSON file is
							// attached as an extra, under its own request code.
							Intent loadIntent = Audio320853_PlaylistManager.buildLoadIntent(this, "Audio320853_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestId, autoPlayIntent, 0);
							
							if (pendingIntent != null)
							{
								// The bound cache service gets the pending play intent directly;
								// otherwise a DOWNLOAD intent carries it with AUTOPLAY true.
								if (audioCacheService != null)
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								else
								{
									Intent cacheIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
							}
							else
							{
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
								return true;
							}
							
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					
					break;
				}
				
                case 16:
                {
					if (audioService != null && playlist != null)
                    {
						// Pause applies only when this list is the service's and the item is the
						// current one; pausing another row does nothing.
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemIndex))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
								startService(pauseIntent);
								return true;
							}
						}
					}
					
					break;
                }
                
                case 17:
                {
					if (audioService != null && playlist != null)
                    {
                        // Stop has the same guard as pause: only the service's current item of
                        // this list can be stopped.
                        if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemIndex))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
								startService(stopIntent);
								return true;
							}
						}
					}
					
					break;
                }
                
                case 18:
                {
					if (audioService != null && playlist != null)
                    {
						// The current item is sought to 0 and its stored progress reset. A
						// non-current item only has its stored progress reset, which needs the
						// cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							
							if (recyclerAdapter != null)
								recyclerAdapter.notifyDataSetChanged();
							
							return true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							
							if (recyclerAdapter != null)
								recyclerAdapter.notifyDataSetChanged();

							return true;
						}
                    }
					
					break;
                }
                
                case 19:
                {
					if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
						
                        if (audioItem != null)
                        {
							// Deletes by uri through the bound cache service, or by a DELETE
							// intent when none is bound.
							if (audioCacheService != null)
								audioCacheService.deleteItem(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							
							return true;
                        }
                    }
					
					break;
                }
                
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        
                        if (audioItem != null)
                        {
                            boolean isStream = audioItem.source.isLive();
                            gettingTrackInfoItem = audioItem;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for gettingTrackInfoItem.
                            showDialog(3);
                        }
                    }
					
					return true;
                }
                
                case 4:
                {
                    // Starts as the no-playlist error and becomes the selected-item error when the
                    // row is missing; it is shown only when no share intent was built.
                    int result = R.string.error_no_playlist;
                    
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            
                            if (audioItem != null)
                            {
								String nowPlaying = formatNowPlaying(audioItem);
								
                                if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                                result = R.string.error_could_not_get_selected_item;
                        }
                        
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                        
                        Toast toast = Toast.makeText(this, result, Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
					
					return true;
                }
                
                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        // Without permission to modify system settings, the request is parked and
                        // the settings screen is offered; otherwise the storage-permission step
                        // follows. The 3, 2 and 1 request codes are mapped back to alarm,
                        // notification and ringtone in onRequestPermissionsResult and
                        // setRingtoneWithPermission.
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, itemIndex);
                        else
                            requestWriteSettingsPermission(3, itemIndex);
                    }
					
					return true;
                }
                
                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, itemIndex);
                        else
                            requestWriteSettingsPermission(2, itemIndex);
                    }
					
					return true;
                }
                
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, itemIndex);
                        else
                            requestWriteSettingsPermission(1, itemIndex);
                    }
					
					return true;
                }
                
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }
            
            return true;
        }
        
        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Handle clicks on mini player controls.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always takes over the service with this playlist, even if it was
                    // playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
					getEventName();
					getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Prev and next only control the service when it is on this list; otherwise they
                // move the highlighted row locally without starting playback.
                if (isPlaylistActive())
                {
                    Intent toggleIntent = new Intent(audioService.getRewindAction(), null,
						this, audioService.getClass());
                    startService(toggleIntent);
                }
                else
                {
                    if (playlist != null)
                    {
						playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent toggleIntent = new Intent(audioService.getSkipAction(),
						null, this, audioService.getClass());
                    startService(toggleIntent);
                }
                else
                {
                    if (playlist != null)
                    {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                ShuffleMode itemShuffle = getShuffleMode();
                
                // Anything but SEQUENTIAL counts as on, so the toggle turns it off.
                if (itemShuffle == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                RepeatMode itemRepeat = getRepeatMode();
                
                switch (itemRepeat)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    }
                    
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Builds the long-press menu for a valid row. Track info is offered only when the item exists,
     * the ringtone entry only with telephony, and each other entry only when its flag is on. The
     * group ids added here match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextPosition)
    {
		if (playlist != null && playlist.isValidIndex(contextPosition))
		{
            AudioItem audioItem = playlist.getItem(contextPosition);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, contextPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, contextPosition, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationMenuEnabled)
            {
                menu.add(2, contextPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmMenuEnabled)
            {
                menu.add(3, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareMenuEnabled)
            {
                menu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
            }
		}
    }
    
    /**
     * Play track selected in playlist.
     */
    @Override
    public void onItemClick(int contentIndex)
    {
        // Negative positions are ignored; otherwise the row is played through the service.
        if (contentIndex < 0)
            return;
        
        playTrackAtIndex(contentIndex);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320853_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code used when the settings screen for modifying system settings is
        // opened. On return the parked ringtone request continues if the permission is now
        // granted; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager exist before any refreshPlaylistView call. Saved state is
     * restored before the playlist decision reads showingTrackInfo. The theme is applied last,
     * when all tinted views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ViewStub stub;
        int titleId = R.string.Audio320853_activity_title;
        
        setToolbarTitle(titleId);
        stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated id set, the inflated controls keep the id from their own layout,
            // which onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);

        boolean restoringTrackInfo = false;
        
		// Restores the dialog snapshot, the title and the refresh flags; a pending track info item
		// also counts as restoring, so the dialog's data is not discarded by a reload.
		if (savedInstanceState != null)
        {
            String trackInfo = null;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            trackInfo = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = trackInfo;
            
            AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfoItem = item;
            
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            int trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = trackInfoScroll;

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent startIntent = getIntent();
        
        // The launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the autoplay.
        if (startIntent != null && savedInstanceState == null)
        {
            int trackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = trackIndex;
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayFirst = false;
        
        // When the manager is not already loading: an expandable playlist is loaded from the saved
        // file, with a one-day maximum age unless a track info dialog is showing or being
        // restored, in which case 0 is passed. A non-expandable playlist is built directly from
        // the resource arrays and shown at once.
        if (! Audio320853_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320853_track_types, R.array.Audio320853_track_files);
            
            if (playlistExpandable)
            {
                needRefresh = true;
                
                loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio320853/playlist_771580_688754_320853";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio320853_track_files, R.array.Audio320853_track_titles, 
					   R.array.Audio320853_track_descriptions, R.array.Audio320853_track_types);
                playlistExpander.expandMode = ExpandMode.AUTOMATIC;
                ShuffleMode itemShuffle = getShuffleMode();
                playlistExpander.shuffleMode = itemShuffle;
                RepeatMode itemRepeat = getRepeatMode();
                playlistExpander.repeatMode = itemRepeat;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running, and its result will arrive by broadcast; only the refresh
            // flag is computed, on a fresh start, and the animation resumes if the manager is
            // expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320853_track_types, R.array.Audio320853_track_files);
                needRefresh = playlistExpandable;
            }
            
            if (Audio320853_PlaylistManager.isExpanding(this))
                updateRefreshAnimation();
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null)
            rotation = display.getRotation();
        
        applyTheme(-1);
    }
    
    /**
     * Id 2 builds the track info dialog from audio_track_info; confirming or cancelling it clears
     * showingTrackInfo. Id 3 is the indeterminate progress dialog shown while info is fetched;
     * cancelling it cancels the task and removes the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = textEntryView;
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = trackInfoBuilder.setView(textEntryView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
                    {
						showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
					@Override
					public void onCancel(DialogInterface dialog)
                    {
						showingTrackInfo = false;
                    }
                }).create();
                
                break;
            }
            
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        
        return dialog;
    }
    
    /**
     * The share item is pinned to the toolbar or removed according to shareOptionVisible. The
     * refresh item is kept only when needRefresh is set; if an animation was requested earlier, it
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareOptionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressWhenReady)
                updateRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy()
    {
        // The running info task is cancelled so it does not deliver into a destroyed activity; the
        // service reference is dropped here as well.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Repeat choices are handled only when a playlist exists. The shuffle choices apply the mode
     * but leave handled false, so super.onOptionsItemSelected still sees them. Share prefers the
     * service's now-playing text, then the local current item, then a generic line with the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        
        switch (itemId)
        {
            case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                handled = true;
                break;
            }
            
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            }
            
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
                    startService(intent);
                }
                
                handled = true;
                break;
            }
            
            case R.id.share:
            {
                String nowPlaying = "";
                boolean serviceOK = false;
                
                if (audioService != null)
                {
                    if (audioService.hasTrack())
                    {
                        serviceOK = true;
                        String itemTitle = audioService.getNowPlayingText();
                        
                        if (itemTitle != null)
                        {
                            if (itemTitle.length() > 0)
                            {
                                // The no_track placeholder is not shared as a title; a remote
                                // current item still appends its uri below.
                                if (! itemTitle.equals(getString(R.string.no_track)))
                                    nowPlaying = getString(R.string.listening_to, itemTitle);
                            }
                        }
                        
						AudioItem currentItem = audioService.getCurrentItem();
                        boolean isStream = currentItem == null ? false : currentItem.isRemote();
                        
                        if (isStream)
						{
							String mediaUri = currentItem.uri;
							
							if (nowPlaying.length() > 0)
                                nowPlaying += " ";
                            
                            nowPlaying += mediaUri;
                        }
                    }
                }
                
                // Without a track in the service, the text comes from the local playlist's current
                // item, if any.
                if (! serviceOK)
                {
                    if (playlist != null)
                    {
                        int currentIndex = playlist.getCurrentIndex();
                        
                        if (currentIndex != -1)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							nowPlaying = formatNowPlaying(currentItem);
                        }
                    }
                }
                
                if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, 
						AppInfo.getAppName(this, themeColor));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                
                handled = true;
                break;
            }
			
            default:
            {
                break;
            }
        }
        
        if (! handled)
        {
            boolean handledByParent = super.onOptionsItemSelected(item);
            
            if (handledByParent)
                return true;
            
            return false;
        }
        
        return true;
    }
    
    @Override
    protected void onPause()
    {
        // Saves the list position and playback state whenever the screen leaves the foreground.
        super.onPause();
        
        savePlaybackState();
        configChanging = false;
    }
    
    /**
     * For id 2, each row (title, artist, album, year, shoutcast, description) is shown only when
     * its field is non-empty, with the title falling back to track_has_no_title. For id 3, the
     * task that fills those fields is chosen and started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleTextView = null;

					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						
						if (titleTextView != null)
						{
							String textToSet;
							
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								textToSet = trackInfoTitle;
							else
							{
								int titleId = R.string.track_has_no_title;
								textToSet = getString(titleId);
							}
							
							titleTextView.setText(textToSet);
                    }
                    
                    TextView artistTextView = null;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						
						if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
					{
                        if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
                    }
					
                    TextView albumTextView = null;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						
						if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
					{
                        if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
                    }
					
                    TextView yearTextView = null;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						
						if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
					{
                        if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
                    }
					
                    TextView shoutcastTextView = null;
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						
						if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
					{
                        if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
                    }
					
                    TextView descriptionTextView = null;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						
						if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            
                            if (scrollView != null)
                            {
                                // The scroll is posted because the description's new text is not
                                // laid out yet; scrolling at once would be clamped to the old
                                // height.
                                scrollView.post(new Runnable() 
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
					{
                        if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = gettingTrackInfoItem;
            
            // With no item to describe, an Audio320853UnableToGetTrackInfoRunnable is posted to
            // the main thread.
            if (item == null)
            {
				if (mainHandler != null)
                {
                    mainHandler.post(new Audio320853UnableToGetTrackInfoRunnable(this));
                }
            }
            else
            {
                // For a live source: a uri that differs from lastBadHtml starts a MetadataTask on
                // it, while a uri equal to it goes straight to showTrackInfo with the empty
                // metadata, which shows only title and description.
                if (item.source.isLive())
                {
                    String artistAndTitle = item.uri;
                    boolean isNew = isNewHtml(artistAndTitle);
                    
                    if (isNew)
                    {
                        gettingTrackInfoItem = item;
                        Audio320853MetadataDownloadCallback listener = new Audio320853MetadataDownloadCallback(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        String[] params = new String[] { artistAndTitle };
                        task.execute(params);
                    }
                    else
                    {
                        TrackMetadata trackMetadata = TrackMetadata.empty();
                        showTrackInfo(item, trackMetadata);
                    }
                }
                else
                {
                    gettingTrackInfoItem = item;
                    Audio320853TrackInfoLoadedCallback listener = new Audio320853TrackInfoLoadedCallback(this, item);

                    // Asset tracks are opened through the AssetManager, while other tracks go to
                    // FileInfoTask by uri.
                    if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
                        
                        try
                        {
                            String mediaUri = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String assetFileName = mediaUri;
                            
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (playlistFolder != null && ! "".equals(playlistFolder))
                                assetFileName = playlistFolder + "/" + mediaUri;
                            
                            AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
                            AssetFileDescriptor[] params = new AssetFileDescriptor[] { descriptor };
                            task.execute(params);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Audio320853ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
					{
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        String[] params = new String[] { item.uri };
                        task.execute(params);
                    }
                }
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; any repeat value other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenuRef = shuffleMenuItem.getSubMenu();
            
            if (shuffleMenuRef != null)
            {
                ShuffleMode itemShuffle = getShuffleMode();
                int itemId = itemShuffle == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenuRef.findItem(itemId);
                
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenuRef = repeatMenuItem.getSubMenu();
            
            if (repeatMenuRef != null)
            {
                RepeatMode itemRepeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                
                switch (itemRepeat)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    
                    default:
                        break;
                }
                
                MenuItem repeatItem = repeatMenuRef.findItem(itemId);
                
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone,
        // notification and alarm. The parked request is cleared afterwards for every code, granted
        // or not.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }
    
    /**
     * On return to an expandable playlist, an expanded but unsaved playlist is expanded again, and
     * a saved one is reloaded from the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio320853_PlaylistManager.readStatus(this);
            
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
		super.onResume();
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Keeps a pending fetch so the recreated activity can show the progress dialog and restart
        // the task for the same item.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the key is not written and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollViewRef = trackInfoView.findViewById(R.id.scrollview);
                
                if (scrollViewRef != null)
                {
                    trackInfoScrollY = scrollViewRef.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Reads the player type, binds to AudioService unless a bind is already bound or pending,
     * registers the three receivers on the local broadcast manager, and refreshes the mini player.
     * Broadcasts sent while stopped are missed, so this refresh catches up from the service's
     * current state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (! serviceBound)
        {
            if (! bindRequested)
            {
                bindRequested = true;
                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START",
					null, this, AudioService.class);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives
                // later in playbackConnection.onServiceConnected.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		refreshPlayerUi();
    }
    
    /**
     * Stores the first fully visible row (0 when none is fully visible) so refreshPlaylistView can
     * scroll back to it, plus the playlist's state name and current index.
     */
    private void savePlaybackState()
    {
		if (layoutManager == null)
			return;
		
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (listIndex == -1)
			listIndex = 0;
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		
		if (settings != null)
		{
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
				editor.putInt("listIndex", listIndex);
				
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
            }
        }
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service, unregisters the receivers and stops the blink and the refresh
     * animation. The cached seek bar and title views are nulled so later lookups find them again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
		{
			if (! Audio320853_PlaylistManager.isSaving(this))
				savePlaylist();
        }
        
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        // bindRequested is included so a bind that never connected is still released.
        if (serviceBound || bindRequested)
        {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }
        
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		stopBlinking();
		trackTitleView = null;
        seekBar = null;
		
		stopRefreshAnimation();
    }
    
    /**
     * A swatch of -1 leaves the controls background alone; applyTheme runs either way with the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }
        
        applyTheme(themeColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        int resId = R.layout.audio_main;
        setContentView(resId);
    }
    
    /**
     * -1 means use the text colour of the toolbar theme attribute; any other value becomes
     * activeColor itself. inactiveColor starts equal to activeColor and becomes the theme's
     * secondary colour when the theme resolves. Controls and labels get activeColor, while the
     * shuffle and repeat indicators get inactiveColor until their update methods retint them.
     */
    private void applyTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            
            if (theme != 0)
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
        }
        else
            this.activeColor = swatchColor;
        
        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        
        if (theme != 0)
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), this.activeColor);
        
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.pause);
        
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        
        if (textView != null)
            textView.setTextColor(this.activeColor);
		
		textView = (TextView) findViewById(R.id.time_current);
        
        if (textView != null)
            textView.setTextColor(this.activeColor);
		
		imageView = (ImageView) findViewById(R.id.prev);
        
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.next);
        
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (imageView != null)
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (imageView != null)
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView) findViewById(R.id.time_total);
        
        if (textView != null)
            textView.setTextColor(this.activeColor);
    }
    
    /**
     * Start playback of playlist track at given index.
     */
    private void playTrackAtIndex(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        
        if (recyclerAdapter != null)
            audioItem = (AudioItem) ((PlaylistAdapter)recyclerAdapter).getItem(trackIndex);
        
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;
            
            // If the connection was lost, the play intent is also used to bind; the UI then
            // refreshes in onServiceConnected instead of here.
            if (! serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }
    
    /**
     * Stop playback indicator blinking.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Blinks current time indicator while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() 
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    
    /**
     * Update seek bar and current time with playback position.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Parks the request and asks the user to open the settings screen for modifying system
     * settings for this package. The result returns through onActivityResult with request code 50.
     * Declining or cancelling drops the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int listPosition)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = listPosition;
        String dialogMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        
                        Uri packageNameRef = Uri.parse("package:com.evnelia.moba.ml.yuassana");
                        intent.setData(packageNameRef);
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        
        showConfirmDialog(dialogMessage, dialogListener, cancelListener);
    }
    
    /**
     * Show confirmation dialog with a message.
     */
    private void showConfirmDialog(String alertTitle, DialogInterface.OnClickListener onClickListener, 
            DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog appAlertDialog = new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(alertTitle).setPositiveButton(android.R.string.ok, onClickListener).
			setNegativeButton(android.R.string.cancel, onClickListener).
			setOnCancelListener(cancelListener).create();
		appAlertDialog.show();
	}
    
    /**
     * The ringtone code doubles as the permission request code, so onRequestPermissionsResult can
     * tell which type to set. Without storage permission a rationale dialog or the system prompt
     * runs first; with it, the sound is set at once and the parked request cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int listPosition)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = listPosition;
        String writeAccess = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int storagePermissionStatus = ContextCompat.checkSelfPermission(this, writeAccess);
        
        if (storagePermissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeAccess))
            {
                String alertMessage = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() 
                {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
                        switch (whichButton)
                        {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                            
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                String[] requestedPermissions = new String[] { permissionName };
                                // pendingRequestCode holds the code saved on entry to this method,
                                // since the listener runs later.
                                ActivityCompat.requestPermissions(Audio320853.this, requestedPermissions, pendingRequestCode);
                                break;
                            }
						}
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
                    @Override
                    public void onCancel(DialogInterface dialog)
				{
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
                    }
                };
                
                showConfirmDialog(alertMessage, onClickListener, cancelListener);
            }
            else
            {
                String[] requestedPermissions = new String[] { writeAccess };
                ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
				{
					setRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                
                case 2:
				{
					setRingtone(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                
                case 3:
				{
					setRingtone(listPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
            }
            
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }
    
    /**
     * Null or empty messages are ignored; the single toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String msg)
    {
        if (msg != null)
        {
            if (msg.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                
                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Re-reads the seek bar, which onStop nulls. With no service or another playlist active,
     * everything resets to 0:00 and no_track. Otherwise the seek bar range and times come from the
     * service, the title is refreshed if missing or still no_track, the progress loop starts if
     * playing, and a new seek listener is installed.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            if (audioService == null || (! isPlaylistActive()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The service's title replaces the current one only when the view has not been
                    // looked up yet, nothing is stored, or the stored text is the no_track
                    // placeholder; a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null)
                    {
                        String playingTitle = audioService.getNowPlayingText();
                        setTrackTitle(playingTitle);
                    }
                    else if (statusText.equals(getString(R.string.no_track)))
                    {
                        String playingTitle = audioService.getNowPlayingText();
                        setTrackTitle(playingTitle);
                    }
                    
                    int pos = audioService.getPosition();
                    
                    if (pos != -1)
                    {
                        String posStr = TimeFormatter.format(pos);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(posStr);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int dur = audioService.getDuration();
                    
                    if (dur != -1)
                    {
                        String durStr = TimeFormatter.format(dur);
                        setTotalTimeText(durStr);
                    }
                    else
                        setTotalTimeText("0:00");
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service, and only when this playlist is the
                        // active one; the time label follows the thumb either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                    audioService.seekTo(progress);
                                
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * When the refresh item is not built yet, progressWhenReady is set so onCreateOptionsMenu
     * starts the animation later; when it exists, it is expanded now and the flag cleared.
     */
    private void updateRefreshAnimation()
    {
        boolean restarting = false;
        
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        else
            restarting = true;
        
        progressWhenReady = restarting;
    }
    
    /**
     * Also clears progressWhenReady so a menu rebuilt later does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        
        progressWhenReady = false;
    }
    
    /**
     * Get whether or not device has telephony service.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return hasPhoneService;
    }
    
    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.action.LOAD", null, this, Audio320853_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320853_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }
    
    /**
     * The playlist is published to the manager's static slot before the SAVE intent is started.
     */
    private void savePlaylist()
    {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager.action.SAVE", null, this, Audio320853_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320853_playlist.json");
		Audio320853_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
	
}
