/*
 * Tests AudioService playback on Robolectric's media player shadow, where every data source
 * reports a 1000 ms track. A receiver turns each local broadcast into a short string, so tests can
 * compare exact event sequences. The service is reached through its binder, and commands go in
 * through onStartCommand. The main looper is idled after each command so that posted callbacks
 * run. finishTrack moves the looper clock on by one track length to make the track end.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String X = "com.bradador.ggeneration.extra.";
    private static final String B = "com.bradador.ggeneration.broadcast.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Every data source the player was given, in order; the cache test checks the last one.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // every data source (asset descriptor or URL) is a 1 s track, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        for (String action : new String[]{"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + action);
        }
        // Adding DEFAULT lets broadcasts that carry that category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction().substring(B.length());
                String state = intent.getStringExtra(X + "STATE");
                String text = intent.getStringExtra(X + "NOW_PLAYING_TEXT");
                // A STATE extra wins, then NOW_PLAYING_TEXT, then the seek position for
                // POSITION_CHANGED, and otherwise the bare action. So a stop is logged as
                // "Stopped", an empty text as "NOW_PLAYING_TEXT_CHANGED " with a trailing space,
                // and a missing position as -1.
                events.add(state != null ? state : text != null ? action + " " + text
                        : action.equals("POSITION_CHANGED") ? action + " " + intent.getIntExtra(X + "SEEK_POSITION", -1) : action);
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The tests drive the instance held by the binder's serviceRef.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(context, AudioService.class))).serviceRef.get();
        // Three items: two assets and a remote URL at index 2, which the streaming and cache tests
        // use. All descriptions are empty.
        playlist = new Playlist.PlaylistExpander("com.bradador.ggeneration.Audio477233", "Audio477233/playlist_907239_798737_477233")
                .expand(new String[]{"audio/track1.wav", "audio/track2.wav", "http://localhost:8080/audio/remote.wav"},
                        new String[]{"Track 1", "Track 2", "Remote track"}, new String[]{"", "", ""},
                        new String[]{"asset", "asset", "remote"}).build();
    }

    private void send(String action, int index) {
        // The idle lets the prepare and state broadcasts posted by the command arrive before the
        // assertions.
        service.onStartCommand(new Intent(action).putExtra(X + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Moving the clock 1000 ms, one track length, lets the shadow player report completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesSeeksAndSteps() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // Playing index 1 first announces its title and the track change, then goes through
        // Preparing to Playing.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Track 2", "TRACK_CHANGED", "Preparing", "Playing"), events);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Track 2", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        // An asset item is not streamed.
        assertFalse(service.isStreaming());

        events.clear();
        // seekTo is a direct call, and its POSITION_CHANGED 400 is the first event after the
        // clear.
        service.seekTo(400);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // play on the paused track resumes it where it was
        send(service.getPlayAction(), 1);
        assertEquals(List.of("POSITION_CHANGED 400", "Paused", "Playing"), events);
        assertEquals(400, service.getCurrentPosition());

        // Next from index 1 lands on the remote item at index 2, which plays as a stream. Prev
        // then returns to index 1.
        send(service.getNextAction(), 0);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPrevAction(), 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());

        events.clear();
        send(service.getStopAction(), 0);
        // Stop reports Stopped, then empties the now-playing text.
        assertEquals(List.of("Stopped", "NOW_PLAYING_TEXT_CHANGED "), events);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // A position of -1 and the no_track string both mean no track is loaded.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(context.getString(R.string.no_track), service.getTrackTitle());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts on the last index, 2. With ALL_TRACKS its end wraps to 0.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays index 0 instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, the ends step 0 to 1 to 2, and the end of the last track stops playback with
        // the same two events as a stop command.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        events.clear();
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(List.of("Stopped", "NOW_PLAYING_TEXT_CHANGED "), events);
    }

    @Test
    public void cachedRemoteTrackPlaysFromItsFile() {
        String uri = playlist.getUri(2);
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(uri, "/cache/remote.wav");
        cache.setKeep(uri, true);
        // A kept path for the remote URI makes play use the local file instead of the URL, so the
        // track is not streamed.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource("/cache/remote.wav"), sources.get(sources.size() - 1));
        // The registration is static, so it is removed here to keep it from reaching other tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void pendingPlayWaitsForItsPlaylist() throws Exception {
        // The load intent that the PendingIntent wraps; the service starts it while it has no
        // playlist.
        Intent load = Audio477233_PlaylistManager.newLoadIntent(context, "Audio477233_playlist.json");
        // The PLAY command names a playlist id, a title to show meanwhile and a way to load it,
        // but the service holds no playlist yet.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", playlist.id)
                .putExtra(X + "TITLE", "Track 2")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
        // The title extra is shown before any playlist exists.
        assertEquals("Track 2", service.getTrackTitle());
        // Firing the pending intent is recorded as a started service with the load action.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // another screen's playlist does not answer the pending PLAY
        Playlist other = new Playlist.PlaylistExpander("com.bradador.ggeneration.Audio477242", "other")
                .expand(new String[]{"audio/track1.wav"}, new String[]{"T"}, new String[]{""}, new String[]{"asset"}).build();
        // onPlaylistLoaded is static. A playlist with another id leaves the pending play waiting
        // and sets no playlist.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());

        // the manager's LOAD brings the saved playlist, and the pending track plays
        new Playlist.PlaylistLoader(playlist).save(context, "Audio477233_playlist.json");
        Audio477233_PlaylistManager manager = Robolectric.buildService(Audio477233_PlaylistManager.class).create().get();
        manager.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        // The pending index 1 plays from the saved playlist once it arrives.
        assertEquals("audio/track2.wav", service.getCurrentItem().uri);
    }
}
