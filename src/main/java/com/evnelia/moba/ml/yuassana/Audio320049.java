/*
 * Runs a track-list audio player screen: it shows a playlist in a RecyclerView, sends playback
 * commands to AudioService and redraws its controls from the service's state. The playlist is
 * built from the Audio320049 resource arrays in onCreate, or loaded, expanded and saved by the
 * Audio320049_PlaylistManager service, whose broadcasts PlaylistManagerReceiver passes to
 * syncServicePlaylist and refreshTrackList. Commands leave as started Intents, and state comes
 * back through the bound audioService, AudioServiceReceiver and the once-a-second progressUpdater.
 * onStart binds the service and registers the receivers, onStop undoes both, and most code checks
 * audioService for null before use. Ringtone requests pass through write-settings and storage
 * permission steps held in pendingRequestCode and pendingTrackIndex.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the bottom-bar buttons and its own item-click and
 * context-menu listener for the adapter, which is why refreshTrackList passes this three times to
 * the PlaylistAdapter constructor.
 */
public class Audio320049 extends AndromoActivity implements View.OnClickListener,
													  PlaylistAdapter.ItemClickListener,
													  PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	// constants
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog and
	 * onPrepareDialog fills it each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids; each menu entry's item id is the track index, so
	 * onContextItemSelected picks the action from the group and the track from the item id.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
	private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	/**
	 * File name the playlist manager loads from and saves to, passed with every LOAD, EXPAND and
	 * SAVE intent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio320049_playlist.json";
	/**
	 * Used as the expander key when a playlist is built, both from resources in onCreate and
	 * before an EXPAND request.
	 */
	private static final String FOLDER_PATH = "Audio320049/playlist_771580_688754_320049";
	/**
	 * The two mode keys live in the file from getModePreferences; the list index, player state and
	 * track keys live in the activity's own getPreferences file.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_TRACK = "currentTrack";

	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from AppInfo and the
	 * share paths pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Background color from onToolbarSwatchReady, also applied to the bottom music controls bar.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	private String statusText;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	// layout
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * The refresh menu item doubles as the progress indicator while the playlist is being
	 * expanded; it is null when the menu has not been created or refresh is not offered.
	 */
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	// data
	private Playlist playlist;
	private CacheSession playlistLoader;
	private CacheSyncTask cacheSyncTask;
	// state
	private boolean retainedInstance;
	/**
	 * progressPending remembers that progress should be shown once the refresh menu item exists;
	 * refreshNeeded decides whether that item is kept at all; playlistExpandable says the playlist
	 * comes from the manager service rather than straight from resources. All three survive a
	 * restart through the saved instance state.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when it is set, and the OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int rotation = -1;
	/**
	 * Item whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown, saved
	 * across restarts, and cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * -1 means nothing is pending. These two hold a ringtone request while the user answers a
	 * dialog or the settings screen, so the later callbacks know which type and which track to
	 * apply.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * startPlaybackPending asks for track 0 to be played once both playlist and service are ready;
	 * autoPlayTrack holds a specific track from the launching intent's AutoPlayTrack extra, or -1
	 * for none.
	 */
	private boolean startPlaybackPending;
	private int autoPlayTrack = -1;
	/**
	 * Compared against a track URI in isNewHtml and saved in the instance state; volatile because
	 * it may be read and written from more than one thread.
	 */
	volatile String lastBadHtml;
	// UI state
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;
	/**
	 * The running metadata task, kept so a dialog cancel or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tint colors are replaced by applyThemeColors; activeColor marks enabled controls and
	 * inactiveColor the off state of the shuffle and repeat indicators.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	// service binding
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	// customizations
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	//
	// Text content for audio list row
	//

	private String buildTrackText(AudioItem item)
	{
		// Builds "title (album, artist, year)", leaving out missing parts and their commas,
		// appends the URI for remote items, and falls back to the bare URI when there is no title.
		// For example title Song, no album, artist A and year 1999 gives "Song (A, 1999)", which
		// is then wrapped in the listening_to string.
		String title = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				title = itemTitle;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or year is
				// present, so a title on its own comes out unchanged.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += (", " + artist);
						}
						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += (", " + year);
							}
						}
						else
						{
							// year only
							title += year;
						}
					}
					title += ")";
				}
				// Remote items also carry their link, separated from the title by a space, so the
				// shared text points at the stream.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.uri;
				}
			}
			else
			{
				// With no title the URI is the whole text; when both are missing title stays empty
				// and only the listening_to wording with an empty argument is returned.
				String urlString = item.uri;
				if (urlString != null && urlString.length() > 0)
				{
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	private void requestStoragePermissionThenSet(final int requestCode, final int index)
	{
		// Stored before anything else so the dialog handlers and onRequestPermissionsResult can
		// find the request later. Codes 1, 2 and 3 mean ringtone, notification sound and alarm
		// sound.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Without storage permission the request is sent, after a rationale dialog when Android
		// asks for one; the answer arrives in onRequestPermissionsResult under the same request
		// code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// no permission granted yet; do we need to request permission?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// yes - show rationale first
				showConfirmDialog(getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											// ok to request storage permission
											ActivityCompat.requestPermissions(
													Audio320049.this,
													new String[] {Manifest.permission.
													WRITE_EXTERNAL_STORAGE},
													pendingRequestCode);
											break;

										// A negative answer or any other button drops the pending
										// request, so a later permission result has no track to
										// act on.
										case DialogInterface.BUTTON_NEGATIVE:
										default:
											// user doesn't want to grant permission
											pendingRequestCode = -1;
											pendingTrackIndex = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission is already granted, so the ringtone is set right away: 1 maps to
			// TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and any other code does
			// nothing.
			switch (requestCode)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The request is complete, so the pending values go back to -1 and later callbacks
			// will not repeat it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeMilliSecs)
	{
		// Asks the playlist manager service to load the saved playlist file; maxAgeMilliSecs
		// bounds how old the saved file may be. The answer arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.action.LOAD",
									   null,
									   this,
									   Audio320049_PlaylistManager.class);
		loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
							maxAgeMilliSecs);
		startService(loadIntent);
	}

	private boolean isNewHtml(final String html)
	{
		// True for a non-null URI that differs from lastBadHtml; null gives false. onPrepareDialog
		// uses it to decide whether to start a fresh stream metadata fetch.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The task and pending item are cleared at once, while the dialog work is posted to
		// uiHandler so it runs on the thread that owns the views even if this is reached from a
		// task's listener.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// in case the dialog is currently showing, remove it, so we can init
					// the data and then show the dialog again
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The empty sentinel is compared by reference, so only the exact object from
					// TrackMetadata.empty() counts as having no metadata.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						// use metadata
						String newLine = System.getProperty("line.separator");
						// When the stream reports a current title it goes under the item title
						// after a blank line; otherwise only the item title is shown.
						if (metadata.getStreamTitle().length() > 0)
						{
							trackInfoTitle =
									item.title + newLine +
									newLine +
									metadata.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						int titleResid;
						// A non-zero online value selects the online status string, zero selects
						// offline.
						if (metadata.online != 0)
						{
							titleResid = R.string.metadata_status_online;
						}
						else
						{
							titleResid = R.string.metadata_status_offline;
						}
						// One line each for status, current and unique listeners, peak listeners,
						// max listeners and bitrate, joined with the platform line separator.
						trackInfoShoutcast =
							getString(titleResid) + newLine +
							getString(R.string.metadata_current_listeners,
									  metadata.currentListeners, metadata.uniqueListeners) +
								newLine +
							getString(R.string.metadata_peak_listeners,
									  metadata.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners,
									  metadata.maxListeners) + newLine +
							getString(R.string.metadata_bitrate,
									  metadata.bitrate);
					}
					else
					{
						// no metadata
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied on this path, so onPrepareDialog
					// hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// show the dialog from the top
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	static void showTrackInfo(Audio320049 audio, AudioItem item, TrackMetadata metadata)
	{
		// Static entry point that forwards to the private instance method, so code holding an
		// Audio320049 reference can deliver a fetch result.
		audio.showTrackInfo(item, metadata);
	}

	static int resetTrackInfoScrollY(Audio320049 audio)
	{
		// Resets the dialog scroll offset and returns the new value, 0.
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Audio320049 audio)
	{
		// Drops the pending track info item and returns the new value, null.
		audio.pendingTrackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio320049 audio)
	{
		// Forgets the running track info task without cancelling it and returns the new value,
		// null.
		audio.trackInfoTask = null;
		return null;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// Tints the shuffle indicator. SEQUENTIAL restores the shuffle drawable with
		// inactiveColor, SHUFFLE keeps the current drawable with activeColor, and any other value
		// restores the drawable, tints it inactive and returns early.
		ImageButton shuffleIcon =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				case SHUFFLE:
				{
					color = activeColor;
					break;
				}

				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// The new mode goes to both the activity's playlist and the service's playlist so the list
		// view and actual playback agree.
		Playlist servicePlaylist;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		servicePlaylist = audioService != null? audioService.getPlaylist(): null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// only shuffle the service playlist if its order differs from ours
			if (mode == Playlist.ShuffleMode.SHUFFLE && (
					playlist != null? !servicePlaylist.hasSameOrder(playlist): true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// save shuffle mode
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// save playlist mode
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null to change the mode silently, while the indicator button passes a
		// message to confirm it.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// Tints the repeat indicator. OFF uses the plain repeat drawable with inactiveColor,
		// ONE_TRACK the repeat-one drawable with activeColor, and ALL_TRACKS the plain drawable
		// with activeColor, which the final setColorFilter call applies.
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorId = R.attr.colorPrimary;
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, colorId));
					color = activeColor;
					break;
				}

				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// The service is told first so playback follows the new mode, then the local playlist, the
		// indicator and the stored preference read by getRepeatMode are updated.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// save repeat mode
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, so each caller's onClick tells OK from Cancel with the
		// which argument; dismissing with back or a touch outside goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while playing and the service holds this activity's playlist; in
		// every other case play is shown. Both buttons are looked up lazily because they may not
		// have been found yet.
		boolean playingPlaylist = isPlaying && isPlayingPlaylist();

		// configure play button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// configure pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// that the file at the service's path for that name exists. CacheSyncTask calls it from
		// its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private void requestWriteSettingsPermission(final int requestCode, final int index)
	{
		// request permission from the user
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Opens the system screen where the user can allow this
									// package to modify system settings; onActivityResult receives
									// REQUEST_WRITE_SETTINGS when the user returns.
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
									startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// user doesn't want to grant permission
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a freshly loaded or expanded playlist to the service while keeping the playing
		// track. If the service playlist matches neither the old playlist nor the new one, the
		// method returns and the service keeps its own list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// currently playing track index
					int currentTrack = servicePlaylist.getCurrentIndex();
					// if the current track is obviously different...
					if (currentTrack == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(currentTrack),
											   audioService.getCurrentItem()))
					{
						// if the playing item is still in the playlist, find it
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1)
							{
								// try finding the url
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					// Only a valid index is applied; -1 from a failed search leaves the new
					// playlist's own current index in place.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// carry over the audio service state to the new playlist
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service gets the new playlist whenever it is bound and the new playlist is
			// non-null, unless the mismatch check returned early.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text)
	{
		// One Toast is created and reused, so quick repeated taps replace its text instead of
		// queueing several toasts.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int toolbarColor)
	{
		// -1 means no explicit color: the active color is then the text color of the toolbar
		// theme, and if that theme attribute is missing activeColor keeps its current value.
		if (toolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = toolbarColor;
		}
		// The inactive color defaults to the active one and becomes the theme's secondary color
		// when a toolbar theme is available.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}
		ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		if (playButtonImage != null)
		{
			playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		if (pauseButtonImage != null)
		{
			pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(activeColor);
		}
		TextView currentTextView = (TextView)findViewById(R.id.time_current);
		if (currentTextView != null)
		{
			currentTextView.setTextColor(activeColor);
		}
		ImageView prevButtonImage = (ImageView)findViewById(R.id.prev);
		if (prevButtonImage != null)
		{
			prevButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
		if (nextButtonImage != null)
		{
			nextButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// Both indicators start in the inactive tint here; updateShuffleIcon and
			// updateRepeatIcon later set the tint that matches the current modes.
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTextView = (TextView)findViewById(R.id.time_total);
		if (totalTextView != null)
		{
			totalTextView.setTextColor(activeColor);
		}
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// if we have storage, then set ringtone, notification sound, or alarm sound
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// get ringtone selected from your list of ringtones
			AudioItem item;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.source.isLive())
					{
						// Live streams cannot become a sound; getRingtoneTypeName names the
						// requested type in the message and accepts only the three RingtoneManager
						// types used here.
						String message = getString(
									R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType ==
							 RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					}
					else
					{
						// start a service to set the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						// put the AudioItem, audio folder, and ringtone type
						// in extras
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(
							this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this, getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		// The view is looked up on first use and cached; onStop does not clear this cache.
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void playTrack(int index)
	{
		// The playlist's current index is set first, so the playlist handed to the service already
		// points at the chosen track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null? (AudioItem)adapter.getItem(index): null;
		// Nothing is started unless the adapter has an item at the index and the service is bound;
		// the service receives the whole playlist plus the track index in the PLAY intent.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Audio320049.this,
					audioService.getClass());
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
			// run AudioService
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUI look it up again and replace
			// the title with the service's now-playing text.
			titleText = null;
			// If the connection is not up yet, binding with the same intent lets
			// onServiceConnected refresh the UI; otherwise the UI is refreshed right away.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUI();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId;
		// Maps a RingtoneManager type to the user-facing name used in error messages; any other
		// value throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when the view is missing, because onSaveInstanceState saves it
		// and several places compare it with the no_track string.
		statusText = title;
		if (titleText == null)
		{
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null)
		{
			titleText.setText(title);
		}
	}

	/**
	 * Expands the playlist content.
	 */
	private void expandPlaylist()
	{
		// Re-expands the playlist from the resource arrays: a playlist carrying only the key, the
		// stored modes and this class's name is set as the manager's current playlist, then the
		// EXPAND intent passes the array ids and asks the manager to save afterwards. The result
		// arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.action.EXPAND",
								   null,
								   Audio320049.this.getApplicationContext(),
								   Audio320049_PlaylistManager.class);

		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.key = FOLDER_PATH;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The current playlist is set before the service is started, so it is in place when the
		// EXPAND intent is handled.
		Audio320049_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio320049_track_files);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio320049_track_titles);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio320049_track_descriptions);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio320049_track_types);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh progress, or marks it pending if the menu does not exist yet;
		// hideRefreshMenu ends it when PLAYLIST_EXPANDED or an expand error arrives.
		updateRefreshMenu();
	}

	private void refreshTrackList()
	{
		// The adapter is created on the first call and only given the new playlist afterwards, so
		// list rows are not rebuilt from scratch on each reload.
		if (trackList == null)
		{
			return;
		}
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
													 R.layout.audio_list_row_audio320049));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// scroll to the position that was saved in
			// the preferences (default is the top position)
			int position = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null && audioService != null)
		{
			// A pending autoplay wins over pending playback. Either starts only if the service is
			// stopped, or paused on a different playlist, so music the user is already listening
			// to is not cut off.
			if (autoPlayTrack >= 0)
			{
				boolean createPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && createPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed whether or not playback started, so it cannot fire
				// again on the next reload.
				autoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				boolean createPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && createPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending the method ends here; when the service is not bound the
				// pending values stay set for onServiceConnected.
				return;
			}
			startPlaybackPending = false;
		}
	}

	private SharedPreferences getModePreferences()
	{
		// A named preferences file for the shuffle and repeat modes, separate from the activity's
		// own getPreferences file used for list and track state.
		return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the repeat mode.
	 *
	 * @return {@link Playlist.RepeatMode}
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// The preference defaults to OFF, so with preferences available the mode is never null;
		// the fallback to the playlist, then the service, then OFF runs only when no preferences
		// object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			String modeName = preferences.getString(
					PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null)
		{
			// use playlist mode
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Returns the shuffle mode.
	 *
	 * @return {@link Playlist.ShuffleMode}
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode: the stored name with SEQUENTIAL as default, falling back
		// to the playlist, then the service, then SEQUENTIAL only without preferences.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			String modeName = preferences.getString(
					PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null)
		{
			// use playlist mode
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaybackState()
	{
		// save the list index of the first
		// completely visible item in the list
		if (layoutManager != null)
		{
			// save list index
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// save the state in the preferences
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					// The player state name and current track index are written only when a
					// playlist exists; the list index is always written when the layout manager
					// exists.
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and its playlist is the same as ours by isSameAs;
		// controls use this to decide between commanding the service and changing the local index.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Android 6.0 no permission is needed to write system settings, so the answer is
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// On M and above, we may have to request write settings.
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasPhoneService()
	{
		// Assumes phone service unless the telephony manager exists and reports PHONE_TYPE_NONE,
		// for example on a tablet without a cellular radio.
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhoneService = false;
			}
		}

		return hasPhoneService;
	}

	/////////////////////////////////////////////////////
	// Service binding
	/////////////////////////////////////////////////////
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// we have bound to AudioService and cast the
			// IBinder and get AudioService instance
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder carries a reference to the service, so the activity calls the service
			// object directly after binding.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			// Updates the controls right away because a broadcast with the current state may not
			// come after binding.
			refreshPlaybackUI();

			// update blinker state
			if (audioService != null)
			{
				// A paused track of our playlist makes the elapsed time blink, the same signal the
				// Paused broadcast gives.
				if (isPlayingPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes our playlist; if the service already holds the same
				// playlist, the activity adopts the service's instance so both share one current
				// index and playback state.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// check if an autoplay pending
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else
				{
					// if the playback is pending, start it!
					if (startPlaybackPending)
					{
						playTrack(0);
						startPlaybackPending = false;
					}
				}
			}
			// Indicators come from the stored modes, which may differ from whatever the service
			// reported.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// we have bound to AudioCacheService and cast the
			// IBinder and get AudioCacheService instance
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// Once bound, the cache service is pointed at the shared cache file and then loads
			// this screen's own cache file, in that order.
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadCache("Audio320049_cache.dat");
		}

		// called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The playlist loader session is dropped along with the lost connection.
			playlistLoader = null;
		}
	};

	private void updateRefreshMenu()
	{
		// Shows progress by expanding the refresh item's action view; if the menu has not been
		// created yet, progressPending makes onCreateOptionsMenu do it later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when there is no menu item, so a late onCreateOptionsMenu does not show
		// progress again.
		progressPending = false;
	}

	private void refreshPlaybackUI()
	{
		// Initialize the playback position controls
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With our playlist in the service the bar is enabled and set from the service: max is
			// the duration, and a position of -1 shows as 0:00.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// get the track attributes
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status is set,
					// or the status is still no_track, so a title from a NOW_PLAYING_TEXT
					// broadcast is kept.
					if (titleText == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					String totalTime;
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						totalTime = TimeFormatter.format(duration);
					}
					else
					{
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);

					boolean playing = audioService.isPlaying();
					if (playing)
					{
						// While playing, progressUpdater runs one second later and keeps
						// rescheduling itself until playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; programmatic setProgress calls also land
						// here with fromUser false and are ignored. The time label follows the
						// drag even when the service is not on our playlist.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTimeText(time);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// update the state of the play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not on our playlist: controls reset to a disabled bar, 0:00 times, the no_track
				// title and no blinking, and the list redraws so no row stays highlighted.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// update track list
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The manager saves whatever playlist is current in it, so ours is set just before the
		// SAVE intent starts; onStop calls this when the playlist is expandable and no save is
		// already running.
		Intent saveIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.action.SAVE",
									   null,
									   this,
									   Audio320049_PlaylistManager.class);
		saveIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio320049_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Visibility the next blink tick applies; each tick shows or hides the current time and flips
	 * this flag.
	 */
	private boolean blinkState = false;

	private void stopBlinking()
	{
		// Stopping always leaves the time visible, whichever phase the blink was in.
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkState? View.VISIBLE: View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Created with the thread that creates the activity, so runnables posted from elsewhere run
	 * where the views can be touched.
	 */
	private final Handler uiHandler = new Handler();

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reads the position once per run and reschedules itself only while the service is
			// playing, so the chain ends by itself after pause or stop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					String currentTime;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handle track selection.
	 *
	 * @param index the index of the track that was selected
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative indices, such as a row without a position, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Entries are added only for a valid index; each uses the track index as its item id so
		// onContextItemSelected knows which track was chosen.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// The track info entry needs a real item; without one only the generic header is
				// shown.
				menu.setHeaderTitle(item.title);
				menu.add(
						CONTEXT_MENU_TRACK_INFO_GROUP_ID,
						trackIndex,
						0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is also hidden on devices without phone service, matching the
			// check in setRingtone.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID,
						 trackIndex,
						 0,
						 R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID,
						 trackIndex,
						 0,
						 R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM_GROUP_ID,
						 trackIndex,
						 0,
						 R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE_GROUP_ID,
						 trackIndex,
						 0,
						 R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the activity title for analytics.
	 *
	 * @return the activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return Audio320049.this.getString(R.string.Audio320049_activity_title);
	}

	/**
	 * Returns the activity type for analytics.
	 *
	 * @return the activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Returns whether to use the standard call to get the toolbar color and set up the
	 * window for custom colors.
	 *
	 * @return true to use the standard call, false not to
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns the class names of the parent activities.
	 *
	 * @return the names of the parent Activity classes
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns whether this is a detail activity.
	 *
	 * @return true for detail activity, false otherwise
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Returns whether there is a parent to go back to.
	 *
	 * @return true if there is a parent activity, false otherwise
	 */
	@Override
	protected boolean isParentReachable()
	{
		// The answer depends on the helper's reachability check for the "material" theme.
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Returns whether the toolbar is enabled.
	 *
	 * @return true if the toolbar is enabled, false otherwise
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// The result code is not checked: whether the user allowed the change is read from
			// canWriteSettings, and if so a pending request continues to the storage permission
			// step.
			case REQUEST_WRITE_SETTINGS:
			{
				// settings write activity completed - can we set the ringtone?
				if (canWriteSettings())
				{
					// yes - do we have a pending request?
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						// double check storage write permission
						requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					// don't try again as we don't have permission
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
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
			int id = view.getId();
			// Play hands the service our playlist and starts at the playlist's current index, or 0
			// without a playlist; nothing happens while the service is unbound.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							Audio320049.this,
							audioService.getClass());
					int index = playlist != null? playlist.getCurrentIndex(): 0;
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// run AudioService
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							Audio320049.this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					// run AudioService
					startService(new Intent(
							audioService.getStopAction(),
							null,
							Audio320049.this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays our playlist, prev and next are sent as REWIND and SKIP
				// commands; otherwise only the local index moves and the list redraws to highlight
				// the new row.
				if (isPlayingPlaylist())
				{
					// get previous track
					startService(new Intent(
							audioService.getRewindAction(),
							null,
							Audio320049.this,
							audioService.getClass()));
				}
				else if (playlist != null)
				{
					// change playlist index
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						// update list (highlight element at the new index)
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					// get next track
					startService(new Intent(
							audioService.getSkipAction(),
							null,
							Audio320049.this,
							audioService.getClass()));
				}
				else if (playlist != null)
				{
					// change playlist index (manual advance)
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						// update list (highlight element at the new track index)
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// cycle repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							  getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							  getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
							  getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();
		// The item id is the track index; -1 is left to the superclass.
		if (id != -1)
		{
			int group = menuItem.getGroupId();
			switch (group)
			{
				// Ringtone, notification and alarm entries first need write-settings permission,
				// then storage permission; codes 1, 2 and 3 match the mapping in
				// requestStoragePermissionThenSet and onRequestPermissionsResult. A disabled
				// feature breaks out and the method still returns true.
				case CONTEXT_MENU_RINGTONE_GROUP_ID:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(1, id);
						}
						else
						{
							// request permission from the user
							requestWriteSettingsPermission(1, id);
						}

						return true;
					}
					break;

				case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(2, id);
						}
						else
						{
							// request permission from the user
							requestWriteSettingsPermission(2, id);
						}

						return true;
					}
					break;

				case CONTEXT_MENU_ALARM_GROUP_ID:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(3, id);
						}
						else
						{
							// request permission from the user
							requestWriteSettingsPermission(3, id);
						}

						return true;
					}
					break;

				case CONTEXT_MENU_SHARE_GROUP_ID:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(id);
							if (item != null)
							{
								// Shares the chosen row's text; the app-name wording is the
								// fallback for an empty result.
								String trackText = buildTrackText(item);

								if (trackText.length() == 0)
								{
									trackText = getString(
											R.string.listening_to, AppInfo.getAppName(this,
													accentColor));
								}

								// create an Intent to enable the user to share the current now
								// playing information with friends
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							item.source.isLive();
							// Only records the item and shows the progress dialog; onPrepareDialog
							// starts the actual fetch for the pending item.
							pendingTrackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// Downloads the track and plays it when done. The PLAY PendingIntent carries the
				// index, playlist id, manager prefix, optional title and a nested PendingIntent
				// for reloading the playlist, so playback can start after the download even if
				// this screen is gone.
				case 11:
				{
					// download the track to the cache and play it when done
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isDownloadable() && !item.source.isLive())
						{
							// A fresh request code from IdGenerator for each PendingIntent keeps
							// them from matching an earlier PendingIntent and being merged with
							// it.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent(
									"com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								playIntent.putExtra(
										"com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
												Audio320049_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra(
										"com.evnelia.moba.ml.yuassana.extra.TITLE", title);
							}
							Intent loadIntent = Audio320049_PlaylistManager.
									createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(),
											loadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(
									this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null)
							{
								// A bound cache service is called directly; otherwise the cache
								// service is started with a DOWNLOAD intent carrying the URI, the
								// autoplay flag and the play intent.
								if (audioCacheService != null)
								{
									// AudioCacheService is bound, so we can just call it
									// directly
									audioCacheService.download(item.uri, false,
												true, pendingPlayIntent);
								}
								else
								{
									Intent intent = new Intent(
											"com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
									intent.putExtra(
											"com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
									intent.putExtra(
											"com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
											pendingPlayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12:
				{
					// download the track to the cache
					if (playlist != null)
					{
						// Download-only variant: same checks, no play intent, and AUTOPLAY false
						// when started through an intent.
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isDownloadable() && !item.source.isLive())
						{
							if (audioCacheService != null)
							{
								// AudioCacheService is bound, so we can just call it
								// directly
								audioCacheService.downloadFile(item.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
								intent.putExtra(
										"com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13:
				{
					// cancel the download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}

				case 14:
				case 15:
				{
					// start playing the track
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16:
				{
					// pause the current track
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getPauseAction(),
								null,
								Audio320049.this,
								audioService.getClass()));
					}
					break;
				}

				case 17:
				{
					// stop the current track
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getStopAction(),
								null,
								Audio320049.this,
								audioService.getClass()));
					}
					break;
				}

				case 18:
				{
					// restart the track from the beginning
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						// For the current track the service seeks to 0 and the cached progress is
						// reset; for any other track only the cached progress is reset. The list
						// redraws only if something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							}
							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							updated = true;
						}
						if (updated)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19:
				{
					// delete the cached file
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when it is not bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(item.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set header
		setToolbarTitle(R.string.Audio320049_activity_title);

		// The stub is replaced by the music_controls layout; with NO_ID as inflated id the new
		// view keeps the id from its layout.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null)
			{
				// couldn't inflate so hide
				controls.setVisibility(View.GONE);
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
		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		// prepare recycler
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size, so it can skip full relayouts.
		trackList.setHasFixedSize(true);
		// use LinearLayoutManager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		// true if track info is showing or being retrieved
		boolean initializeData;
		// Restores dialog and menu state from a restart. initializeData is true when the info
		// dialog was showing or an info fetch was pending, and then only a fresh playlist load is
		// accepted.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			initializeData = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				initializeData = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is shown before the service connects, so the bar does not flash
			// no_track.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// see if the progress view needs to be set
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			initializeData = false;
		}

		// if viewing a specific track, start playing it automatically
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not restart the
		// requested track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		// When the manager is idle, an expandable playlist is loaded through it; otherwise the
		// playlist is built directly from the four resource arrays and shown at once.
		if (!Audio320049_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio320049_track_types,
					R.array.Audio320049_track_files);
			if (playlistExpandable)
			{
				// get playlist
				refreshNeeded = true;
				// only allow a cached playlist of up to a day old when starting fresh
				loadPlaylist(!showingTrackInfo && !initializeData?
							 86400000L: 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				builder.key = FOLDER_PATH;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						  R.array.Audio320049_track_files,
						  R.array.Audio320049_track_titles,
						  R.array.Audio320049_track_descriptions,
						  R.array.Audio320049_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// refresh track list
				refreshTrackList();
			}
		}
		else
		{
			// A load is already running, so only the flags are set; the result arrives by
			// broadcast once onStart registers the receivers, and a running expand shows progress
			// now.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio320049_track_types,
						R.array.Audio320049_track_files);
				refreshNeeded = playlistExpandable;
			}
			// show progress while the playlist is still being prepared
			if (Audio320049_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenu();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// add the ad to this view
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display displ = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (displ != null)
		{
			rotation = displ.getRotation();
		}
		// -1 means the toolbar color is not known yet, so theme colors are used;
		// onToolbarSwatchReady applies the real colors later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Cancelling this dialog cancels the running info task and removes the dialog, so
				// the next request builds a new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is always shown as a toolbar action with the share
		// icon; otherwise it is removed.
		if (showShareAction)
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

		// keep the refresh menu item as we will switch to
		// that item to show the progress when we are loading the playlist
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				updateRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Load delayed ads.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// add the ad to this view
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// if the track info task is running, cancel it...
		if (trackInfoTask != null)
		{
			// The info task is cancelled so its result is not delivered to a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// clear current pending track
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			// Repeat options need a playlist; without one the result is false and the superclass
			// gets the item.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}
				break;
			}

			// After changing the shuffle mode the result is set to false, so the superclass also
			// receives these items.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// The list position and track are saved before the playlist is rebuilt, so
			// refreshTrackList can return to them.
			case R.id.refresh:
			{
				// save state first
				savePlaybackState();
				// re-expand the playlist
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				String trackText = "";
				// Share text prefers the service's now-playing text, unless it is no_track, plus
				// the link for remote items; without a service track it uses the playlist's
				// current item; with neither it names the app.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						trackText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (trackText.length() > 0)
						{
							trackText += " ";
						}
						trackText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// format now playing text with the title and audio link
					trackText = buildTrackText(playlist.getCurrentItem());
				}

				if (trackText.length() == 0)
				{
					trackText = getString(R.string.listening_to,
										  AppInfo.getAppName(this, accentColor));
				}

				// create an Intent to enable the user to share the current now
				// playing information with friends
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// run AudioService
					startService(new Intent(
							audioService.getStopAction(),
							null,
							Audio320049.this,
							audioService.getClass()));
				}
				break;
			}

			default:
			{
				result = false;
				break;
			}
		}

		if (result)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Saves list position and track on every pause, since the activity may not come back.
		super.onPause();

		// save playback state
		savePlaybackState();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO)
		{
			// Fills the dialog from the trackInfo fields. Each section's heading, divider and text
			// are shown only when its value is non-empty and hidden otherwise, and an empty title
			// shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				// update data
				View heading, line;
				TextView text;
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				// artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					// set artist
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide artist
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					// set album
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide album
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// album year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					// set album year
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide album year
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					// set Shoutcast
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide Shoutcast
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					// set description
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
												   R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description text has been
							// laid out; scrolling earlier could be clamped to the old height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// restore scroll position
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					// hide description
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			// Starts the fetch for the pending item: live streams use MetadataTask on the URI when
			// isNewHtml allows it, or else show empty metadata; assets use AssetMetadataTask;
			// other items use FileInfoTask.
			if (pendingTrackInfoItem != null)
			{
				final AudioItem item = pendingTrackInfoItem;
				if (item.source.isLive())
				{
					// download the stream page and parse the Shoutcast info
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						ItemDownloadListener listener =
								new ItemDownloadListener(
										Audio320049.this, item);
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					// read the metadata from the media file
					pendingTrackInfoItem = item;
					final ItemInfoListener listener = new ItemInfoListener(Audio320049.this, item);
					if (item.isAsset())
					{
						// create a new task for loading the file info
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try
						{
							// add the list folder to the path, if any
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when it has one, for example
							// folder music and URI a.mp3 give music/a.mp3.
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// post a runnable on the event thread to remove the dialog
							if (uiHandler != null)
							{
								uiHandler.post(new ResetDialogTask(this, item));
							}
						}
					}
					else
					{
						// create a new task for loading the file info
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				// post a runnable on the event thread to remove the dialog
				if (uiHandler != null)
				{
					uiHandler.post(new ShowTrackInfoErrorTask(Audio320049.this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches each stored mode so the menu reflects the current
		// choice.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem shuffleItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(itemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Codes 1, 2 and 3 set the matching sound type for pendingTrackIndex when the first result
        // is granted; a cancelled request delivers empty arrays and does nothing.
        switch (requestCode)
        {
            case 1:
            {
            	// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
            	// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
            	// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
                break;
            }

            default:
                // let the parent class handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		// The pending request is cleared for every code, granted or not, so it is never applied
		// twice.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-driven playlists need this: an EXPANDED status makes the playlist expand
		// again, a SAVED status reloads the saved file if it is no older than a day, and other
		// statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio320049_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// pick up where we left off
				loadPlaylist(86400000L);
			}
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when Android keeps this instance across a configuration change; onPause sets it back
		// to false.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The keys written here are the ones onCreate reads back, so a rename must happen in both
		// places.
		super.onSaveInstanceState(savedInstanceState);

		// if we are currently getting track info, save the item so we can
		// re-use it later
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// remember if the progress view spinner needs to be set on the menu
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		// remember to refresh track list
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		// playlist is expandable
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// get the player type (stream or remote)
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; bindRequested stops a second bind while the first is
		// pending, and onStop resets both flags.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// bind to AudioService
			Intent intent = new Intent(
					"com.evnelia.moba.ml.yuassana.audio.action.START",
					null,
					Audio320049.this,
					AudioService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null; onStop unregisters it and nulls
		// the field, so registrations stay paired.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// listen for broadcast from the Audio service
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				// listen for broadcast from the Set ringtone service
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				// listen for broadcast from the Playlist manager
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		/*
		 * If the activity has been stopped by a notification corresponding
		 * to an earlier run, then we won't get a broadcast with the state
		 * when we bind, so we need to update the state manually here.
		 */
		refreshPlaybackUI();
	}

	@Override
	protected void onStop()
	{
		// An expandable playlist is saved on stop unless the manager is already saving.
		super.onStop();

		if (playlistExpandable && !Audio320049_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Cache sync is cancelled so it does not touch the list after the screen stops.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the audio service when we stop
		if (serviceBound || bindRequested)
		{
			// Unbinds when bound or still binding; the audioService reference is kept.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinking();
		// Cached views are dropped so the next start looks them up again.
		titleText = null;
		seekBar = null;

		// hide the refresh progress spinner if the stop occurred while we were in
		// the middle of loading the playlist
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int titleText)
	{
		// set the background
		if (background != -1)
		{
			// -1 means no background color was given; otherwise the toolbar color is also used for
			// the bottom music controls bar.
			toolbarColor = background;

			// get the music controls (bottom bar), if any, and set the background
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// The title color from the swatch becomes the active tint; -1 falls back to the theme
		// colors.
		applyThemeColors(titleText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Sets audio_main as the layout, which provides the recycler, music controls stub and ad
		// container looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and the service's
	 * playback state, off the main thread. The activity field must be set before execute, and the
	 * Boolean result tells onPostExecute whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio320049 activity;

		@Override
		protected final Object doInBackground(Object... parameters)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Whether caching and downloading are currently allowed, read once per run.
				boolean cacheAvailable = NetworkUtils.isCacheAllowed();
				boolean canDownload = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// get the currently playing item
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					// synchronize the playlist with the cache
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							// check whether this item is currently playing
							boolean fromCurrent = item.matches(currentItem);

							if (activity.audioCacheService.isItemReady(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A cached entry whose file is gone, or caching that is no
									// longer allowed, loses its cached flag.
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										// local file no longer exists
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										// download completed
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										// download no longer available
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume when downloading is allowed, except for
								// live streams or items that cannot be downloaded.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									// resume the queued download
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										  state == CacheItem.CacheState.STREAMING) &&
										 (!isPlaylist || !fromCurrent))
								{
									// not the current track any more, so mark it as stopped
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// handle currently playing item
							if (isPlaylist && fromCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.audioCacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int itemCount = activity.playlist.size();

					// synchronize the playlist with the cache
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.isItemReady(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									// local file no longer exists
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										// download completed
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										// download no longer available
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// return true if we changed the playlist cache state
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean success = (Boolean)result;

			// check cancelled state to make sure we haven't been stopped
			if (!isCancelled() && success && activity.trackList != null)
			{
				// update list
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// receiver for ringtone broadcasts
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
	        // Both ringtone replies are recognised but do not change the screen.
	        if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action))
	        {
	            // ringtone set
	        }
	        else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action))
	        {
	            // error from the ringtone service
	        }
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
	        if ("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
				// Playlist manager has finished loading the playlist
				boolean createPlaylist = audioService != null &&
								(audioService.getPlaylist() == null ||
								 audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio320049_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Stored modes override whatever the loaded file held, so the user's latest
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update the service playlist
					syncServicePlaylist(playlist);

					// update list
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// save playlist so it won't have to be loaded again right away
					savePlaylist();

					if (createPlaylist)
					{
						// If this activity created the playlist, then put it in
						// the service...
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUI();

					// check audio service state
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// start blinking elapsed time in time view bar
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
	        }
	        else if ("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
				// The playlist wasn't loaded, so expand it again.
				expandPlaylist();
	        }
	        else if ("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	        {
				// Playlist manager has finished processing the playlist
				boolean createPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio320049_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update the service playlist
					syncServicePlaylist(playlist);

					// update list
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (createPlaylist)
					{
						// If this activity created the playlist, then put it in
						// the service...
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// hide the refresh progress spinner
				hideRefreshMenu();
	        }
	        else if ("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
		        // nothing to do here for now
	        }
	        else if ("com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.broadcast.ERROR".equals(action))
	        {
				// check the status intent extra
				String status = intent.getStringExtra(
						"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				// The status extra names a PlaylistStatus constant; only an expand failure affects
				// the screen, by hiding the progress.
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							// hide the refresh progress spinner
							hideRefreshMenu();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
	        }
	    }
	}

	// receiver for Audio broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only handle broadcasts while the service is playing our playlist
			if (!isPlayingPlaylist())
			{
				return;
			}

	        if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
	        {
	            // getting playback state from audio service
				String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

				// Preparing resets time and progress and shows pause; Stopped resets them, shows
				// play and clears the title; Playing refreshes everything; Paused shows play and
				// blinks the time.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// update playing state
						updatePlayPauseButtons(true);
						// stop flashing current time
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						// reset time text
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							// try grabbing again
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// update playing state
						updatePlayPauseButtons(false);
						// stop flashing current time
						stopBlinking();
						// The title is cleared only when it is not already no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUI();
						updatePlayPauseButtons(true);
						// stop flashing current time
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				// update changed state
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	        }
	        else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
	        {
		        // update seek bar
				if (seekBar != null)
				{
					int seekPosition =
							intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					// The position extra defaults to 0 and sets both the bar and the time label.
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTime);
				}
	        }
	        else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
		        // update now playing text
				String title = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track; a new title that arrives while stopped is
				// blanked, unless the status is already no_track.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track))))
				{
					title = "";
				}
				setTrackTitle(title);
	        }
	        else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action))
	        {
		        // nothing to do here for now
	        }
	        else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
	        {
		        // show error message
				String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				// Service errors replace the title so the user sees them where the track name was.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
	        }
		}
	}

	// receiver for Audio cache broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
	    }
	}

}
