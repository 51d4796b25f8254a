/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the ringtone type from extras, opens the audio through openAudio and
 * writes the copy with copy. It then broadcasts the reply locally. Any IOException along the way
 * turns the reply's action from RINGTONE_SET into ERROR, so a reply is sent on success and on
 * these failures alike. A null intent gets no reply.
 */
package com.bradador.ggeneration;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio to public
 * storage, registers the copy with MediaStore and hands that uri to RingtoneManager. Answers with
 * RINGTONE_SET, or ERROR when the audio cannot be had.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix of every extra name and reply action, so senders and receivers have to build the
     * same strings from it.
     */
    private static final String BASE_NAME = "com.bradador.ggeneration.SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        AudioItem item = intent.getParcelableExtra(BASE_NAME + ".AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE_NAME + ".AUDIO_FOLDER");
        // 1, 2 or 4: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
        int type = intent.getIntExtra(BASE_NAME + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent reply = new Intent(BASE_NAME + ".RINGTONE_SET");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Opened before anything is written, so an unreadable track fails before any
            // MediaStore entry or file exists.
            InputStream in = openAudio(item, folder);

            // Any type other than notification or alarm, including unexpected values, goes to the
            // ringtones directory.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The name is the last path segment of the uri, e.g. sounds/bell.mp3 gives bell.mp3.
            // guessContentTypeFromName maps its extension to a MIME type, or to null when the
            // extension is unknown.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Only the flag that matches type is true; for any other value all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 MediaStore places the copy itself; before, the file is written
            // to the public directory and registered by its path.
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // The insert creates the entry first, and copy then fills its content and
                    // closes both streams.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // When the directory cannot be made, the FileOutputStream below throws and the
                // reply becomes ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                // An existing file of the same name is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // A null uri from either branch becomes an IOException, so it also ends in the ERROR
            // reply.
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }

            // type is passed on unchanged, so RingtoneManager decides which default it sets.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction(BASE_NAME + ".ERROR");
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The audio comes from the assets (folder + "/" + uri, or the uri alone without a folder),
     * from the file the shared audio cache holds for the uri, or from a local file.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // The sources are tried in order: assets, then the cache, then the uri read as a local
        // path. The first source that applies is used, and a missing file throws
        // FileNotFoundException.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        String cachedFile = item.getCachedFile();
        if (cachedFile != null) {
            return new FileInputStream(cachedFile);
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write throws, so the caller
        // hands ownership of both to this method.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
    }
}
