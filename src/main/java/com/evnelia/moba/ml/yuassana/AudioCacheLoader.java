package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into a new map and registers it with
 * {@link AudioCacheService#registerCacheMap} before it answers LOADED, FILE_NOT_FOUND or ERROR.
 * Every answer carries all extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.evnelia.moba.ml.yuassana.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is loaded and no answer is sent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.FILENAME");
        String result = "LOADED";
        // A new map for each request, so a load that fails partway is never registered.
        AudioCacheMap map = new AudioCacheMap();
        try {
            map.load(this, filename, new CancelFlag());
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Every outcome is answered with the request's extras, so a receiver can match the answer
        // by its FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
