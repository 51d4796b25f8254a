/*
 * Background service that reads one stored cache map and announces the outcome. A caller starts it
 * with FILENAME and optionally MERGE_AND_DELETE. The worker loads the map through
 * AudioCacheMap.load, hands it to AudioCacheService.registerCache, and sends a local broadcast
 * whose action ends in the result. Both extras are carried back so the receiver knows which file
 * the answer concerns.
 */
package com.bradador.ggeneration;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map stored under FILENAME, registers it with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE. The stored file is left in place.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each start, before the intent is queued, so the service is in the foreground
        // while the load is pending.
        startForeground(R.id.audio_cache_loader_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
        String result;
        try {
            // registerCache is reached only when load succeeds; on any failure nothing is
            // registered.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a missing file gives the action ending in broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.bradador.ggeneration.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.bradador.ggeneration.extra.FILENAME", fileName);
        // Defaults to false when the caller did not set it.
        reply.putExtra("com.bradador.ggeneration.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bradador.ggeneration.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
