/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, drives toolbar transport
 * controls and plays through a bound AudioService, with downloads handled by AudioCacheService.
 * The list comes from Audio320054_PlaylistManager: LOAD, EXPAND and SAVE intents go out, the list
 * itself passes through the manager's static current-playlist slot, and results come back as local
 * broadcasts that PlaylistManagerReceiver installs into the adapter and the service.
 * AudioServiceReceiver broadcasts update the seek bar, time labels, title and play/pause buttons.
 * Ringtone-type actions wait on write-settings and storage permission round trips, kept in
 * pendingRequestType and pendingTrackIndex. onStart binds and registers receivers; onStop saves,
 * unbinds and unregisters.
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

/**
 * Serves as the click listener for every toolbar control wired in onCreate, and updateAdapter
 * hands it to PlaylistAdapter, so row taps and row context-menu requests come back through the
 * implemented interface methods.
 */
public class Audio320054 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Contents of the track-info dialog (id 2): showTrackInfo fills them, onPrepareDialog hides
	 * each section whose string is null or empty, and onSaveInstanceState and onCreate carry them
	 * across recreation so a reopened dialog shows the same text.
	 */
	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	String trackShoutcast;

	String trackDescription;

	/**
	 * Item whose info dialog is being prepared; set by the track-info context action, read when
	 * dialog 3 is prepared, and saved under GettingTrackInfo so a recreated activity knows a fetch
	 * was under way and loads the playlist with a zero maximum age.
	 */
	AudioItem pendingInfoItem;

	/**
	 * Background task fetching info for pendingInfoItem; held so that cancelling the progress
	 * dialog or onDestroy can call cancel(true) on it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Neither the success nor the error broadcast is shown to the user
			if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: loaded and expanded lists replace the activity's
	 * list, a missing saved list triggers expansion, and an expansion error ends the refresh
	 * indicator; saved replies change nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The five action strings differ, so at most one flag is true; an action outside these
			// five leaves all false and nothing happens.
			boolean loaded = "com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean notLoaded = "com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
			boolean saved = "com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
			boolean expanded = "com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			boolean error = "com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.ERROR".equals(action);

			// reset is computed before the playlist field is replaced, so it asks whether the
			// service holds nothing or holds the list this screen was showing; only then is the
			// service's list overwritten, and a service playing some other screen's list keeps it.
			if (loaded) {
				// We have successfully loaded the playlist
				boolean reset = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Grab existing values that shouldn't change
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Reading the modes before the swap means the user's stored choice (SEQUENTIAL and
				// OFF when nothing is stored) is written onto the freshly loaded list, overriding
				// whatever modes it carried.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager leaves its result in a static slot that expandPlaylist and
				// savePlaylist also write; when it is null the broadcast is ignored and the
				// current list stays in place.
				Playlist newPlaylist = Audio320054_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// synchPlaylists runs before the adapter update so the new list already has
					// the service's current index and playback state when rows are bound.
					synchPlaylists(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// also persist the playlist so we will have it next time
					savePlaylist();

					// Even when synchPlaylists returned early without handing the list over, this
					// hands it over whenever reset found the service free or already on this list,
					// and also resets startIndex.
					if (reset) {
						// hand the playlist to the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// this re-synchronizes the UI to the state of the service
					updateControls();
					// AudioServiceReceiver ignores broadcasts while this list is not the active
					// one, so a pause announced before the list was adopted never started the
					// blink; it is started here instead.
					if (audioService != null && isPlaylistActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if (notLoaded) {
				// There is no saved playlist, so expand it instead
				expandPlaylist();
			} else if (expanded) {
				// We have successfully expanded the playlist
				boolean reset = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Grab existing values that shouldn't change
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same adoption as the loaded branch, except that the list is not sent back for
				// saving, because expandPlaylist already asked the manager to save after
				// expanding.
				Playlist newPlaylist = Audio320054_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					synchPlaylists(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (reset) {
						// hand the playlist to the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a list arrived, so the refresh action collapses after every
				// successful expansion reply.
				stopRefresh();
			} else if (!saved && error) {
				// The status extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for an unrecognised name, so the manager and this enum
				// must agree on spellings.
				String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					// Only an expansion failure needs UI work, because only expansion starts the
					// refresh progress; saving and loading failures are dropped.
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService state into the toolbar controls; registered in onStart for five actions
	 * and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so playback of
            // another playlist cannot move these controls or rename the title.
            if (!isPlaylistActive()) {
                return;
            }
			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown name, so every STATE_CHANGED broadcast
				// must carry a valid STATE extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a track prepares, the title is refreshed from the service, the pause
                    // button is shown, blinking stops, and the position resets to 0:00 before any
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // onStop sets seekBar to null, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        // A stopped player clears a real track title but leaves the no_track text
                        // in place; example: statusText "Song" becomes empty, while statusText
                        // equal to no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    // Paused leaves the play button showing and starts blinking the current-time
                    // label; Playing and Preparing stop the blink.
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row reflects the player's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
				// Applied only while a seek bar exists; the same position drives both the bar and
				// the formatted label, so they stay in step.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. When the service is stopped and a real title is
				// showing, the incoming text is replaced by an empty string, matching the Stopped
				// handling; when nothing or no_track is showing, the text is used as sent.
				String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is registered in onStart but leads to no action here; ERROR shows
				// its message in the title area when one is supplied.
				String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Builds share text for an item: the title, then a parenthesised list of the non-empty artist,
	 * album and year joined by commas, then the URI for remote items. Example: title "Song", empty
	 * artist, album "Best", year "Y", remote uri "u" gives "Song (Best, Y) u". A missing title
	 * yields the URI alone, without properties. The result is always wrapped in the listening_to
	 * format, even when the item is null.
	 */
	private String formatNowPlaying(AudioItem item) {

		String text = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Empty strings count as absent, so a title whose properties are all empty gets no
                // parentheses at all.
                boolean propertiesExist =
                        artist != null && artist.length() > 0 || album != null && album.length() > 0 ||
                                year != null && year.length() > 0;

                if (propertiesExist) {
                    // There is some information in the properties, include it
                    String props = nowPlaying + " (";
                    // Without an artist the list starts at album or year, so no leading comma is
                    // emitted; with an artist, each later field is prefixed by ", ".
                    if (artist == null || artist.length() <= 0) {
                        if (album != null && album.length() > 0) {
                            props += album;
                            if (year != null && year.length() > 0) {
                                props += ", " + year;
                            }
                        } else if (year != null && year.length() > 0) {
                            props += year;
                        }
                    } else {
                        props += artist;
                        if (album != null && album.length() > 0) {
                            props += ", " + album;
                            if (year != null && year.length() > 0) {
                                props += ", " + year;
                            }
                        } else if (year != null && year.length() > 0) {
                            props += ", " + year;
                        }
                    }
                    props += ")";
                    nowPlaying = props;
                }

                // Add the URL, if appropriate
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
                text = nowPlaying;
            }
        }
        return getString(R.string.listening_to, text);
	}

    /**
     * Sets a track as ringtone, notification or alarm once external storage write permission is
     * held. type is the context-menu group (1, 2 or 3), which doubles as the permission request
     * code so onRequestPermissionsResult can map the answer back; the pending fields keep the type
     * and index across the dialog and permission callbacks.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {

        // We need to keep track of what we were doing in case it is
        // necessary to honor the result later
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        boolean writeAccepted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!writeAccepted) {
            boolean shouldAsk = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says a rationale should be shown, an explanation dialog comes first,
            // and only its OK button triggers the actual permission request.
            if (shouldAsk) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // If the user presses the OK button, ask for
                                // the permission to save files.
                                ActivityCompat.requestPermissions(Audio320054.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any other button drops the pending request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the pending request.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the request goes out at once; the answer arrives in
                // onRequestPermissionsResult with requestCode equal to type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {

            // If we got here, the permission was already granted, so just
            // set the track as the ringtone/notification/alarm.
            switch (type) {
                // Menu groups map to RingtoneManager constants: 1 to TYPE_RINGTONE (1), 2 to
                // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4); any other type does nothing here,
                // which keeps getTypeLabel from seeing an invalid value.
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    setTrackAs(trackIndex, 4);
                    break;
            }
            // The request is complete, so both pending markers return to -1, meaning nothing is
            // waiting.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Asks the playlist manager to load the saved list from Audio320054_playlist.json, passing
	 * expirationTime as the maximum age in milliseconds. The reply arrives as PLAYLIST_LOADED,
	 * which adopts the list, or PLAYLIST_NOT_LOADED, which expands a fresh one.
	 */
	private void loadPlaylist(long expirationTime)
	{
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.action.LOAD", null, this, Audio320054_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320054_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(intent);
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files actually on
	 * disk and, when the player is bound, with the player's state; it runs off the UI thread and
	 * returns whether any record changed so onPostExecute can redraw rows. owner must be assigned
	 * before execute, since every step dereferences it.
	 */
	final class TrackCacheTask
			extends AsyncTask
	{
		Audio320054 owner;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean cleanupNeeded = false;

			int count;
			// Nothing is reconciled without both a playlist and a bound cache service; the result
			// is then false and no redraw happens.
			if (owner.playlist != null && owner.cacheService != null)
			{
				boolean cacheAllowed = NetworkUtils.isCacheAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (owner.audioService != null)
				{
					// The current item is taken from the player only when it holds this same list;
					// otherwise AudioItem.empty() is used, and isCurrentItem is acted on below
					// only together with playlistReady.
					boolean playlistReady = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = playlistReady ? owner.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentItem;

					count = owner.playlist.size();
					cleanupNeeded = false;
					// isCancelled is checked for each item so the cancel(true) in onStop ends the
					// walk promptly.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							isCurrentItem = item.matches(currentItem);

							if (owner.cacheService.isItemReady(url)) {
								CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.cached) {
									// A flagged item counts as stored only if caching is allowed,
									// it has a file name and that file exists; when caching is not
									// allowed, every flagged item is unflagged on this pass.
									boolean isCached = cacheAllowed && owner.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!isCached) {
										// it was flagged for storage, but the file is now gone, so unflag it
										owner.cacheService.setItemFlag(url, false);
										cleanupNeeded = true;
									}
								} else {
									// An unflagged item in DOWNLOADED state is flagged if its file
									// is there, or reset to NONE if not; either way a record
									// changed, so a redraw is requested.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = cacheAllowed && owner.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
										if (isCached) {
											// the file was downloaded and not flagged, but it is now cached, flag it
											owner.cacheService.setItemFlag(url, true);
										} else {
											// the file was downloaded and not flagged, but now it doesn't exist, remove the state
											owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										cleanupNeeded = true;
									}
								}

								CacheItem.CacheState cachedState = cacheItem.state;
								// QUEUED items are handed to downloadFile again, but only when
								// downloads are allowed and the item is downloadable and not a
								// live source.
								if (downloadAllowed && cachedState == CacheItem.CacheState.QUEUED) {
									// this item was queued, so queue it for download again
									if (item.isDownloadable() && !item.source.isLive()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if (cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) {
									if (!playlistReady || !isCurrentItem) {
										// a stale playing state that does not belong to the
										// current item gets reset so it doesn't remain stuck
										owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										cleanupNeeded = true;
									}
								}
							}

							// The current item's record then takes the player's state: STREAMING
							// or PLAYING while playing, PAUSED while paused; a stopped player
							// leaves the record as reconciled above.
							if (playlistReady && isCurrentItem) {
								// Mirror the player state of the current item in the cache
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									cleanupNeeded = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									cleanupNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run: queued items are not
					// re-sent and no play states are touched.
					count = owner.playlist.size();
					cleanupNeeded = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							if (owner.cacheService.isItemReady(url)) {
								CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.cached) {
									boolean isCached = cacheAllowed && owner.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!isCached) {
										// it was flagged for storage, but the file is now gone, so unflag it
										owner.cacheService.setItemFlag(url, false);
										cleanupNeeded = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = cacheAllowed && owner.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
										if (isCached) {
											// the file was downloaded and not flagged, but it is now cached, flag it
											owner.cacheService.setItemFlag(url, true);
										} else {
											// the file was downloaded and not flagged, but now it doesn't exist, remove the state
											owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										cleanupNeeded = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return Boolean.valueOf(cleanupNeeded);
		}

		@Override
		protected void onPostExecute(Object o) {
			// The boxed flag from doInBackground decides the redraw; a cancelled task or a missing
			// RecyclerView skips it.
			Boolean cleanupNeeded = (Boolean) o;
			if (!isCancelled() && cleanupNeeded.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Passed to AppInfo.getAppName for the fallback share text; -1 means onCreate has not filled
	 * it yet.
	 */
	int appId = -1;

	/**
	 * Context-menu group (1, 2 or 3) and row index of a ringtone-type request waiting on
	 * permission; -1 means none is pending. The dialogs' cancel paths and the permission callbacks
	 * clear both together.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver is non-null exactly while registered with broadcastManager: onStart creates
	 * and registers it, onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * One Toast is reused, so repeated shuffle or repeat taps replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

    /**
     * Tint colours for the controls; the initial value stays until applyThemeColors runs at the
     * end of onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private int toolbarColor;

	/**
	 * bindPending is set when bindService is called and, together with serviceBound, stops onStart
	 * from binding again; onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean cacheBound;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Last text given to setTrackTitle, compared against the no_track string to decide whether a
	 * real title is showing; saved and restored as StatusText.
	 */
	private String statusText;
	private SeekBar seekBar;

	/**
	 * Switches consulted when building and handling row context menus and the share action; all
	 * start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; callers check it because
	 * broadcasts, clicks and menu actions can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;

    // UI elements for the toolbar controls
	private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each BlinkTimer tick flips the current-time label between visible and invisible to mark the
     * paused state; stopBlink stops the timer and forces the label visible so it never stays
     * hidden.
     */
    private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created during construction, so it posts to the main thread's looper; showTrackInfo and
	 * onPrepareDialog use it to post dialog work.
	 */
	private final Handler handler = new Handler();

	/**
	 * refreshItem is the menu's refresh action, null when the menu is not built or has no refresh
	 * item; startProgressWhenReady records a startRefresh requested before the menu existed, and
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * The list shown by the adapter; after onServiceConnected adopts the service's copy it is the
	 * very object the service holds.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	private TrackCacheTask trackCacheTask;

	/**
	 * playlistExpandable means the list is built by the manager rather than fixed resources, which
	 * enables the refresh action, reloading in onRestart and saving in onStop. playFirstTrack
	 * requests playback of track 0 once both list and service are present.
	 */
	private boolean playlistExpandable;
	private boolean playFirstTrack;
	private boolean retainingInstance;

    private static boolean sEnabled = true;
    private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * autoPlayTrack holds the AutoPlayTrack index from the launching intent, -1 for none;
	 * whichever of onServiceConnected or updateAdapter first sees both list and service consumes
	 * it and resets it to -1.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder exposes the service through serviceRef; once it is stored, controls are
			// redrawn from the service's state and the paused blink restarts if this list is the
			// one paused.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null &&
					isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// Give the service this activity's playlist if it has none,
			// or adopt the service's copy if it is the same list
			if (playlist != null && audioService != null)
			{
				// An empty or missing service list receives this activity's list; an equal list
				// already in the service replaces this activity's own object and the adapter is
				// pointed at it, so both sides share one index and state. A different non-empty
				// list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending autoplay index wins over playFirstTrack; both are consumed here so
				// updateAdapter does not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.loadCache("Audio320054_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// A disconnect drops the cache session together with the bound flag.
			cacheSession = null;
		}
	};

	/**
	 * Static entry points that act on a given activity instance; the clear and reset helpers
	 * return the value they just stored, 0 or null.
	 */
	static void showTrackInfo(Audio320054 audio, AudioItem item, TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	static int resetTrackInfoScrollY(Audio320054 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingInfoItem(Audio320054 activity) {
		activity.pendingInfoItem = null;
		return null;
	}


	static TrackInfoTask clearInfoTask(Audio320054 activity) {
		activity.infoTask = null;
		return null;
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track; callers have
	 * already stored newPlaylist in the playlist field. If the service holds a list that neither
	 * matches it nor is the same list, the method returns and the service keeps its list.
	 * Otherwise the service's current index is reused when it still points at the playing item,
	 * else the item is searched by identity, then by URI. Example: service at index 3 while the
	 * new list has the playing track at 5, so indexOf finds 5 and it becomes current.
	 */
	private void synchPlaylists(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// -1 means the service has no current index, and an index whose item differs
					// from the playing one would make the wrong row current, so both cases fall
					// through to a search.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied onto the new list before hand-off so rows show
				// playing or paused at once.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Starts SetRingtoneService for one row after checks in this order: external storage mounted,
	 * a playlist, a valid index, not a live stream, and for TYPE_RINGTONE a phone radio; each
	 * failure shows a toast and sends nothing. type must be a RingtoneManager constant that
	 * getTypeLabel accepts, since it throws for others.
	 */
	private void setTrackAs(int index, int type) {

		String state = Environment.getExternalStorageState();
		boolean available = Environment.MEDIA_MOUNTED.equals(state);
		if (available) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneCapability()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Fills the info-dialog fields for item and shows dialog 2 in place of progress dialog 3; both
     * task references are cleared first because the fetch is over. Without metadata only the item
     * title is used; with metadata a non-empty stream title follows after two line separators
     * ("Song" and "Live" give "Song", a blank line, "Live"), and online status, listener counts,
     * peak, maximum and bitrate fill the stream section. Artist, album and year are cleared, so
     * those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (handler != null) {
		    handler.post(new Runnable() {
			    @Override
			    public void run() {
				    removeDialog(3);
				    String shoutcast = "";
				    if (metadata == null || metadata == TrackMetadata.empty()) {
					    trackTitle = item.title;
				    } else {
					    String eol = System.getProperty("line.separator");
					    trackTitle = metadata.getStreamTitle().length() > 0 ?
							    (item.title + eol + eol + metadata.getStreamTitle()) : item.title;
					    shoutcast =
							    getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							    eol + getString(R.string.metadata_current_listeners,
									    metadata.currentListeners, metadata.uniqueListeners) +
							    eol + getString(R.string.metadata_peak_listeners,
									    metadata.peakListeners) +
							    eol + getString(R.string.metadata_max_listeners,
									    metadata.maxListeners) +
							    eol + getString(R.string.metadata_bitrate,
									    metadata.bitrate);
				    }

				    trackShoutcast = shoutcast;
				    trackArtist = "";
				    trackAlbum = "";
				    trackYear = "";
				    trackDescription = item.description;

				    trackInfoScrollY = 0;
				    showingTrackInfo = true;
				    showDialog(2);
                    isNewBadHtml(item.uri);
			    }
		    });
        }
    }

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions need no special grant, so
		// true is returned there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager is
	 * treated as phone-capable.
	 */
	private boolean hasPhoneCapability()
	{
		boolean canPhone = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			canPhone = false;
		}
		return canPhone;
	}

	/**
	 * Maps RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String s = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	/**
	 * Records the request, explains why, and on OK opens the system write-settings screen for this
	 * package with request code 50; onActivityResult re-enters setRingtoneWithPermission once the
	 * grant is present.
	 */
	private void requestWriteSettings(int type, int trackIndex) {

        // We need to keep track of what we were doing in case it is
        // necessary to honor the result later
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // If the user presses the OK button, then they can
                        // authorize the app to edit write settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any other button drops the pending request.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling drops the pending request.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat live in this named preferences file, separate from the
		// activity-private file that getPreferences returns and saveListState uses.
		return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE name decides, defaulting to SEQUENTIAL when nothing is stored; a
	 * stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same rule as getShuffleMode for REPEAT_MODE, defaulting to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Applies mode to both this activity's list and the service's list, shuffling when SHUFFLE is
	 * chosen, then updates the icon, commits the mode synchronously and shows the toast if any.
	 * The service's list is reshuffled only when its order differs from the activity's list, so a
	 * list already in the same order is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through audioService.setRepeatMode rather than
	 * through its list; the mode is committed before the toast shows.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String toastString) {

		if (toastString != null && toastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and tints it secondaryColor; SHUFFLE keeps the
	 * current drawable and tints it primaryColor, so the active mode shows by colour alone.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
	{
		ImageButton imageIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageIndicator != null)
		{
			int color;
			switch (shuffle)
			{
			case SEQUENTIAL:
				imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat drawable in secondaryColor; ONE_TRACK switches to the repeat-one
	 * drawable and ALL_TRACKS to the plain repeat drawable, both ending in primaryColor, so the
	 * icon tells the two repeat modes apart while the colour shows that repeat is on.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		ImageView imageIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageIndicator != null)
		{
			int color;
			switch (repeat)
			{
				case OFF:
					imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Requests a fresh build of the list from the resource arrays, which travel as intent extras.
	 * Before the intent is sent, the static slot receives a playlist carrying this screen's key,
	 * id and current shuffle and repeat modes; SAVE_AFTER_EXPANDING asks for the result to be
	 * saved to the same JSON file loadPlaylist reads. The refresh indicator starts now and ends on
	 * the EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320054_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio320054/playlist_771580_688754_320054";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio320054.this.getClass().getName();
        Audio320054_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320054_track_files);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",  R.array.Audio320054_track_titles);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio320054_track_descriptions);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320054_track_types);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320054_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        startRefresh();
	}

    /**
     * The SAVE intent carries only the file name; the list itself is placed in the static slot
     * before the service starts.
     */
    private void savePlaylist()
	{
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.action.SAVE", null, this, Audio320054_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320054_playlist.json");
        Audio320054_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, so row views survive
	 * reloads. The scroll position saved by saveListState as listIndex is then restored, 0 by
	 * default. Autoplay runs only when the player is stopped, or paused on a different list, so a
	 * paused track of this same list is not restarted; the request is consumed either way.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320054));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// After updating, position the list scrolled to whatever was most recently visible, if that exists
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstTrack = false;
			} else if (playFirstTrack) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
				playFirstTrack = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0) plus the list's playback state
	 * and current index in this activity's private preferences; updateAdapter reads listIndex
	 * back.
	 */
	private void saveListState() {

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index == RecyclerView.NO_POSITION ? 0 : index;
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service holds this screen's list by isSameAs; most UI updates and
	 * service commands are gated on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The label is found lazily and cached; a layout without it simply skips the update.
	 */
	private void setTimeTotal(String time)
	{
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
	}

	private void setTimeCurrent(String time)
	{
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
	}

	/**
	 * statusText is updated even when the view is missing, so the no_track comparisons elsewhere
	 * still see the latest title.
	 */
	private void setTrackTitle(String title)
	{
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}

	/**
	 * Re-syncs all toolbar controls with the service; the seek bar is looked up on every call
	 * because onStop clears it. When the list is not active everything resets to 0:00 and
	 * no_track. Otherwise the bar's maximum is the track duration, a title is set only when none
	 * or no_track is showing, a position or duration of -1 shows 0:00, and the once-per-second
	 * progressUpdater starts while playing.
	 */
	private void updateControls()
	{
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeCurrentString;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeCurrentString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeCurrentString = "0:00";
                    }
                    setTimeCurrent(timeCurrentString);

                    String timeTotalString;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeTotalString = TimeFormatter.format(duration);
                    } else {
                        timeTotalString = "0:00";
                    }
                    setTimeTotal(timeTotalString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on the active list; the time label follows the
                // drag either way. Programmatic setProgress calls arrive with fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
        }
	}

	/**
	 * Collapses the refresh action if the menu has one and cancels any deferred start.
	 */
	private void stopRefresh() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
	}

	private void startRefresh() {

        // Without the menu item yet, remember to start once it exists
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
	}

	/**
	 * Needs both the timer and the label; the label is made visible so stopping mid-blink never
	 * leaves the time hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pause button shows only when playing is true and this list is active; example:
	 * playing=true while the service plays another screen's list still shows the play button.
	 */
	private void updatePlayPause(boolean playing) {

        boolean showPlay = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * the dialog any other way goes to cancelListener.
	 */
	private void showConfirmDialog(String message, Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * URL saved and restored with the instance state as LastBad7Html; isNewBadHtml is true for any
	 * non-null URL that differs from it, which while it is null means every non-null URL.
	 * onPrepareDialog fetches live-stream metadata only when that check passes.
	 */
	volatile String lastBadHtml;

	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Marks trackIndex current, hands the list to the service and sends the play action with that
	 * index; the index is set even when the adapter has no item there or no service is bound, in
	 * which case nothing is sent. trackTitleView is cleared so it is looked up again; an unbound
	 * service is bound now and redraws on connection, otherwise controls redraw at once.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Dispatches toolbar taps by view id. Play hands this list to the service and plays its
     * current index, 0 without a list; pause and stop need a bound service. Prev and next go
     * through the service only when this list is active; otherwise they move the list's own
     * position and redraw rows without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            } else {
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            } else {
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return;
            } else {
                return;
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
        } else {
            return;
        }
    }

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings; with the grant,
	 * the stored request resumes through setRingtoneWithPermission, which may still ask for
	 * storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                // If the user has permission to edit write settings, then we
                // can honor the pending request that we stored earlier.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // The write settings permission was not granted.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Request codes 1 to 3 are the menu groups that setRingtoneWithPermission used, mapped to
	 * RingtoneManager types 1, 2 and 4. The pending request is cleared afterwards whatever the
	 * result, including for codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// If the user allows the app to save files, then we can honor
					// the pending request that we stored earlier.
					setTrackAs(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The menu item id is the row index and the group id the action: 6 info, 1 to 3 ringtone,
	 * notification and alarm, 4 share, 11 download then play, 12 download, 13 cancel download, 14
	 * and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. An id of -1 and unknown groups go to
	 * the base class; handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:
				// track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						boolean isLiveSource = trackItem.source.isLive();
						pendingInfoItem = trackItem;
						// Showing dialog 3 makes onPrepareDialog start the fetch for
						// pendingInfoItem.
						showDialog(3);
					}
				}
				break;
			case 1:
				// Write-settings permission comes first; without it the request is stored and the
				// user is sent to the system screen, and the storage check follows inside
				// setRingtoneWithPermission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4: {
				Intent chooser = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null) {
							String shareText = formatNowPlaying(shareItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appId));
							}
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, shareText);
							chooser = share;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (chooser != null) {
						startActivity(chooser);
					}
				}
			}
			break;
			case 11: {
				// download the track and play it when done
				if (playlist == null) {
					break;
				}

				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.source.isLive()) {
					break;
				}

				// Two PendingIntents get separate IdGenerator request codes so the system keeps
				// them distinct. The play intent carries the row index, player type 0, the
				// playlist id, the manager prefix and the title, plus a nested intent that reloads
				// the saved playlist file; it is handed to the cache service as the autoplay
				// action, directly when bound or inside a DOWNLOAD intent otherwise.
				int id = IdGenerator.next();
				Playlist playlistCopy = playlist;
				String tag = downloadItem.title;
				Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				if (playlistCopy != null) {
					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", playlistCopy.id);
				}
				playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio320054_PlaylistManager.getActionPrefix());
				if (tag != null && !tag.isEmpty()) {
					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", tag);
				}
				Intent loadIntent = Audio320054_PlaylistManager.createLoadIntent(this, "Audio320054_playlist.json");
				playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent autoplay = PendingIntent.getService(this, id, playIntent, 0);

				if (autoplay == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				if (cacheService != null) {
					cacheService.download(downloadItem.uri, false, true, autoplay);
				} else {
					Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", downloadItem.uri);
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", autoplay);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 12: {
				// download the track only
				if (playlist == null) {
					break;
				}

				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.source.isLive()) {
					break;
				}

				if (cacheService != null) {
					cacheService.downloadFile(downloadItem.uri);
				} else {
					Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", downloadItem.uri);
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem killItem = playlist.getItem(trackIndex);
					if (killItem != null) {
						cacheService.cancelDownload(killItem.uri);
					}
				}
			}
			break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is current in the list the service is
			// playing.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 18: {
				// rewind the track to its start
				boolean responseAction = false;

				if (audioService == null || playlist == null) {
					break;
				}

				// For the playing row the player seeks to 0 and the stored progress resets; for
				// any other row only the cache's stored progress resets, which needs the cache
				// service. Rows redraw only if something was reset.
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isSameItem = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
				if (isSameItem) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					}
					responseAction = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					responseAction = true;
				}

				if (responseAction) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			// Deletion goes through the bound cache service or, when unbound, through a DELETE
			// intent carrying the item's URI.
			case 19: {
				if (playlist == null) {
					break;
				}

				AudioItem deleteItem = playlist.getItem(trackIndex);
				if (deleteItem == null) {
					break;
				}

				if (cacheService != null) {
					cacheService.deleteItem(deleteItem.uri);
				} else {
					Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", deleteItem.uri);
					startService(intent);
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls stub before any control lookup, wires the buttons, sets up the list,
	 * restores dialog and status state, then obtains the playlist: from the manager when it is
	 * busy or the list is expandable, otherwise built directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio320054_activity_title);

		// Connect the play buttons
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own id, so the R.id lookups below find the controls.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAccentColor(this);
		}

		// If the state is being restored, we can populate more of the values
        boolean gettingInfo = false;
		// Keys here mirror those written in onSaveInstanceState; a saved pendingInfoItem marks an
		// info fetch that was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				gettingInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the track to play in case we were launched from a notification
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation after a configuration change does
		// not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Unless the playlist is already being expanded, either load the saved
		// expandable playlist or build a fixed one from the resources.
        playFirstTrack = false;
        // If the manager is already loading or expanding, nothing is loaded now; its broadcast will
        // deliver the list.
        if (!Audio320054_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320054_track_types, R.array.Audio320054_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately when restoring track info, otherwise accept a saved playlist up to a day old
                long expirationTime = gettingInfo || showingTrackInfo ?
                        0L : 86400000L;
                loadPlaylist(expirationTime);
            } else {
                // Map the resource file/title/description data and create a playlist that
                // never needs to get "expanded"
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed list is built synchronously from the resource arrays and shown at once,
                // with no manager round trip.
                expander.key = "Audio320054/playlist_771580_688754_320054";
                expander = expander.withResources(this, R.array.Audio320054_track_files, R.array.Audio320054_track_titles,
                        R.array.Audio320054_track_descriptions, R.array.Audio320054_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
                expander.id = Audio320054.this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {

            // On a fresh start the expandable flag is recomputed from resources because no saved
            // state supplied it; a restored activity keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320054_track_types, R.array.Audio320054_track_files);
                needRefreshAction = playlistExpandable;
            }

			if (Audio320054_PlaylistManager.isExpanding(this)) {
				// Show the refresh progress while the playlist manager is busy
				startRefresh();
			}
        }

		// Hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

        // -1 makes applyThemeColors take its colour from the toolbar theme.
        applyThemeColors(-1);
	}

	private View infoView;

	/**
	 * Dialog 2 shows track info; closing it by OK or cancel clears showingTrackInfo so saved state
	 * no longer reports it as showing. Dialog 3 is an indeterminate progress dialog; cancelling it
	 * cancels the running task and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				infoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
			}
			break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 the cached fields fill the layout,
	 * hiding the heading, line and text of each empty section, and the saved scroll offset is
	 * applied afterwards. For dialog 3 the fetch for pendingInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && infoView != null) {
					TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
					if (titleView != null) {
						CharSequence text = trackTitle != null && trackTitle.length() > 0 ?
								trackTitle : getString(R.string.track_has_no_title);
						titleView.setText(text);
					}

					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// scrollTo is posted so it runs after the new text has been laid out;
							// an immediate call would be limited by the old content height.
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
            case 3: {
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live sources fetch stream metadata only for a URL that isNewBadHtml accepts;
                    // otherwise the dialog opens at once with empty metadata.
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            Audio320054MetadataDownloadCallback callback = new Audio320054MetadataDownloadCallback(this, item);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        Audio320054TrackInfoLoadedCallback callback = new Audio320054TrackInfoLoadedCallback(this, item);
                        // Bundled assets are opened under the playlist's folder: folder "tracks"
                        // with uri "a.mp3" opens "tracks/a.mp3", and a null or empty folder uses
                        // the uri alone. An IOException clears the task state and posts the info
                        // runnable for the item. Other items are read by FileInfoTask from their
                        // uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio320054ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the can't-get-info runnable is posted instead of
                    // starting a task.
                    if (handler != null) {
                        handler.post(new Audio320054UnableToGetTrackInfoRunnable(this));
                    }
                }
            }
            break;
		}
	}

	/**
	 * Share is pinned to the action bar when shareInActionBar is set, else removed. The refresh
	 * item is kept only when needRefreshAction is set, and a startRefresh requested before the
	 * menu existed is replayed now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action item is only shown for an expandable playlist
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle choices set processed false so the base class also sees the item; repeat choices
	 * need a playlist. Refresh saves the scroll position before re-expanding so updateAdapter can
	 * restore it. Share text comes from the service's now-playing text plus a remote URI, else
	 * from the list's current item, else the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = true;
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				processed = false;
			}
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				processed = false;
			}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					processed = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track text is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, appId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			default:
				processed = false;
				break;
		}
		return processed ? true : super.onOptionsItemSelected(item);
	}


	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens; repeat falls
	 * back to the off entry for OFF or any other value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int selectedItem = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(selectedItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int selectedItem = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					selectedItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedItem = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(selectedItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Group ids here are the action codes onContextItemSelected switches on, and each entry's item
	 * id is the row index. The ringtone entry needs a phone radio; an invalid index adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneCapability()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position starts that row.
	 */
	@Override
	public void onItemClick(int itemPosition) {

		if (itemPosition >= 0) {
			playTrack(itemPosition);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Runs every 1000 ms while the service plays, reposting itself on the seek bar; once playback
	 * stops it does not repost, so the loop ends. A -1 position shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent("0:00");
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
	 * Hooks consulted by the base activity for parent navigation, toolbar handling and analytics;
	 * the parent reachability check uses the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320054_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}



	/**
	 * The info task is cancelled and the service reference dropped; unbinding has already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Scroll position and playback snapshot are saved on every pause so updateAdapter can restore
	 * them.
	 */
	@Override
	protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
	}

	/**
	 * Returning to an expandable list refreshes ads and repeats the manager's last completed step:
	 * an EXPANDED status expands again, a SAVED status reloads the file with a one-day maximum
	 * age.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio320054_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Automatically expand the playlist
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Automatically load the saved playlist
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

	/**
	 * Reads the player type, binds AudioService with a START intent unless a bind is already in
	 * place, registers each of the three receivers once, and redraws controls; onStop undoes the
	 * binding and registrations.
	 */
	@Override
	protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

        updateControls();
	}

	/**
	 * An expandable list is saved unless the manager is already saving or expanding. The cache
	 * task is cancelled, the service unbound and receivers unregistered, so no broadcasts reach a
	 * stopped screen. Cached views are cleared so onStart looks them up again, and blinking and
	 * refresh end.
	 */
	@Override
	protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio320054_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackCacheTask != null) {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        stopBlink();
        trackTitleView = null;
        seekBar = null;

        stopRefresh();
	}

	/**
	 * A primary of -1 leaves the controls' background unchanged; the secondary value becomes the
	 * tint base passed to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {

        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
	}

	/**
	 * themeColor -1 takes primaryColor from the toolbar theme's text colour, unchanged when no
	 * theme is set; otherwise the given colour is used. secondaryColor starts equal to primary and
	 * is derived from the theme when one exists. Play, pause, prev, next and the labels get
	 * primary; shuffle and repeat get secondary, which updateShuffleIcon and updateRepeatIcon
	 * reuse for their inactive state.
	 */
	private void applyThemeColors(int themeColor) {

        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            primaryColor = themeColor;
        }

        // The secondary color is used for the repeat/shuffle buttons and
        // defaults to the primary color.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
			textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
	}

    @Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets retainingInstance before delegating; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

        // Remember that this instance is being retained
        retainingInstance = true;

        // Use the parent's behavior
        return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the reads in onCreate. The dialog's scroll offset is captured only while the
	 * info dialog shows; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	/**
	 * Supplies audio_main as this screen's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
