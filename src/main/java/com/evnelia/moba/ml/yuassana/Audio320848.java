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

public class Audio320848 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * These statics belong to the class, not the instance, so they are shared by every instance
     * and keep their values across activity recreation while the process lives.
     */
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * -1 is 0xFFFFFFFF, a fully opaque white when read as an ARGB color.
     */
    int accentColor = -1;
    /**
     * Starts at -1 rather than zero, so zero stays usable as a real request code or track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private String statusText;
    private Playlist.PlayerTypeHolder unusedHolderPlaceholder;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheSession cacheStatus;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Volatile makes a write from one thread visible to readers on others without locking, but a
     * read followed by a write is not atomic.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean playlistExpandable;
    /**
     * Starts at -1 rather than zero, so track zero stays a valid choice.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Toast toast = null;
    /**
     * -536870913 is 0xDFFFFFFF as an ARGB int, so both colors start out the same until set
     * elsewhere.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which is the main thread, so posted work runs there.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
}
