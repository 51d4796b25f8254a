/*
 * Writes one in-memory audio cache map to storage on an IntentService worker thread and tells
 * local listeners how it went. onStartCommand puts the service in the foreground before the intent
 * is queued, and onHandleIntent then looks the map up through AudioCacheService.getCache by the
 * FILENAME extra and saves it under that same name. The reply action ends in SAVED or ERROR and
 * carries FILENAME back, so receivers can tell which file the answer is about.
 */
package com.bradador.ggeneration;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to the app's files dir and answers SAVED or ERROR.
 * Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The foreground notification of the cache file services, on the channel AudioCacheService made.
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR covers both a name with no registered map and a save that throws; only a save that
        // completes turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent reply = new Intent("com.bradador.ggeneration.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.bradador.ggeneration.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
