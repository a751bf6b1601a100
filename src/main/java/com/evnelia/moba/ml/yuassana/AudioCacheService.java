/*
 * Keeps one in-memory audio cache map current for a named cache file and drives the helper
 * services that download entries, save maps, load maps and update other cache files. It starts
 * those helpers with intents and hears back from them through local broadcasts. Clients reach it
 * by binding or by start commands. Each download holds a slot in activeCount and keeps the service
 * in the foreground; when the last slot is released, a changed map is saved. The four inner
 * receivers turn helper broadcasts into state changes on the current map and into this service's
 * own broadcasts. Whether a save is due is judged by comparing lastChangeTime with lastSaveTime.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evnelia.moba.ml.yuassana.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers, listeners and public methods share one set of fields: cacheMap, currentFilename,
 * the pending set and the slot counter. No locks are taken, so the code relies on lifecycle
 * callbacks and local broadcast delivery both running on the main thread.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Set in onCreate; used to replace the foreground notification with progress updates under the
     * same id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Download slots in use. The counter never goes below zero because every release clamps it.
     * When it reaches zero, a changed map is saved and the foreground notification is removed.
     */
    private int activeCount;
    /**
     * Turns the map's own delete results into a DELETED broadcast or an ERROR broadcast with a
     * formatted message. Field initializers run in source order, so this must stay above cacheMap,
     * which is built with it.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Package-private so other code in this package can reach it. onCreate attaches the status
     * listener, setCurrentFile and the loader receiver replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * URIs with a download in flight. It is created lazily and set back to null whenever it
     * empties, so null simply means nothing is pending.
     */
    private Set<String> pendingUris;
    /**
     * Both times start at 0 and both come from System.currentTimeMillis. lastChangeTime is stamped
     * on every status change and after each load; lastSaveTime is stamped when the saver confirms
     * a save. A save is due only while lastChangeTime is the later of the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Static, so maps registered here outlive any one service instance; the ConcurrentHashMap is
     * created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty string means no cache file has been chosen yet; switchFile treats that case by
     * merging rather than saving.
     */
    private String currentFilename = "";
    /**
     * Name of a cache file whose load runs once the current save ends. Each saver outcome and each
     * startLoader call for it clears the name.
     */
    private String nextFilename = "";
    /**
     * Name of the file the saver is writing, used both to refuse a second save of the same file
     * and to ignore saver broadcasts for other files. onCreate sets it to "" and each saver
     * outcome clears it.
     */
    private String savingFilename;
    /**
     * Stamping lastChangeTime is what makes hasChangedSinceSave true. The change is then
     * rebroadcast with the state's enum name and the entry key, and passed on to the optional
     * listener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.STATUS", status.name());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }

        }
    };
    /**
     * Optional extra recipient of status changes; when it is null, only the broadcast is sent.
     */
    private StatusListener listener;
    /**
     * Works like savingFilename for the loader: it blocks duplicate loads of one file and filters
     * loader broadcasts.
     */
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set first in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A null map removes the entry for the key, while a null or empty key is ignored. Registering
     * again under the same key replaces the old map.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }

            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when no map
     * exists under the key.
     */
    public static AudioCacheMap findCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Saves under currentFilename only if a status change came after the last confirmed save. For
     * example, with lastChangeTime 1500 and lastSaveTime 1200, the save starts; with both at 1200,
     * nothing happens.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }

    }

    /**
     * Writes a "notfound_" flag for the file into the private preferences file that loadCache
     * reads. Once the flag is set, later loadCache calls skip that file. apply() commits in memory
     * at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }

            }
        }
    }

    /**
     * Refuses an empty name, a null map, and a save of the file already being saved. The map is
     * registered under the filename before the saver starts, so it can be found by name.
     * ContextCompat starts the saver as a foreground service on API 26 and later, and as a plain
     * service before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Makes filename the current cache. If no map is registered under it, a fresh map becomes
     * current and a load is started to fill it. Otherwise the registered map takes over this
     * service's listeners. In both cases, when merge is true, the entries of the previous current
     * map are merged into the new one.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapDeleteListener);
            if (merge && previous != null) {
                cacheMap.merge(previous);
            }
            // The status listener is attached only after the merge, and the map is registered
            // before the load is started.
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(filename, cacheMap);
            // When the loader reports LOADED for this name while it is still current, the loader
            // receiver calls this method again. That call takes the other branch if a map is still
            // registered under the name.
            startLoader(filename);
        } else {
            // The adopted map is rewired to this service's listeners so its deletes and status
            // changes reach broadcasts and lastChangeTime.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    private boolean hasChangedSinceSave() {
        // The comparison is strict, so a change and a save stamped in the same millisecond count
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the start notification and every progress update. Since the
     * builder is mutated in place, callers set the fields they need before build(). The
     * "audio_cache" channel id matches the channel made in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which the SAVE_CACHE command may set to
     * something other than currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Releases one slot. On the last release it clamps the counter at zero, saves if changed, and
     * then calls stopForeground(true), which also removes the notification. The receivers repeat
     * these same steps inline.
     */
    private void releaseDownloadSlot() {
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * ArraySet ignores duplicates, so a URI added both here and by the DOWNLOADING broadcast is
     * counted once.
     */
    private void addPending(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }

        pendingUris.add(uri);
    }

    /**
     * A generic error broadcast: its FILE extra is empty and it carries no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Refuses empty names and a second load of the file already loading; the loader receiver
     * clears loadingFilename when the load ends. Clearing nextFilename when it names this file
     * stops a finished save from starting the same load again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }

    }

    /**
     * The item setters below silently do nothing when cacheMap is null, which is the state after
     * onDestroy.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }

    }

    public final void setItemState(String fromUri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }

    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", fromUri);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the map's downloaded flag for the entry; the state itself is left unchanged.
     */
    public final void setItemFlag(String fromUri, boolean flagged) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flagged);
        }

    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. It returns false for a missing map or URI, or when no network is available. Every
     * call past the pending check raises activeCount and enters the foreground before those checks
     * run; a call that starts no download releases that slot again before it returns.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true without taking a second slot, so repeated
        // requests during one download count once.
        if (isPending(fromUri)) {
            return true;
        } else {
            // The shared builder may still hold the file name from an earlier progress update, so
            // the text is cleared before the notification is posted.
            Notification notification = getNotificationBuilder().setContentText("").build();
            ++activeCount;
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                String toPath;
                // With overwrite set, the cached-entry check is skipped and a fresh download
                // always follows, network permitting.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    toPath = cacheMap.getPath(fromUri);
                    File file = new File(toPath);
                    // An entry whose recorded file is gone from disk falls through and is
                    // downloaded again.
                    if (file.exists()) {
                        cacheMap.setState(fromUri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", fromUri);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        releaseDownloadSlot();
                        return true;
                    }
                }

                if (NetworkUtils.isDownloadAllowed()) {
                    cacheMap.setState(fromUri, CacheState.QUEUED);
                    // mkdirs() result is ignored; an existing directory is fine.
                    File file = new File(cacheMap.getDirectory());
                    file.mkdirs();
                    // A new path is created and stored in the map first; the intent then reads it
                    // back from the map.
                    toPath = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current now. The receivers compare
                    // this tag with currentFilename to decide whether the result belongs to the
                    // current map or must go through AudioCacheUpdater, since the current file may
                    // change before the download ends.
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always told not to overwrite; this method's overwrite
                    // argument only decides whether the on-disk check above is skipped.
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.evnelia.moba.ml.yuassana.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(intent);
                    // The slot taken above stays held after return. It is released when the
                    // downloader or updater reports DOWNLOADED, CANCELLED or ERROR for this URI.
                    addPending(fromUri);
                    return true;
                } else {
                    releaseDownloadSlot();
                    return false;
                }
            } else {
                releaseDownloadSlot();
                return false;
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", fromUri);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a load that merges another cache file into the current map and then deletes that
     * file. It is skipped for the current file and for any file flagged earlier by markNotFound;
     * for example, after "old" has been merged once, a second loadCache("old") does nothing. The
     * loader is started directly rather than through startLoader, so loadingFilename does not
     * track this load.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = filename.length() > 0 ? getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false) : false;
            if (!notfound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME", filename);
                // MERGE_AND_DELETE steers the loader receiver's LOADED, FILE_NOT_FOUND and ERROR
                // handling into the merge path.
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching to the current file does nothing. If a file is already current, its map is
     * registered under the old name and saved before the new file takes over without a merge. If
     * no file is current yet, the entries gathered so far are carried into the new file by merging
     * them.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null) {
                setCurrentFile(filename, false);
            } else {
                if (filename.equals(currentFilename)) {
                    return;
                }

                boolean valid = currentFilename != null && currentFilename.length() > 0;
                if (valid) {
                    // Registering first keeps the old map reachable by name after cacheMap is
                    // replaced, while the save started next runs asynchronously.
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    setCurrentFile(filename, false);
                } else {
                    setCurrentFile(filename, true);
                }

            }
        }
    }

    final boolean isPending(String fromUri) {
        boolean pending = pendingUris != null && fromUri != null;
        return pending ? pendingUris.contains(fromUri) : false;
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * A cancel request is sent only when the entry is QUEUED or DOWNLOADING. No slot is released
     * here; that happens when a CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cacheMap.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", fromUri);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TIMESTAMP", System.currentTimeMillis());
                // The cancel carries the current cache file name and a fresh timestamp, like the
                // download request.
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUDIO_CACHE_FILENAME", currentFilename);
                this.startService(intent);
            }

        }
    }

    /**
     * Returns false when there is no map or URI, when downloads are not allowed, or when the entry
     * is not cached. Otherwise it returns true: an existing file is deleted asynchronously and the
     * entry is reset in the callback; a file missing from disk has the entry reset at once; an
     * empty path changes nothing.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isDownloadAllowed() && cacheMap.isCached(fromUri)) {
            final String toPath = cacheMap.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                // A deleted entry goes back to READY with its downloaded flag
                                // cleared, the same outcome as the missing-file case below.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }

                        }
                    })).execute(new String[]{toPath});
                    return true;
                } else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setState(fromUri, CacheState.READY);
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Readiness is just whether the map holds an entry for the URI; the entry's state is not
     * checked.
     */
    public final boolean isItemReady(String fromUri) {
        return cacheMap != null ? cacheMap.hasItem(fromUri) : false;
    }

    public final boolean isItemCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public final String getItemPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * The name given is sent in the FILENAME extra, whatever kind of value the caller passes.
     */
    final void broadcastLoaded(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind, wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receiver registrations below, which all use the local broadcast
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Download progress shows quietly and is hidden on the lock screen. The id "audio_cache"
            // must match the builder's channel.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Notification channels exist only on API 26 and later; on older versions the
            // builder's channel id is not used.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY_MAP sentinel is replaced, so the status listener set next
        // is never attached to the sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }

        cacheMap.statusListener = mapStatusListener;
        // Each receiver is created and registered only once, guarded by its null field; onDestroy
        // unregisters it and clears the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
            broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evnelia.moba.ml.yuassana.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new registration starts with no save in progress, so a stale name cannot block
                // the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no helper broadcast can change the map during teardown.
     * A changed map is then saved; startSaver registers it under currentFilename before cacheMap
     * is cleared, so the saver can still reach it by name.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        // The map can outlive the service in the static registry, so its listeners are detached to
        // stop it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START and SET_ITEM do no work beyond starting the service.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given. DOWNLOAD and
     * DELETE act on the FROM_URI extra.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String extra;
        boolean onlyIfChanged;
        String filename;
        if (!action.equals("com.evnelia.moba.ml.yuassana.AudioCache.action.START")) {
            if (action.equals("com.evnelia.moba.ml.yuassana.AudioCache.action.SAVE_CACHE")) {
                extra = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                // Here the variable only records whether a filename was missing. If
                // currentFilename is empty too, the name stays empty or null and startSaver
                // ignores it.
                onlyIfChanged = extra == null || extra.length() == 0;
                if (onlyIfChanged && currentFilename != null && currentFilename.length() > 0) {
                    extra = currentFilename;
                }

                // The variable is reused for the ONLY_IF_CHANGED flag. For example, with the flag
                // set and lastChangeTime 900 against lastSaveTime 1000, no save starts.
                onlyIfChanged = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || this.hasChangedSinceSave()) {
                    saveCache(extra);
                }
            } else if (action.equals("com.evnelia.moba.ml.yuassana.AudioCache.action.LOAD_CACHE")) {
                extra = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                onlyIfChanged = extra == null || extra.length() == 0;
                // With no name and no current file, the empty or null name passes through, and
                // startLoader ignores it.
                filename = !onlyIfChanged ? extra : (currentFilename != null && currentFilename.length() > 0 ? currentFilename : extra);
                startLoader(filename);
            } else if (!action.equals("com.evnelia.moba.ml.yuassana.AudioCache.action.SET_ITEM")) {
                PendingIntent autoplayIntent;
                if (action.equals("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD")) {
                    extra = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI");
                    // In this branch the reused variable holds the OVERWRITE flag passed on to
                    // download.
                    onlyIfChanged = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                    autoplayIntent = intent.getParcelableExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT");
                    this.download(extra, onlyIfChanged, autoplay, autoplayIntent);
                } else if (action.equals("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE")) {
                    extra = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI");
                    this.deleteItem(extra);
                }
            }
        }

        // Not sticky, so the system does not restart the service with a null intent
        // after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Turns downloader broadcasts into map state, pending bookkeeping, slot releases and this
     * service's own broadcasts. A result counts for the current map when its cache file tag equals
     * currentFilename or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            boolean currentFile = false;
            String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.AUDIO_CACHE_FILENAME");
            String fromUri;
            String toPath;
            if (filename != null && filename.equals(AudioCacheService.this.currentFilename)) {
                currentFile = true;
            }

            // This check stands apart from the else-if chain below; the two cannot both match,
            // since an action has only one value.
            if ("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.hasItem(fromUri))) {
                    toPath = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                    // Adding here also marks as pending a download that download() did not start
                    // in this instance.
                    addPending(fromUri);
                    Intent it = new Intent();
                    it.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.DOWNLOADING");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", fromUri);
                    it.putExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(it);
                }
            }

            if ("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH");
                        boolean autoplay = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                        // The autoplay intent is fired as soon as the file is marked downloaded. A
                        // CanceledException means its target is gone, and it is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // The reused variable now decides whether a slot is released. It is read
                        // before the URI leaves the pending set: a release happens only for the
                        // current file or for a URI that was pending.
                        autoplay = currentFile || isPending(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (autoplay) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is handed to AudioCacheUpdater as
                    // a foreground service. All original extras are copied, autoplay ones
                    // included, plus the file name, key and path. If the current map also holds
                    // the URI, the branch above has already updated it too.
                    if (!currentFile) {
                        toPath = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent it = new Intent("com.evnelia.moba.ml.yuassana.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                it.putExtras(intent.getExtras());
                            }

                            it.putExtra("com.evnelia.moba.ml.yuassana.extra.AUDIO_CACHE_FILENAME", filename);
                            it.putExtra("com.evnelia.moba.ml.yuassana.extra.KEY", fromUri);
                            it.putExtra("com.evnelia.moba.ml.yuassana.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, it);
                        }
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.evnelia.moba.ml.yuassana.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.evnelia.moba.ml.yuassana.extra.TOTAL_BYTES", 0L);
                    toPath = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.TO_PATH");
                    boolean indeterminate = false;
                    String filePath = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }

                        indeterminate = false;
                        if (slash >= 0) {
                            ++slash;
                            filePath = toPath.substring(slash);
                        } else {
                            filePath = toPath;
                        }
                    }

                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filePath).setProgress((int) total, (int) progress, indeterminate).build();
                    // Posting under the foreground notification's id replaces that notification
                    // instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Only entries that belong to the current map are marked CANCELLED. The slot is
                // released under the same current-file-or-pending rule as DOWNLOADED.
                fromUri = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !currentFile && !cacheMap.hasItem(fromUri)) {
                    return;
                }

                cacheMap.setState(fromUri, CacheState.CANCELLED);
                if (currentFile || isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !currentFile && !cacheMap.hasItem(fromUri)) {
                    return;
                }

                // The reused variable here holds the downloader's ERROR_MESSAGE. A non-empty
                // message goes out in the FILE extra; otherwise the generic error is sent.
                cacheMap.setState(fromUri, CacheState.ERROR);
                toPath = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (toPath != null && toPath.length() > 0) {
                    Intent it = new Intent();
                    it.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.ERROR");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.evnelia.moba.ml.yuassana.extra.FILE", toPath);
                    broadcastManager.sendBroadcast(it);
                } else {
                    broadcastError();
                }

                if (currentFile || isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles loader outcomes for two kinds of load: tracked loads started by startLoader, matched
     * through loadingFilename, and merge-and-delete loads started by loadCache, marked by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean deleteCache = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete flow for another file: that file's loaded map absorbs the
                    // current map and becomes current under currentFilename. The source file is
                    // then deleted from app storage, flagged not found, and dropped from the
                    // registry. lastChangeTime is stamped so the next save writes the merged
                    // result.
                    if (deleteCache) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = findCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = mapStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;
                                // The merged map is registered under the current file's name, not
                                // the loaded one, because it now stands for the current file.
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            if (!success) {
                                                broadcastErrorMessage("", getString(R.string.unable_to_delete_file, path));
                                            }

                                        }
                                    })).execute(new String[]{path});
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                // A missing file in the merge path is only flagged so loadCache skips it later. A
                // missing tracked load reports an error and frees the loader for another request.
                if (intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                boolean deleteCache = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.extra.MERGE_AND_DELETE", false);
                // Loader errors in the merge path produce no broadcast.
                if (!deleteCache && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Reacts only to broadcasts for savingFilename. Every outcome clears it and then starts any
     * queued load held in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            Intent it;
            if ("com.evnelia.moba.ml.yuassana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasChangedSinceSave false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    it = new Intent();
                    it.setAction("com.evnelia.moba.ml.yuassana.AudioCache.broadcast.SAVED");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(it);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Finishes downloads that AudioCacheUpdater wrote into another cache file. SAVED fires any
     * autoplay intent and broadcasts DOWNLOADED, and it releases the slot only when the URI was
     * pending. CANCELLED and ERROR release a pending URI's slot without any broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The pending check decides only whether a slot is released; the DOWNLOADED
                    // broadcast is sent either way.
                    if (isPending(fromUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                        return;
                    }

                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.KEY");
                // URIs that are not pending are ignored, so no slot is released for them.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }

                if (pendingUris != null) {
                    pendingUris.remove(fromUri);
                    if (pendingUris.isEmpty()) {
                        pendingUris = null;
                    }
                }

                --activeCount;
                if (activeCount <= 0) {
                    activeCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.evnelia.moba.ml.yuassana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.KEY");
                // Same rule as CANCELLED: only a pending URI leaves the set and gives back its
                // slot.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }

                if (pendingUris != null) {
                    pendingUris.remove(fromUri);
                    if (pendingUris.isEmpty()) {
                        pendingUris = null;
                    }
                }

                --activeCount;
                if (activeCount <= 0) {
                    activeCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }

        }
    }
}
