/*
 * Runs cache saves one request at a time on the IntentService worker thread. onStartCommand first
 * puts the service in the foreground on Android O and later, and then the base class queues the
 * intent for onHandleIntent. That method looks up the map already registered for FILENAME and
 * writes it with a fresh CancelFlag that nothing else holds. It then sends the outcome as a local
 * broadcast.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (see {@link AudioCacheService#findCacheMap}) to that
 * cache file and answers SAVED or ERROR with FILENAME. It is started as a foreground service, on
 * the channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.evnelia.moba.ml.yuassana.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later a started service must call startForeground soon after it starts, so
            // the notification is posted before the work is queued.
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // ERROR covers both a failed write and a FILENAME that has no registered map.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename, new CancelFlag());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is BROADCAST plus the result, for example the prefix followed by SAVED, and
        // the request's extras are copied over.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
