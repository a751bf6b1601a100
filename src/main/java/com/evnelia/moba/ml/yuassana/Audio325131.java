/*
 * Screen that lists one playlist's tracks, plays them through a bound AudioService, and asks
 * AudioCacheService to download, delete or reset cached copies. A plain playlist is built straight
 * from resource arrays. An expandable one is loaded, expanded and saved by the
 * Audio325131_PlaylistManager service, which returns its result through a static last-playlist
 * slot and a local broadcast that PlaylistManagerReceiver applies. Playback state arrives by local
 * broadcasts and by one-second polling, and most updates are gated on the service holding the same
 * playlist as this screen. Receivers and the playback binding are set up in onStart and released
 * in onStop, and shuffle and repeat modes live in shared preferences. A track's context menu can
 * hand it to SetRingtoneService after a two-step permission flow, share its text, or open an info
 * dialog fed by background tasks.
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

public class Audio325131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable passes this activity and the key "material" to
	 * it.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Listens for the playback service's local broadcasts and is registered only between onStart
	 * and onStop. Every broadcast is dropped unless the service's playlist isSameAs the one shown
	 * here, so another playlist playing never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AudioService.PlaybackState state;

			String action = intent.getAction();

			if (false == isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
			{
				String stateExtra = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");

				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws when the extra is missing or is not a PlaybackState name, so
				// senders must always put a valid name.
				state = AudioService.PlaybackState.valueOf(stateExtra);
				switch (state)
				{
					// Preparing means a new track is about to start: the title comes from the
					// service, the pause button shows, and the seek bar and clock go back to zero.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// refreshPlaybackUi reads the duration and position, and it restarts the
					// one-second progress polling because the service now reports playing.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// A pause starts the blink timer so the current time flashes; the other states
					// call stopBlinking, which leaves it visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (null != blinkController)
						{
							blinkController.start();
						}
						break;

					// onStop sets seekBar to null, so a Stopped broadcast that arrives before any
					// refresh looks the view up again before resetting it.
					case Stopped:
						if (null == seekBar)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it is not already the no-track text, so
						// that placeholder survives a stop.
						if ((null != statusText) && (false == statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

				}
				// The list is redrawn after every state change so each row is rebound against the
				// service's new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();

			}
			else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when absent and is shown only when the seek bar
				// exists.
				if (null != seekBar)
				{
					int current = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(current);
					setCurrentTime(TimeFormatter.format(current));
				}
			}
			else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track placeholder. Non-empty text that
				// arrives while the service is stopped becomes an empty title. If the current
				// title is null or the placeholder, the new text is shown as sent.
				if ((null == text) || (0 == text.length()))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (AudioService.PlaybackState.Stopped == audioService.getPlaybackState()))
				{
					if ((statusText != null) && (false == statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the title as it was.
				String errorMsg = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				if (null != errorMsg)
				{
					setTrackTitle(errorMsg);
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Builds share text for one item and passes it as the argument of the listening_to string. The
	 * note is the title, then album, artist and year in parentheses joined by commas, then the uri
	 * for remote items. For title "Song", album "A", no artist and year "2001" the note is "Song
	 * (A, 2001)". An item without a title falls back to its uri. A null item, or one with neither
	 * title nor uri, gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String musicNote = "";
		boolean haveAlbum = false;
		boolean haveArtist = false;
		boolean haveSeason = false;

		if (item != null)
		{
			String title = item.title;

			StringBuilder builder;

			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String season = item.year;

				if ((album != null) && (album.length() > 0)) haveAlbum = true;
				if ((artist != null) && (artist.length() > 0)) haveArtist = true;
				if ((season != null) && (season.length() > 0)) haveSeason = true;
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so "Song" with none of them stays "Song".
				if ((haveAlbum) || (haveArtist) || (haveSeason))
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", ";
							title += artist;
						}
						if (haveSeason)
						{
							builder = new StringBuilder();
							builder.append(title);
							builder.append(", ");
							builder.append(season);
							title = builder.toString();
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveSeason)
						{
							builder = new StringBuilder();
							builder.append(title);
							builder.append(", ");
							builder.append(season);
							title = builder.toString();
						}
					}
					else if (haveSeason)
					{
						// With only a year no comma is added: "Song" and "2001" give "Song
						// (2001)".
						builder = new StringBuilder();
						builder.append(title);
						builder.append(season);
						title = builder.toString();
					}
					title += ")";
				}
				// For remote items the uri follows after a space, e.g. "Song (A) http-uri", so the
				// shared text carries the address of the stream.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				musicNote = title;
			}
			else
			{
				// A title-less item shares only its uri; with no uri either, the note stays empty.
				if ((item.uri != null) && (item.uri.length() > 0))
					musicNote = item.uri;
			}
		}

		return getString(R.string.listening_to, musicNote);
	}

	/**
	 * Handles the playlist manager's results. The playlist itself is not in the intent; it is read
	 * from Audio325131_PlaylistManager.getLastPlaylist(), and the shuffle and repeat modes saved
	 * in preferences are applied over it before it is shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// resumeService is decided before the field is replaced. It is true when the
				// service has no playlist or holds one that isSameAs the shown playlist, and then
				// the service is given the new playlist again with startIndex 0.
				boolean resumeService = false;

				if (audioService == null)
				{
				}
				else if ((null == audioService.getPlaylist()) || (audioService.getPlaylist().isSameAs(playlist)))
				{
					resumeService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist result = Audio325131_PlaylistManager.getLastPlaylist();
				// A missing result returns early, leaving the list, the icons and the saved file
				// as they were.
				if (null == result) { return; }

				playlist = result;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

				refreshTrackList();

				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
				// Only the loaded path saves here; the expand request already asks the manager to
				// save through SAVE_AFTER_EXPANDING.
				savePlaylist();

				if (resumeService)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}

				// After a load the controls are refreshed, and a paused service on this playlist
				// starts the blinking clock just as a Paused broadcast would.
				refreshPlaybackUi();
				if (audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (null != blinkController)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so the list is built again from the resource
				// arrays through the manager's expand action.
				expandPlaylist();
			}
			else if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded branch, except the result is not saved here, and the
				// refresh animation is stopped even when no result came back.
				boolean resumeService = false;

				if (audioService == null)
				{
				}
				else if ((null == audioService.getPlaylist()) || (audioService.getPlaylist().isSameAs(playlist)))
				{
					resumeService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist result = Audio325131_PlaylistManager.getLastPlaylist();

				if (null != result)
				{
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (resumeService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expanding error needs handling: it stops the refresh animation that
				// expandPlaylist started. Load and save errors are ignored. valueOf throws if the
				// status name is not a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if ((null != statusName))
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						default:
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}

		}
	}

	// Keeps the service's playlist consistent with the given playlist with regard to the current track.
	private void syncServicePlaylist(Playlist result)
	{
		// Without a bound service or without a result there is nothing to sync.
		if ((audioService != null) && (null != result))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// checkState is called before matches on every path that compares
				// contents here.
				Playlist.checkState();
				// matches compares against the field playlist, not against result, so the
				// check uses the activity's previous copy.
				if (false == servicePlaylist.matches(playlist))
				{
					// When the contents differ and the service holds a different playlist
					// altogether, the service keeps its own list and setPlaylist is skipped.
					if (false == servicePlaylist.isSameAs(result))
					{
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or does not point at the item the service is
					// really playing in result, the item is looked up again in result, first by
					// identity and then by uri.
					if ((-1 == currentTrack) || (false == AudioItem.areSame(result.getItem(currentTrack), audioService.getCurrentItem())))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (null != audioItem)
						{
							currentTrack = result.indexOf(audioItem);
							if (-1 == currentTrack)
							{
								currentTrack = result.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					// An index still -1 or out of range leaves result's current index unchanged.
					if (result.isValidIndex(currentTrack))
					{
						result.setCurrentIndex(currentTrack);
					}
				}
				// playbackState is copied even when the contents were equal, so the saved state
				// reflects the service.
				result.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, so a fresh service adopts result from
			// its first entry.
			audioService.setPlaylist(result);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Used by refreshTrackList to scroll back to the saved row and by savePlaybackState to record
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it. It is saved across recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo, and the share fallback passes it when
	 * asking for the app name.
	 */
	int accentColor = -1;
	private boolean playlistExpandable;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * When true, the first track plays once both the playlist and the service are ready; it is
	 * cleared after one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * The playlist shown. It may be replaced by the service's copy on connect, or by the manager's
	 * result after a load or an expansion.
	 */
	private Playlist playlist;
	protected RecyclerView trackList;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTrackTitle. It is kept even while the view is missing and is compared
	 * with the no-track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	private TextView trackTitleView;
	/**
	 * Starting values for selectedColor and normalColor, replaced by applyToolbarColors.
	 * selectedColor tints the active controls and normalColor tints inactive shuffle and repeat
	 * icons.
	 */
	private int selectedColor = -536870913;
	private int normalColor = -536870913;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	/**
	 * bindRequested marks that bindService has already been called, so onStart does not bind twice
	 * before onServiceConnected sets serviceBound. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean retainingConfig;
	private boolean blinkVisible = false;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once, by onServiceConnected or by refreshTrackList, whichever finds both playlist and
	 * service first.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSession pendingTask;

	private View trackInfoView;
	/**
	 * Contents of track-info dialog 2. The info callbacks and runnables fill these fields,
	 * onPrepareDialog reads them, and onSaveInstanceState saves them so the dialog can be filled
	 * again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 shows. onPrepareDialog reads it for id 3,
	 * and it is saved under GettingTrackInfo so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Written by the metadata callback's onError and read by differsFromLastBad; volatile makes a
	 * write seen by every thread at once.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Gives the package's callback classes access to the private showTrackInfo.
	 */
	static void showTrackInfo(Audio325131 audio, AudioItem item, TrackMetadata trackMetadata)
	{
		audio.showTrackInfo(item, trackMetadata);
	}

	/**
	 * Each of these static setters stores 0 or null on the given activity and returns the value it
	 * just stored.
	 */
	static int resetTrackInfoScrollY(Audio325131 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Audio325131 audio)
	{
		audio.pendingTrackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio325131 audio)
	{
		audio.trackInfoTask = null;
		return null;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio325131_activity_title); }

	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        final String action = intent.getAction();
	        if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) 
	        {
	        }
	        else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action))
	        {
	        }
	    }
	}

	/**
	 * Connection to AudioService. The service comes from the binder's serviceRef, and since get()
	 * may give null, later steps check audioService again.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (null != blinkController)
						{
							blinkController.start();
						}
					}
				}
			}
			// If the service has no playlist or an empty one, it is given this one without
			// autoplay. If it already holds the same playlist, the activity adopts the service's
			// copy so both share one object and the adapter shows it.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Adopt the service's copy of this playlist.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A pending autoplay from the launch intent runs here, now that the service
				// exists; an explicit index wins over autoPlayPending, which would play the first
				// track.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Connection to AudioCacheService. On connect the service is told to switch to
	 * "audio_cache.dat" and then to load this screen's own cache file; a disconnect drops
	 * pendingTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.loadCache("Audio325131_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingTask = null;
		}

	};

	/**
	 * Each tick shows or hides the current-time text, then flips blinkVisible, so successive ticks
	 * alternate visible and invisible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (null != currentTimeView)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = (false == blinkVisible);
			}
		}
	});

	/**
	 * Polls the service position every 1000 ms. A position of -1 shows 0:00, and the runnable
	 * reposts itself only while the service is playing, so it stops on its own after a pause or
	 * stop. refreshPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (null != audioService)
			{
				if (null != seekBar)
				{
					int current = audioService.getPosition();
					if (-1 != current)
					{
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					}
					else
					{
						seekBar.setProgress(current);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * True only with a bound service, a playlist, and a service playlist that isSameAs it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if ((null != audioService) && (null != playlist))
		{
			if (playlist.isSameAs(audioService.getPlaylist()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * From API 23 (M) writing system settings needs a user grant, checked with
	 * Settings.System.canWrite; older releases always allow it.
	 */
	private boolean canWriteSettings()
	{
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Ringtone request waiting for a permission answer (1 ringtone, 2 notification, 3 alarm) and
	 * its track; -1 means none. Both are reset on every decline, cancel and finished attempt.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Second step of setting a sound, after the write-settings grant. With storage permission
	 * granted, the sound is set at once. Otherwise a rationale dialog asks before the system
	 * prompt, or the prompt comes directly. requestType doubles as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void setRingtoneWithPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, 
		        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
		        != PackageManager.PERMISSION_GRANTED) 
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which) 
						{
						case DialogInterface.BUTTON_POSITIVE: // Yes button clicked
							ActivityCompat.requestPermissions(Audio325131.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // No button clicked
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else 
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
	    else 
	    {
	    	// Any requestType other than 1, 2 or 3 sets nothing but still clears the pending
	    	// request.
	    	switch (requestType)
	    	{
	    	case 1:
	    		startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case 2:
	    		startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case 3:
	    		startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
	    		break;
	    	}
	    	pendingRequestType = -1;
			pendingTrackIndex = -1;
	    }
	}

	/**
	 * Explains the need for the grant and, on OK, opens the system write-settings screen for this
	 * package with request code 50. onActivityResult then continues with the stored request type
	 * and track.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) 
				{
				case DialogInterface.BUTTON_POSITIVE: // Yes button clicked
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE: // No button clicked
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which value; back or a tap
	 * outside the dialog goes to cancelListener instead.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Each entry's group id is its action and its item id is the track position, which
	 * onContextItemSelected reads back. Invalid positions get no menu. The track-info entry needs
	 * an item, and the ringtone entry needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (null == playlist) return;
		if (false == playlist.isValidIndex(position)) return;
		AudioItem audioItem = playlist.getItem(position);
		if (null != audioItem)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled)
		{
			if (hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on group id and uses the item id as the track position. An id of -1 and any
	 * unknown group go to super. Groups whose conditions fail fall through to the final return, so
	 * they still count as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent shareIntent = null;
		int position = item.getItemId();
		if (position != -1)
		{
			Intent intent;
			switch (item.getGroupId())
			{
				// Ringtone, notification and alarm share one path: without write-settings
				// permission the user is sent to grant it first, otherwise the storage permission
				// step follows. The number passed on is the request type.
				case 1:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				// Shares the item's now-playing text as plain text with ACTION_SEND; an empty text
				// is replaced by the app name in the listening_to string.
				case 4:
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
								String strTextToSend = buildNowPlayingText(selectedItem);
								if (strTextToSend.length() == 0)
								{
									strTextToSend = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, strTextToSend);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				// Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for
				// it.
				case 6:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							selectedItem.source.isLive();
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				// Download and play, for downloadable items that are not live. A PLAY intent for
				// this track and playlist, with a second pending intent that reloads the playlist
				// file, is wrapped in a PendingIntent and handed to the cache service as its
				// autoplay intent.
				case 11:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (selectedItem.isDownloadable())
							{
								if (false == selectedItem.source.isLive())
								{
									// IdGenerator.next() gives each PendingIntent its own request
									// code, so the system does not treat it as equal to an earlier
									// one and reuse that one's extras.
									int requestID = IdGenerator.next();

									String filename = "Audio325131_playlist.json";

									Intent intentNowPlaying = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);

									intentNowPlaying.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
									intentNowPlaying.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

									intentNowPlaying.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", playlist.id);

									intentNowPlaying.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio325131_PlaylistManager.getPrefix());

									if ((selectedItem != null) && (selectedItem.title != null))
									{
										if (false == selectedItem.title.isEmpty())
											intentNowPlaying.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", selectedItem.title);
									}

									Intent intentLoadPlaylist = Audio325131_PlaylistManager.createLoadIntent(this, filename);

									PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), intentLoadPlaylist, 0);

									intentNowPlaying.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

									PendingIntent pendingIntent = PendingIntent.getService(this, requestID, intentNowPlaying, 0);
									if (null != pendingIntent)
									{
										// With a bound cache service the download is called
										// directly; otherwise the same request goes to the service
										// as a DOWNLOAD intent.
										if (cacheService != null)
										{
											cacheService.download(selectedItem.uri, false, true, pendingIntent);
										}
										else
										{
											intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
											intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
											intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(intent);
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}

									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
							}
						}
					}
					break;
				// Download without autoplay, for the same kind of items.
				case 12:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (selectedItem.isDownloadable())
							{
								if (false == selectedItem.source.isLive())
								{
									if (cacheService != null)
									{
										cacheService.downloadFile(selectedItem.uri);
									}
									else
									{
										intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
										startService(intent);
									}
									return true;
								}
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens and the menu
				// still reports the item as handled.
				case 13:
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop are sent only when the chosen row is the service's current track
				// of this playlist; startIndex and autoplay are reset first.
				case 16:
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;
				// Restarts the track from zero. For the playing track it also seeks the player to
				// 0; for any other track only its stored progress is reset, which needs the cache
				// service. The list redraws only when something changed.
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean changedProgress = false;
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							changedProgress = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(position), 0);
								changedProgress = true;
							}
						}
						if (true == changedProgress)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (null != adapter)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Deletes the cached copy, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(selectedItem.uri);
							}
							else
							{
								intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Final step of setting a sound. It needs mounted external storage, a valid index, a track
	 * that is not live and, for a ringtone, a phone radio. SetRingtoneService then receives the
	 * item, the playlist's folder and the type. Each failed check shows a toast instead.
	 */
	private void startSetRingtone(int trackIndex, int type)
	{
		// Make sure the SD card is mounted, or we won't be able to save the file to it.
		String cardState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(cardState)) 
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null)
				{
					if (selectedItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						// A ringtone on a device without a phone radio is refused; notification
						// and alarm sounds still work there.
						if ((hasPhoneService() == false) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else 
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
	 * callers pass only these three.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int labelId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Looks the view up on first use and caches it; when the layout has none, the text is dropped.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Applies the mode to the shown playlist and to the service's one, shuffling when switching to
	 * SHUFFLE. The service's list is shuffled only when hasSameOrder reports an order different
	 * from the shown playlist's; with no shown playlist it is always shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (servicePlaylist.hasSameOrder(playlist) == false)
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Saved under PLAYLIST_MODE, which getShuffleMode reads back as the current mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// The options menu passes null, so only the toolbar toggle shows a toast.
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only tints the icon with selectedColor; SEQUENTIAL and any other mode restore the
	 * drawable and use normalColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sends the mode to the service, stores it on the playlist, updates the icon and saves it
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in normalColor, ALL_TRACKS the same icon in selectedColor, and
	 * ONE_TRACK the repeat-one icon in selectedColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{

		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this,
				        R.attr.colorPrimary));
				imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Chooses the control colors. A color of -1 means the text color of the toolbar theme, when
	 * that attribute resolves. normalColor is then derived from selectedColor through the theme's
	 * secondary color, or equals it when there is no theme.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
				selectedColor = color;
			}
		}
		else
		{
			selectedColor = color;
		}
		// With color -1 and no toolbar theme, selectedColor keeps its earlier value.
		normalColor = selectedColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), selectedColor);
		}
		// Play, pause, prev, next and the time and title texts use selectedColor; the shuffle and
		// repeat indicators use normalColor.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(selectedColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(selectedColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(selectedColor);
		}
	}

	/**
	 * The playlist is not put in the intent. It is handed over through the static setLastPlaylist,
	 * which must run before the SAVE service starts.
	 */
	private void savePlaylist()
	{
		String filename = "Audio325131_playlist.json";

		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.SAVE", null, this, Audio325131_PlaylistManager.class);

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);

		Audio325131_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);

	}

	private void expandPlaylist()
	{
		String filename = "Audio325131_playlist.json";

		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio325131_PlaylistManager.class);

		// Seeds the manager with a playlist built from the key, the current modes and this class's
		// name as id. The EXPAND request then names the track resource arrays and asks the manager
		// to save afterwards. The answer arrives as a PLAYLIST_EXPANDED broadcast.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio325131/playlist_771580_688754_325131";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio325131_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325131_track_files);

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325131_track_titles);

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325131_track_descriptions);

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325131_track_types);

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Stopped again by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved json file with the given maximum age in milliseconds. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		String filename = "Audio325131_playlist.json";

		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.LOAD", null, this, Audio325131_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * With the refresh item present, its action view is expanded now and nothing is left pending.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Start the animation once the menu item exists.
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * statusText is set even when the view cannot be found, so later checks and
	 * onSaveInstanceState still see the latest title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (null == trackTitleView)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, then, if the adapter has an item there and the service is
	 * bound, gives the service this playlist and starts PLAY at that index. Without a service
	 * nothing plays.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		if (null != adapter)
		{
			selectedItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if (selectedItem != null)
		{
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If the connection is not up yet, the same intent is used to bind; otherwise the
				// controls refresh at once.
				if (false == serviceBound)
				{
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when asked for and the service is
	 * on this playlist.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		if (isPlayingThisPlaylist() == false)
		{
			showPauseButton = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * path is a cache entry's fileName, which the cache service turns into a full path before the
	 * file check. The result is false without a bound cache service or with a null or empty name.
	 */
	private boolean cachedFileExists(String path)
	{
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Modes are kept in this named preferences file. List position and player state go to the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win, and the saved name defaults to SEQUENTIAL, so mode is null only when
	 * getPrefs returns null; only then are the playlist, the service and SEQUENTIAL tried in turn.
	 * A stored name that is no longer a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode, with REPEAT_MODE and OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the row saved by savePlaybackState.
	 */
	private void refreshTrackList()
	{
		if (trackList == null) return;

		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio325131));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending autoplay plays only when the service is stopped, or paused on a different
		// playlist, so it never interrupts this playlist. Either way it is cleared, so it is tried
		// only once.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean resetServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (false == resetServicePlaylist)))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean resetServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (false == resetServicePlaylist)))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Re-reads the seek bar and brings every control in line with the service. Nothing happens
	 * when the layout has no seek bar.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (null != audioService)
			{
				if (isPlayingThisPlaylist())
				{
					seekBar.setEnabled(true);
					if (audioService.hasTrack())
					{
						seekBar.setMax(audioService.getDuration());
						// The service's text replaces the title only when the view has not been
						// looked up yet or the title is empty or the placeholder, so an error
						// message set earlier stays.
						if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// -1 from the service shows as 0:00, for position and duration alike.
						int current = audioService.getPosition();
						String currentTextValue = "0:00";
						if (-1 != current)
						{
							seekBar.setProgress(current);
							currentTextValue = TimeFormatter.format(current);
						}
						else
						{
							seekBar.setProgress(0);
						}
						setCurrentTime(currentTextValue);

						int total = audioService.getDuration();
						String totalTextValue = "0:00";
						if (-1 != total)
						{
							totalTextValue = TimeFormatter.format(total);
						}
						setTotalTime(totalTextValue);

						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
					// Only user drags seek the player, and only while this playlist is in the
					// service; changes made in code pass through.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override public void onProgressChanged(SeekBar seekBar, int current, boolean fromUser)
						{
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingThisPlaylist())
									{
										audioService.seekTo(current);
									}
									setCurrentTime(TimeFormatter.format(current));
								}
							}
						}
						@Override public void onStartTrackingTouch(SeekBar seekBar) { }
						@Override public void onStopTrackingTouch(SeekBar seekBar) { }
					});
					updatePlayPauseButtons(audioService.isPlaying());
					return;
				}
			}
			// Without a bound service playing this playlist, every control shows the stopped,
			// no-track state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (null != adapter)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise the time is left visible.
	 */
	private void stopBlinking()
	{
		if ((null != blinkController) && (null != currentTimeView))
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;
			int id = view.getId();
			switch (id)
			{
				// Play gives the service this playlist and starts at its current index, or at 0
				// without a playlist.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// With the service on this playlist, prev and next are sent to it. Otherwise they
				// only move the playlist's current index and redraw the list, without starting
				// playback.
				case R.id.prev:
					if (true == isPlayingThisPlaylist())
					{
						intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
						startService(intent);
						return;
					}
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (null != adapter)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (true == isPlayingThisPlaylist())
					{
						intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
						startService(intent);
						return;
					}
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (null != adapter)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				// Repeat cycles OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					break;
				default:
			}
		}
	}

	int displayRotation = -1;
	
	/**
	 * True when the phone type is anything but NONE; a missing TelephonyManager also counts as
	 * having a phone.
	 */
	private boolean hasPhoneService() 
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null == tm) 
		{
			return true;
		} 
		else 
		{
			return (TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType());
		}
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with the files on disk
	 * and with what the service plays. It returns whether anything changed, so onPostExecute can
	 * redraw. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio325131 activity;

		@Override
        protected final Object doInBackground(Object[] params)
        {
			boolean changedLibrary = false;

			// Without a playlist or a bound cache service there is nothing to check, and false is
			// returned.
			if ((activity.playlist == null) || (activity.cacheService == null))
			{
				if (activity.playlist != null)
				{
					if (activity.cacheService != null)
					{
					}
				}
				return Boolean.valueOf(changedLibrary);
			}
			boolean autoDownladingEnabled = NetworkUtils.isCacheAllowed();
			boolean manualDownladingEnabled = NetworkUtils.isDownloadAllowed();
			AudioItem nowPlaying = null;
			boolean isPlayingThisPlaylist = false;
			// nowPlaying is only a placeholder when another playlist plays; every use of
			// currentItem is also gated on isPlayingThisPlaylist.
			if (activity.audioService != null)
			{
				isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				if (isPlayingThisPlaylist)
				{
					nowPlaying = activity.audioService.getCurrentItem();
				}
				else
				{
					nowPlaying = AudioItem.empty();
				}

				int size = activity.playlist.size();
				for (int index = 0; index < size; index++)
				{
					if (isCancelled())
						break;
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null)
					{
						String uriStr = audioItem.uri;
						boolean currentItem = audioItem.matches(nowPlaying);

						// A cached flag is dropped when caching is not allowed or the file is
						// gone. A DOWNLOADED entry gets the flag if its file exists and caching is
						// allowed, and is reset to NONE otherwise.
						if (activity.cacheService.isItemReady(uriStr))
						{
							CacheItem item = activity.cacheService.getItem(uriStr);
							if (item.cached)
							{
								boolean fileValid = autoDownladingEnabled && activity.cachedFileExists(item.fileName);
								if (false == fileValid)
								{
									activity.cacheService.setItemFlag(uriStr, false);
									changedLibrary = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileValid = autoDownladingEnabled && activity.cachedFileExists(item.fileName);
								if (fileValid)
								{
									activity.cacheService.setItemFlag(uriStr, true);
								}
								else
								{
									activity.cacheService.setItemState(uriStr, CacheItem.CacheState.NONE);
								}
								changedLibrary = true;
							}
							CacheItem.CacheState state = item.state;
							// QUEUED entries start downloading only when manual downloads are
							// allowed and the item is downloadable and not live.
							if ((manualDownladingEnabled == true) && (state == CacheItem.CacheState.QUEUED))
							{
								if (audioItem.isDownloadable())
								{
									if (audioItem.source.isLive() == false)
									{
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								if ((false == isPlayingThisPlaylist) || (false == currentItem))
								{
									activity.cacheService.setItemState(uriStr, CacheItem.CacheState.STOPPED);
									changedLibrary = true;
								}
							}
						}

						// The current track's entry takes STREAMING, PLAYING or PAUSED from the
						// service; in any other state it is skipped.
						if (isPlayingThisPlaylist == true)
						{
							if (currentItem == true)
							{
								CacheItem.CacheState state;
								if(activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.cacheService.setItemState(uriStr, state);
								changedLibrary = true;
							}
						}
					}
				}
			}
			else
			{
				// Without the playback service only the file checks run, and rows needing no
				// change skip the changed flag through continue.
				int size = activity.playlist.size();
				for (int index = 0; index < size; index++)
				{
					if (isCancelled())
						break;
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null)
					{
						String uriStr = audioItem.uri;
						if (activity.cacheService.isItemReady(uriStr))
						{
							CacheItem item = activity.cacheService.getItem(uriStr);
							if (item.cached)
							{
								boolean fileValid = autoDownladingEnabled && activity.cachedFileExists(item.fileName);
								if (false == fileValid)
								{
									activity.cacheService.setItemFlag(uriStr, false);
								}
								else
								{
									continue;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileValid = autoDownladingEnabled && activity.cachedFileExists(item.fileName);
								if (fileValid)
								{
									activity.cacheService.setItemFlag(uriStr, true);
								}
								else
								{
									activity.cacheService.setItemState(uriStr, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}
							changedLibrary = true;
						}
					}
				}
			}
			return Boolean.valueOf(changedLibrary);
        }
        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
        	Boolean success = (Boolean)result;
			if (isCancelled())
				return;
			if ((true == success) && (activity.trackList != null))
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
        }
        @Override
        protected final void onCancelled()
        {
        }

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		boolean savedShowingTrackInfo = false;
		setToolbarTitle(R.string.Audio325131_activity_title);

		// The control bar comes from a ViewStub; with NO_ID the inflated view keeps the id from
		// its layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Tells the RecyclerView that item changes never alter its own size.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Keeps a value that was already set and reads the accent from AppInfo otherwise.
		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the info-dialog fields, the title and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so a recreated activity does not
		// autoplay again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent, because its
		// broadcast will bring the playlist. A fresh activity still works out whether the list is
		// expandable, to decide on the refresh item.
		if (Audio325131_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio325131_track_types, R.array.Audio325131_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio325131_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// An expandable playlist is loaded from its saved file through the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio325131_track_types, R.array.Audio325131_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge;
				if ((showingTrackInfo == false) && (gettingTrackInfo == false))
				{
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int. When an info dialog
					// is showing or loading, 0 is passed instead.
					maxAge = 24 * 60 * 60 * 1000; // 24 hours.
				}
				else
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that cannot expand is built straight from the resource arrays and
				// shown at once, without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio325131/playlist_771580_688754_325131";
				builder = builder.withResources(this, R.array.Audio325131_track_files, R.array.Audio325131_track_titles, R.array.Audio325131_track_descriptions, R.array.Audio325131_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();
				refreshTrackList();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout)); /* Ad for Main Layout */

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the toolbar theme's text color until onToolbarSwatchReady brings a swatch
		// color.
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. bindRequested stops a second
		// bind while the first connection is pending.
		if ((false == serviceBound) && (false == bindRequested))
		{
			bindRequested = true;
			Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if it is not already registered; onStop unregisters
		// them and sets them back to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the stopped state until onServiceConnected refreshes with real values.
		refreshPlaybackUi();
	}
	 
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if ((playlistExpandable) && (false == Audio325131_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService runs even when a bind was only requested, since bindService was already
		// called then.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Cancels a running info fetch and releases the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list position and player state on every pause.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Records the first fully visible row (0 when none) and, with a playlist, its playback state
	 * name and current index, in the activity's own preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}
			{
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				if (prefs != null)
				{
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null)
					{
						editor.putInt("listIndex", firstVisiblePosition);
						if (playlist != null)
						{
							editor.putString("playerState", playlist.playbackState.name());
							editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
						editor.commit();
					}
				}
			}
		}
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists the manager's last status decides: EXPANDED starts a new expansion
	 * and SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ((playlistExpandable))
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio325131_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read and written only while the info dialog shows; otherwise
		// onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Code 50 is the return from the write-settings screen. With the grant, the stored request
	 * goes on to the storage permission step; without it the request is dropped.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data)
	{
	    if (reqCode == 50) 
	    {
	    	if (canWriteSettings())
	    	{
	    		if ((pendingRequestType == -1) || (pendingTrackIndex == -1))
	    		{
	    		}
	    		else
	    		{
	    			setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
	    		}
	    	}
	    	else
	    	{
	    		pendingRequestType = -1;
	    		pendingTrackIndex = -1;
	    	}
	    }
	    super.onActivityResult(reqCode, resultCode, data);
	}

	/**
	 * Codes 1, 2 and 3 match the request types passed as request codes; on a grant the stored
	 * track's sound is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared after any result.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A primaryColor of -1 leaves the control bar background as it is; accentColor goes to
	 * applyToolbarColors, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != layout)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only while the refresh action is needed, and a refresh animation
		// asked for earlier starts now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		int id = item.getItemId();
		switch (id)
		{
		// Shuffle items leave result false, so super still sees them after the mode is set.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			result = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		// With a track in the service, its now-playing text is shared, skipping the no-track
		// placeholder, plus the uri for remote items. Otherwise the playlist's current item goes
		// through buildNowPlayingText, and the app name is the last fallback.
		case R.id.share:
			String strTextToSend = "";
			if ((audioService != null) && (audioService.hasTrack()))
			{
				String msgPlaying = audioService.getNowPlayingText();
				if ((msgPlaying != null) && (msgPlaying.length() > 0))
				{
					if (false == msgPlaying.equals(getString(R.string.no_track)))
						strTextToSend = getString(R.string.listening_to, msgPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null)
				{
					if (audioItem.isRemote())
					{
						if (strTextToSend.length() > 0)
							strTextToSend += " ";
						strTextToSend += audioItem.uri;
					}
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				strTextToSend = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (strTextToSend.length() == 0)
			{
				strTextToSend = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, strTextToSend);
			startActivity(intent);
			result = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		// The scroll position is saved before the list is rebuilt.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}
		if (false == result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (null != submenu)
			{
				// Checks the submenu entry that matches the saved mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemID = R.id.shuffle_mode_off;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemID = R.id.shuffle_mode_off;
				}
				else
				{
					itemID = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = submenu.findItem(itemID);
				if (null != shuffleItem)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (null != submenu)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					itemID = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					itemID = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemID = R.id.repeat_mode_single;
					break;
				}
				MenuItem repeatItem = submenu.findItem(itemID);
				if (null != repeatItem)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 2 fills the info view from the trackInfo fields. Each of artist, album, year,
	 * shoutcast and description shows its heading, divider and text only when non-empty, and is
	 * hidden otherwise.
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
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title;
						// An empty or null title shows the no-title string instead.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					View heading, line;

					boolean hasArtist = false;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						hasArtist = true;
					}
					if (true == hasArtist)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					boolean hasAlbum = false;
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						hasAlbum = true;
					}
					if (true == hasAlbum)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					boolean hasYear = false;
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						hasYear = true;
					}
					if (true == hasYear)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					boolean hasShoutcast = false;
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						hasShoutcast = true;
					}
					if (true == hasShoutcast)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					boolean hasDescription = false;
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						hasDescription = true;
					}
					if (true == hasDescription)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// scrollTo is posted so it runs after layout, when the text has its
							// height and the saved offset can be reached.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView)
							{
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch for pendingTrackInfoItem each time it is prepared; without
			// an item, an "unable to get" toast is posted.
			AudioItem item = pendingTrackInfoItem;
 			if (item != null)
 			{
				if (item.source.isLive())
				{
					// Live streams are fetched by MetadataTask unless the uri equals lastBadHtml;
					// then empty metadata is shown at once.
					if (true == differsFromLastBad(item.uri))
					{
						pendingTrackInfoItem = item;
						Audio325131MetadataDownloadCallback callback = new Audio325131MetadataDownloadCallback(this, item);
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingTrackInfoItem = item;
				Audio325131TrackInfoLoadedCallback callback = new Audio325131TrackInfoLoadedCallback(this, item);
				// Asset tracks are opened as asset file descriptors and read by AssetMetadataTask.
				if (item.isAsset())
				{
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
					trackInfoTask = assetMetadataTask;
					try
					{
						String file = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// With folder "tracks" and uri "a.mp3", file becomes "tracks/a.mp3"; a
						// null or empty folder leaves the uri alone.
						if ((folder != null) && (false == "".equals(folder)))
							file = folder + "/" + file;
						assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
					}
					catch (IOException ex)
					{
						// When the asset cannot be opened, the dialog falls back to the item's own
						// title and description.
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;          
						if (handler != null)
						{
							handler.post(new Audio325131ShowTrackInfoRunnable(this, item));
						}
					}
					return;
				}
				// Any other item is read by FileInfoTask from its uri.
				FileInfoTask fileInfoTask = new FileInfoTask(callback);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{item.uri});
 			}
 			else
 			{
 				if (handler != null)
 				{
 					handler.post(new Audio325131UnableToGetTrackInfoRunnable(this));
 				}
 			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
		// Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; OK
		// or cancel clears showingTrackInfo.
		if (id == 2)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
		}
		else if (id == 3)
		{
			// Indeterminate progress dialog; cancelling it stops the running task, forgets the
			// item and removes the dialog so the next show builds it again.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel (DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
		}
		if (dialog == null)
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * True when newUrl is non-null and differs from lastBadHtml; a null newUrl gives false.
	 */
	private boolean differsFromLastBad(String newUrl)
	{
		boolean differs = false;
		if (newUrl != null)
		{
			String compareUrl = lastBadHtml;
			if (newUrl.equals(compareUrl) == false)
			{
				differs = true;
			}
		}
		return differs;
	}

	/**
	 * Clears the task and the pending item at once, then fills the info fields on the handler's
	 * thread and swaps dialog 3 for dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
			    @Override
			    public void run()
			    {
			    	removeDialog(3);
					// Null or empty metadata shows only the item title, with no stream status.
					if ((trackMetadata == null) || (trackMetadata == TrackMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");

						// Title "Radio" and stream title "Song" give "Radio", two line separators,
						// then "Song".
						if (trackMetadata.getStreamTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + trackMetadata.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						String online;
						// A non-zero online means the stream is online.
						if (trackMetadata.online != 0)
						{
							online = Audio325131.this.getString(R.string.metadata_status_online);
						}
						else
						{
							online = Audio325131.this.getString(R.string.metadata_status_offline);
						}

						// The status text is five lines: online state, current and unique
						// listeners, peak, maximum and bitrate.
						String currentListeners = Audio325131.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
						String peakListeners = Audio325131.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
						String maxListeners = Audio325131.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
						String bitrate = Audio325131.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);

				    	trackInfoShoutcast = online + newline
		   								+ currentListeners + newline
		   								+ peakListeners + newline
		   								+ maxListeners + newline
		   								+ bitrate;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
			    }
	        });
		}
	}

	/**
	 * Loads the ad again into the same layout once the delayed load is signalled.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout)); /* Ad for Main Layout */
	}

}
