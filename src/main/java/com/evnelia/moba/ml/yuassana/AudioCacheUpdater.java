/*
 * Marks one entry of a saved audio cache as downloaded, doing the disk work on the service's
 * worker thread. For each start request, onStartCommand runs first on the main thread. On Android
 * O and later it moves the service into the foreground with a quiet notification on the channel
 * created in onCreate. A cancel action cancels the task in progress and stops the service.
 * onHandleIntent then checks the filename, key and path extras, loads the cache, updates the entry
 * and saves it, reporting saved, cancelled or error as a local broadcast. The volatile
 * downloadTask field is how a cancel reaches the load or save that is running.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that marks an audio cache entry as downloaded and saves the
 * audio cache back out, reporting the result through local broadcasts.
 */

public class AudioCacheUpdater extends IntentService {
    /**
     * Actions callers put on the start intent: SET_DOWNLOADED performs the update, and CANCEL
     * stops one that is running.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.evnelia.moba.ml.yuassana.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.AudioCacheUpdater.action.CANCEL";

    /**
     * Extra keys; for SET_DOWNLOADED, a null or empty value for any of these three produces an
     * error broadcast instead of an update.
     */
    private static final String EXTRA_AUDIO_CACHE_FN = "com.evnelia.moba.ml.yuassana.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PATH = "com.evnelia.moba.ml.yuassana.extra.PATH";
    private static final String EXTRA_KEY = "com.evnelia.moba.ml.yuassana.extra.KEY";

    /**
     * Result actions, sent through LocalBroadcastManager with the default category, so receivers
     * must register with LocalBroadcastManager to get them.
     */
    public static final String BROADCAST_ERROR = "com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.SAVED";

    /**
     * The same id is used to create the channel in onCreate and to build the foreground
     * notification in onStartCommand, so the two must stay equal.
     */
    private static String channelId = "audio_cache";
    private static int saveNotificationId = R.id.audio_cache_save_notification;

    // Whether the service is currently running in the foreground.
    private boolean foreground = false;

    /**
     * Volatile because onStartCommand reads it on the main thread while onHandleIntent writes it
     * on the worker thread; it is null whenever no load or save is in progress.
     */
    private volatile DownloadTask downloadTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The result copies the request's extras so receivers can tell which key and path it refers
     * to.
     */
    private void sendCancelled(Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((originalIntent != null) && (originalIntent.getExtras() != null)) {
            intent.putExtras(originalIntent.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here, before any intent is handled, because all three result broadcasts go through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions need none and never
        // enter the foreground here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen keep
            // the saving notice unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling lets a load or save still running on the worker thread notice and stop when
        // the service is torn down.
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
            this.downloadTask = null;
        }
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each break handling jumps past the remaining steps to the foreground cleanup at the end
        // of the method.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String audioCacheFn = intent.getStringExtra(EXTRA_AUDIO_CACHE_FN);
                if ((audioCacheFn == null) || (audioCacheFn.length() <= 0)) {
                    sendError(intent);
                } else {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if ((key == null) || (key.length() <= 0)) {
                        sendError(intent);
                    } else {
                        String path = intent.getStringExtra(EXTRA_PATH);
                        if ((path == null) || (path.length() <= 0)) {
                            sendError(intent);
                        } else {
                            // Load the existing data from the audio cache
                            // before saving it back out to disk.
                            AudioCacheMap audioCache = new AudioCacheMap();
                            // A fresh CancelFlag is made for each phase and published in
                            // downloadTask, so a cancel arriving during the load reaches this
                            // task.
                            final DownloadTask loadTask = new CancelFlag();
                            this.downloadTask = loadTask;
                            // A missing cache file is not an error: the update goes into an empty
                            // map, and the save then writes the file.
                            try {
                                audioCache.load(this, audioCacheFn, loadTask);
                                // Cancellation is detected from the flag after load returns, not
                                // from an exception, and is reported as cancelled rather than as
                                // an error.
                                if (loadTask.isCancelled()) {
                                    sendCancelled(intent);
                                    this.downloadTask = null;
                                    break handling;
                                }
                                this.downloadTask = null;
                            }
                            // No audio cache file yet.
                            catch (FileNotFoundException e) { }
                            catch (IOException e) {
                                e.printStackTrace();
                                sendError(intent);
                                this.downloadTask = null;
                                break handling;
                            }

                            // Path, downloaded flag and state are all set on the same key before a
                            // single save writes them together.
                            audioCache.setPath(key, path);
                            audioCache.setDownloaded(key, true);
                            audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);

                            // Write the updated audio cache back out.
                            if ((audioCacheFn != null) && (audioCacheFn.length() > 0)) {
                                final DownloadTask saveTask = new CancelFlag();
                                this.downloadTask = saveTask;
                                try {
                                    audioCache.save(this, audioCacheFn, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelled(intent);
                                        break handling;
                                    }
                                    this.downloadTask = null;

                                    // On success, the broadcast carries the request's extras,
                                    // matching the error and cancelled broadcasts.
                                    Intent newIntent = new Intent();
                                    newIntent.setAction(BROADCAST_SAVED);
                                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        newIntent.putExtras(intent.getExtras());
                                    }
                                    this.broadcaster.sendBroadcast(newIntent);
                                    break handling;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Fall through to the error broadcast below.
                                }
                            }
                            // Reached when saving throws IOException; the success and cancel paths
                            // break out above.
                            sendError(intent);
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here. Cancelling is handled by the stopForeground/stopSelf call in onStartCommand;
                // therefore, by the time the service is completing this method, it's effectively
                // stopped anyway, hence why there's no code here.
            }
        }
        // Leaving the foreground when the request finishes removes the saving notification,
        // including after any break handling.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O+ the service has to enter the foreground soon after being started,
        // otherwise the system shuts it down.
        if (intent != null) {
            // Entering the foreground here, on the main thread right after the start, meets
            // Android O's requirement before the queued work begins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(),
                        channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(saveNotificationId, notification);
            }
            String action = intent.getAction();
            // Cancel is acted on here rather than in onHandleIntent, because IntentService
            // processes intents one at a time, so a queued cancel would run only after the current
            // update had finished.
            if ((action != null) && (action.equals(ACTION_CANCEL))) {
                if (this.downloadTask != null) {
                    this.downloadTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread, so a cancel
        // intent still arrives there, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
