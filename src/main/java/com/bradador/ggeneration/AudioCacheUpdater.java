/*
 * Records a finished download in an audio cache map and writes the map back, on an IntentService
 * worker thread while the service is in the foreground with the notification it shares with
 * AudioCacheSaver. The map is taken from AudioCacheService.getCache, loaded from its file when
 * none is registered, and started empty when no file exists yet. The key then gets its path, is
 * kept and is marked DOWNLOADED before the whole map is saved.
 */
package com.bradador.ggeneration;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the stored one, else a new one), saves that map and answers SAVED or ERROR with the
 * request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bradador.ggeneration.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.bradador.ggeneration.extra.PATH"));
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.bradador.ggeneration.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, KEY and PATH included, is copied into the reply so the receiver can
        // match it to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
