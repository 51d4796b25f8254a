/*
 * Keeps one MediaPlayer per track and moves it through the PlaybackState values: startTrack
 * releases the old player, picks a data source and calls prepareAsync, onPrepared starts it, and
 * onCompletion or onError advance or stop. The Playlist it holds is the same instance the screens
 * use, and it decides the current index, next and previous. Playlists loaded on manager worker
 * threads reach the service through the static instance and are posted to the main looper, where a
 * waiting PLAY is resumed. Every change of state, title, seek position or error goes out as a
 * local broadcast with the default category.
 */
package com.bradador.ggeneration;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer: assets, cached or local files, and remote
 * or live URLs. Commands come as intents (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS);
 * the screens bind to it for the rest. Every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION = "com.bradador.ggeneration.audio.action.";
    private static final String BROADCAST = "com.bradador.ggeneration.broadcast.";
    private static final String EXTRA = "com.bradador.ggeneration.extra.";

    /**
     * The running instance, so that a playlist manager's worker thread can hand over a playlist.
     */
    private static volatile AudioService instance;

    /** The screens set it to 0; nothing reads it. */
    public int startIndex;

    private boolean playWhenReady;
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only when the player was given a remote or live uri directly, not a cached file.
     */
    private boolean streaming;
    /**
     * Never null, so getTrackTitle can test its length; setNowPlayingText turns a null text into
     * an empty one.
     */
    private String nowPlayingText = "";

    /** A PLAY naming a playlist the service does not hold waits here for that playlist. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set.
     */
    private int pendingIndex;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper so playlist hand-overs from worker threads run on the same
        // thread as the start commands.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published last, after handler and broadcastManager are set, because takePlaylist reaches
        // both through it from other threads.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so hand-overs arriving from now on are dropped.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
                // STOP releases the player and also ends the started service; screens still bound
                // keep it alive until they unbind.
                stopSelf();
            } else if (getNextAction().equals(action)) {
                // NEXT and PREVIOUS act only with a playlist held and only when it reports that it
                // moved; otherwise the current track stays as it is.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack();
                }
            } else if (getPrevAction().equals(action)) {
                if (playlist != null && playlist.previous()) {
                    startTrack();
                }
            }
            // START only binds.
        }
        // Not sticky: if the process is killed, the service is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    // ---------------------------------------------------------------
    // Playlist hand-over from the playlist managers (worker threads)

    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * Posting keeps the playlist field to the main thread; with no running service or a null
     * playlist the hand-over is dropped.
     */
    private static void takePlaylist(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    private void playPending(Playlist loaded) {
        // Only the playlist a PLAY is waiting for is taken; loads of other playlists, and a
        // repeated load of the same one after it was taken, are ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    // ---------------------------------------------------------------
    // Commands

    private void play(Intent intent) {
        // The screens' Play sends their list's current index, -1 while none is: the first track.
        int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID, or with the id of the held playlist, plays at once from the
        // held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download and play: the service may have started cold. It asks the playlist's
            // manager for the playlist and plays the track once onPlaylistLoaded brings it.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    // The pending intent asks the playlist's manager to load it; nothing is
                    // awaited here, and playback starts later from playPending.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            // Also reached when no load intent was given, so the PLAY keeps waiting until some
            // manager hands over that playlist.
            return;
        }
        play(index);
    }

    private void play(int index) {
        // A missing playlist or an index outside it is ignored, with no broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Play on the paused track resumes it, also from a list the screen has reloaded since.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            // mediaPlayer is set here, since Paused is only entered from Playing, which only a
            // prepared player reaches.
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Any other case, such as index 3 while track 1 is paused, starts from scratch: the index
        // is moved and a fresh player is prepared.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void pause() {
        // Pause while Preparing or Stopped is ignored, so a track still preparing starts playing
        // once onPrepared fires.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        // The empty text makes getTrackTitle fall back to the no_track string.
        setNowPlayingText("");
    }

    /**
     * Opens the playlist's current item and prepares it; onPrepared starts it.
     */
    private void startTrack() {
        // Expects a playlist with a valid current index; every caller checks the playlist and the
        // index, or relies on the playlist's advance or previous, first.
        AudioItem item = playlist.getCurrentItem();
        // The previous player is released before listeners hear TRACK_CHANGED, so its callbacks
        // cannot arrive for the new track.
        releasePlayer();
        currentItem = item;
        streaming = false;
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing right after setDataSource is allowed: MediaPlayer only needs the
                // descriptor during that call.
                afd.close();
            } else {
                // A remote track the cache holds plays from its file (the shared cache every
                // screen makes current); otherwise the uri is a local file or a URL to stream.
                String cachedFile = item.getCachedFile();
                if (cachedFile != null) {
                    mediaPlayer.setDataSource(cachedFile);
                } else {
                    streaming = item.isRemote();
                    mediaPlayer.setDataSource(item.uri);
                }
            }
            // Preparing is broadcast before prepareAsync, so screens show it until onPrepared
            // moves the state to Playing.
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist's repeat and shuffle modes pick the next one; with none
     * left playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before stop clears currentItem; an error with no item gives an empty
        // title.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.error_unable_to_play, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // ---------------------------------------------------------------
    // Broadcasts

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, as the replies of the cache and download
        // services do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    // ---------------------------------------------------------------
    // Bound API

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * Handing over a playlist does not start playback by itself; the screens always pass false.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the instance, not a copy, so the screen and the service share one current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and a repeat mode set then is
        // dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** In ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        // Preparing counts as no track, so the player is never asked for a position or duration
        // before it is prepared.
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is loaded. */
    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    /**
     * A seek while preparing or stopped is ignored and sends no POSITION_CHANGED.
     */
    public void seekTo(int ms) {
        if (hasTrack()) {
            mediaPlayer.seekTo(ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item plays from a remote or live URL rather than a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A prepared track: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getTrackTitle() {
        return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
