/*
 * Runs one scenario against each playlist manager service class, picked by number through
 * reflection. It seeds the manager's static playlist slot, sends EXPAND, LOAD, SAVE and CANCEL
 * intents straight to onStartCommand, then checks the local broadcasts the manager sends and the
 * status and playlist its statics report. After each intent the worker looper and then the main
 * looper are drained, so every broadcast has arrived before the events list is read. One
 * AudioService instance checks that expanding leaves the track it plays in place.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Each of the ten playlist managers, driven by its own intents and read back by its own statics. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix of every extra name the managers read and send, e.g. X + "STATUS" on their
     * broadcasts.
     */
    private static final String X = "com.bradador.ggeneration.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each number yields one run, named after it through "{0}". The constructor builds the
        // class name as "Audio" + number + "_PlaylistManager".
        for (String n : "476714 477233 477242 477254 477257 477263 477270 490852 505228 505229".split(" ")) {
            list.add(new Object[]{n});
        }
        return list;
    }

    private final String number;
    private final Class<?> manager;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private Service service;

    public PlaylistManagerTest(String number) throws ClassNotFoundException {
        this.number = number;
        // An unknown number fails the run here with ClassNotFoundException.
        manager = Class.forName("com.bradador.ggeneration.Audio" + number + "_PlaylistManager");
    }

    /** Calls the manager's static that has one of these names (the copies name them differently). */
    private Object call(String names, Object... args) throws Exception {
        return ScreenDriver.callStatic(manager, names, args);
    }

    private Looper worker() {
        // The IntentService's worker looper, read from its private field. Started intents queue
        // there, not on the main looper.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Mimics the system in two steps. Draining the worker handles the intent and posts broadcasts.
     * Draining the main looper then delivers them through LocalBroadcastManager. In the other
     * order the events list would still be empty when checked.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(worker()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int array(String kind) {
        // 476714 has no screen of its own: it expands the first screen's arrays
        String owner = number.equals("476714") ? "477233" : number;
        // For example, kind "files" on 477233 looks up Audio477233_track_files. A missing array
        // gives identifier 0.
        return context.getResources().getIdentifier("Audio" + owner + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void expandsSavesLoadsAndCancels() throws Exception {
        String prefix = (String) call("getActionPrefix getPrefix");
        String file = "Audio" + number + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Strips the prefix and "broadcast." (10 characters) and appends any status. For
                // example, prefix + "broadcast.ERROR" with status CANCELLED_LOADING is recorded as
                // "ERROR CANCELLED_LOADING".
                events.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        service = (Service) Robolectric.buildService((Class<? extends Service>) manager).create().get();

        // EXPAND, as the screens send it, with the seed playlist in the static slot
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.path = "Audio" + number + "/playlist_907239_798737_" + number;
        seed.ownerClassName = "com.bradador.ggeneration.Audio" + number;
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        call("setCurrentPlaylist setLoadedPlaylist setPlaylist", seed.build());
        // the player waits for this playlist to play its second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The player is told to play index 1 of the playlist whose id is the owner class name.
        // After EXPAND, the test checks that item 1 of the expanded playlist is the very object
        // the player holds.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.bradador.ggeneration.extra.PLAYLIST_ID",
                seed.ownerClassName).putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", 1), 0, 1);
        Intent expand = new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", array("files"))
                .putExtra(X + "TITLES_RES_ID", array("titles")).putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array("types")).putExtra(X + "FILENAME", file)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes this one intent produce two broadcasts, EXPANDED then SAVED,
        // in that order.
        send(expand);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, call("readStatus getStatus", context));
        Playlist expanded = (Playlist) call("getCurrentPlaylist getLoadedPlaylist getPlaylist");
        assertEquals(seed.ownerClassName, expanded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals("http://localhost:8080/live", expanded.getUri(3));
        assertSame(expanded.getItem(1), audio.getCurrentItem());

        // LOAD with the manager's own intent and the screens' one-day max age hands the playlist back
        events.clear();
        // Emptying the slot makes sure the playlist read back after LOAD comes from the file. The
        // cast makes the varargs a one-element array holding null; an uncast null would make args
        // itself null.
        call("setCurrentPlaylist setLoadedPlaylist setPlaylist", (Playlist) null);
        Intent load = (Intent) call("createLoadIntent newLoadIntent", context, file);
        Intent dayLoad = new Intent(load).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        send(dayLoad);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), events);
        Playlist loaded = (Playlist) call("getCurrentPlaylist getLoadedPlaylist getPlaylist");
        assertTrue(loaded.isSamePlaylist(expanded));
        // The timestamp written by EXPAND's save must survive the load unchanged.
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertTrue(loaded.getItem(3).isSameTrack(expanded.getItem(3)));

        // SAVE writes the slot's playlist; one saved two days ago is STALE for a one-day LOAD
        events.clear();
        // loaded is the object the slot returned, so ageing it by two days makes SAVE write the
        // older time.
        loaded.timestamp -= 2 * 86400000L;
        send(new Intent(prefix + "action.SAVE").putExtra(X + "FILENAME", file));
        send(dayLoad);
        // With the file gone, the LOAD without a max age reports NOT_FOUND instead of loading.
        assertTrue(new File(context.getFilesDir(), file).delete());
        send(load);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), events);

        // CANCEL while EXPAND waits for its arrays (held on the resources' lock), a LOAD queued behind it
        events.clear();
        AssetManager assets = service.getResources().getAssets();
        // Holding the AssetManager's monitor stalls the worker inside EXPAND when it reads its
        // arrays. The loop polls the worker thread's stack until getResourceStringArray appears,
        // so the status checks run while EXPAND is known to be in progress.
        synchronized (assets) {
            service.onStartCommand(expand, 0, 2);
            while (!Arrays.toString(worker().getThread().getStackTrace()).contains("getResourceStringArray")) {
                Thread.yield();
            }
            assertEquals(PlaylistStatus.EXPANDING, call("readStatus getStatus", context));
            assertTrue((Boolean) call("isExpanding", context));
            assertTrue((Boolean) call("isLoading isLoadingOrExpanding", context));
            assertTrue((Boolean) call("isSaving isSavingOrExpanding", context));
            // LOAD and CANCEL both arrive while EXPAND is still blocked, so once the lock is
            // released both jobs report cancelled.
            service.onStartCommand(load, 0, 3);
            service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 4);
        }
        shadowOf(worker()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), events);
        // The cancelled LOAD, the last job, leaves its status behind.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, call("readStatus getStatus", context));
        assertFalse((Boolean) call("isLoading isLoadingOrExpanding", context));

        // an EXPAND after the CANCEL is reported cancelled, once
        events.clear();
        send(expand);
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("readStatus getStatus", context));
    }
}
