/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView, drives a bound
 * AudioService through start-service intents and direct calls, and redraws the seek bar, time
 * texts, title and play/pause buttons from local broadcasts. The playlist is either built at once
 * from resource arrays or requested from Audio505228_PlaylistManager, whose load and expand
 * results come back to a receiver and are handed to the playback service with its current track
 * kept. onStart binds the playback and cache services and registers three receivers, and onStop
 * undoes all of it; a CacheSyncTask starts each time the cache service connects.
 */
package com.bradador.ggeneration;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener for PlaylistAdapter, so every user action on the list or the controls arrives at a
 * method of this class.
 */
public class Audio505228 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Walks the activity's playlist off the main thread and brings each cache entry in line with
     * the files on disk and with playback, then reports whether anything changed. The activity
     * field must be set before execute, as cacheConnection does. onStop cancels the task, and a
     * cancelled task skips the list refresh.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the pass reads; set once, right after
         * construction, and then read from the background thread.
         */
        Audio505228 activity;

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so nothing is undone and
         * the adapter is not refreshed.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Holds two passes over the playlist. With the playback service bound, the pass also
         * queues QUEUED downloads, stops stale PLAYING or STREAMING entries and mirrors the
         * service state onto the current track. Without it, only the keep flag and DOWNLOADED
         * entries are checked. The result is a Boolean that is true when at least one entry was
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isDirty = false;
            // With no playlist or no cache service, nothing is checked and false comes back, so
            // the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache and download permission are read once per pass, so a change during the
                // loop is only seen on the next pass.
                boolean isWifi = NetworkUtils.isCacheAllowed();
                boolean isConnected = NetworkUtils.isDownloadAllowed();
                boolean isPlayingPlaylist = false;
                AudioItem currentItem;
                if (activity.audioService != null) {
                    // The service's current track matters only when the service plays this same
                    // playlist.
                    isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // isCurrentTrack is only used together with isPlayingPlaylist, which is
                        // false here, so this placeholder never makes a track count as current.
                        currentItem = AudioItem.empty();
                    }
                    isDirty = false;
                    // isCancelled is tested before every track, so onStop's cancel ends the pass
                    // between two tracks rather than after the whole list.
                    for (int i = 0, length = activity.playlist.size(); i < length && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        // Null items are skipped and change nothing.
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            // A track without a cache entry skips the reconciliation but can still
                            // get its status from the playback state further down.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(uri);
                                // A kept entry keeps its flag only while its file can be confirmed
                                // on disk. The file is checked only while caching is allowed, so
                                // otherwise, or with an empty path, the keep flag is cleared.
                                if (entry.keep) {
                                    boolean exists;
                                    if (isWifi && activity.audioCacheService != null && entry.path != null && entry.path.length() > 0) {
                                        exists = new File(activity.audioCacheService.getCachePath(uri)).exists();
                                    } else {
                                        exists = false;
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        isDirty = true;
                                    }
                                } else // Only modify if it's downloaded.
                                    if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // A DOWNLOADED entry that is not kept is settled one way
                                        // or the other. With caching allowed, a non-empty path and
                                        // the file on disk, it becomes kept; in any other case its
                                        // status drops to NONE. For example, with caching off,
                                        // exists is false and the entry goes to NONE even if its
                                        // file is present. isDirty is set in both outcomes.
                                        boolean exists;
                                        if (isWifi && activity.audioCacheService != null && entry.path != null && entry.path.length() > 0) {
                                            exists = new File(activity.audioCacheService.getCachePath(uri)).exists();
                                        } else {
                                            exists = false;
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setKeep(uri, true);
                                        } else {
                                            activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        isDirty = true;
                                    }
                                CacheItem.CacheStatus status = entry.status;
                                // A QUEUED entry is handed to the download queue only while
                                // downloads are allowed and the track is downloadable and not a
                                // live stream; this branch does not set isDirty.
                                if (isConnected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && !(
                                        isPlayingPlaylist && isCurrentTrack)) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    isDirty = true;
                                }
                            }
                            // The current track's status follows the service: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, and
                            // paused gives PAUSED. This runs whether or not the uri had a cache
                            // entry before.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.audioCacheService;
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    // Any other service state, such as stopped or preparing,
                                    // leaves the status and isDirty as they are and moves on to
                                    // the next track.
                                    continue;
                                }
                                service.updateStatus(uri, status);
                                isDirty = true;
                            }
                        }
                    }
                } else {
                    // With no playback service, only the keep and DOWNLOADED checks run; QUEUED
                    // entries wait and no playback status is mirrored.
                    isDirty = false;
                    for (int i = 0, length = activity.playlist.size(); i < length && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(uri);
                                if (entry.keep) {
                                    boolean exists;
                                    if (isWifi && activity.audioCacheService != null && entry.path != null && entry.path.length() > 0) {
                                        exists = new File(activity.audioCacheService.getCachePath(uri)).exists();
                                    } else {
                                        exists = false;
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        isDirty = true;
                                    }
                                } else // Only modify if it's downloaded.
                                    if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean exists;
                                        if (isWifi && activity.audioCacheService != null && entry.path != null && entry.path.length() > 0) {
                                            exists = new File(activity.audioCacheService.getCachePath(uri)).exists();
                                        } else {
                                            exists = false;
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setKeep(uri, true);
                                        } else {
                                            activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        isDirty = true;
                                    }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to a Boolean; onPostExecute casts it back.
            return isDirty;
        }

        /**
         * Runs on the main thread. The list is redrawn only when the pass changed an entry and the
         * task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean)result;

            if (!isCancelled() && isDirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns playback service broadcasts into screen updates while the service plays this playlist.
     * Every broadcast is dropped otherwise, errors included.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio505228.this.isPlayingThisPlaylist()) {
                return;
            }
            String key;
            if ("com.bradador.ggeneration.broadcast.STATE_CHANGED".equals(action)) {
                key = intent.getStringExtra("com.bradador.ggeneration.extra.STATE");
                intent.getIntExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other string.
                switch (AudioService.PlaybackState.valueOf(key)) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (Audio505228.this.seekBar == null) {
                            Audio505228.this.seekBar = Audio505228.this.findViewById(com.bradador.ggeneration.R.id.seekbar);
                        }
                        if (Audio505228.this.seekBar != null) {
                            Audio505228.this.seekBar.setProgress(0);
                        }
                        Audio505228.this.setCurrentTimeText("0:00");
                        Audio505228.this.updatePlayPauseVisibility(false);
                        Audio505228.this.stopBlinking();
                        // A stopped player clears the title unless it already shows the no_track
                        // text, which is left in place.
                        if (Audio505228.this.statusText != null && !Audio505228.this.statusText.equals(Audio505228.this.getString(com.bradador.ggeneration.R.string.no_track))) {
                            Audio505228.this.setTrackTitleText("");
                            break;
                        }
                        break;
                    case Preparing:
                        // Preparing shows the title of the track being loaded and the pause
                        // button, and resets the position to zero.
                        if (Audio505228.this.audioService != null) {
                            Audio505228.this.setTrackTitleText(Audio505228.this.audioService.getTrackTitle());
                        }
                        Audio505228.this.updatePlayPauseVisibility(true);
                        Audio505228.this.stopBlinking();
                        if (Audio505228.this.seekBar != null) {
                            Audio505228.this.seekBar.setProgress(0);
                        }
                        Audio505228.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlayingUi reads duration and position again and schedules
                        // progressRunnable while the service plays.
                        Audio505228.this.updateNowPlayingUi();
                        Audio505228.this.updatePlayPauseVisibility(true);
                        Audio505228.this.stopBlinking();
                        break;
                    case Paused:
                        Audio505228.this.updatePlayPauseVisibility(false);
                        // Pausing starts the blink controller. Stopped, Preparing and Playing all
                        // stop it through stopBlinking.
                        if (Audio505228.this.blinkController != null) {
                            Audio505228.this.blinkController.start();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play indicators follow.
                // recyclerView is set in onCreate and is assumed present here.
                RecyclerView.Adapter adapter = Audio505228.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if ("com.bradador.ggeneration.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text together. If no seek bar
                // has been looked up yet, the broadcast is ignored.
                if (Audio505228.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bradador.ggeneration.extra.SEEK_POSITION", 0);
                    Audio505228.this.seekBar.setProgress(seekPosition);
                    Audio505228.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                return;
            } else if ("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                key = intent.getStringExtra("com.bradador.ggeneration.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A real text that arrives while the
                // service is stopped is replaced by "" when the title shows something other than
                // no_track, so a stopped player does not take on a new track title.
                if (key == null || key.length() == 0) {
                    key = Audio505228.this.getString(com.bradador.ggeneration.R.string.no_track);
                } else if (Audio505228.this.audioService != null && Audio505228.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (!(Audio505228.this.statusText == null || Audio505228.this.statusText.equals(Audio505228.this.getString(com.bradador.ggeneration.R.string.no_track)))) {
                        key = "";
                    }
                }
                Audio505228.this.setTrackTitleText(key);
                return;
            } else if ("com.bradador.ggeneration.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED is in the filter but causes no update here.
                return;
            } else if ("com.bradador.ggeneration.broadcast.ERROR".equals(action)) {
                // An error text takes the title's place; a broadcast without the extra is ignored.
                key = intent.getStringExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE");
                if (key != null) {
                    Audio505228.this.setTrackTitleText(key);
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED swap in the manager's current
     * playlist, NOT_LOADED starts an expand from resources, and ERROR acts only for a failed
     * expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            if ("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingPlaylist = true;
                // Worked out against the old playlist, before it is replaced. It is true when the
                // service is bound and has either no playlist or this same playlist; for example,
                // a bound service with a null playlist still counts as playing it.
                if (Audio505228.this.audioService == null || Audio505228.this.audioService.getPlaylist() != null && !Audio505228.this.audioService.getPlaylist().isSamePlaylist(Audio505228.this.playlist)) {
                    isPlayingPlaylist = false;
                }
                // The modes are read before the swap and written onto the loaded playlist, so the
                // modes held in preferences win over those stored with the playlist.
                Playlist.RepeatMode oldRepeatMode = Audio505228.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio505228.this.getShuffleMode();
                // The manager passes its result through its static current playlist; when that is
                // null, the screen keeps what it had.
                Playlist loadedPlaylist = Audio505228_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio505228.this.playlist = loadedPlaylist;
                    Audio505228.this.playlist.repeatMode = oldRepeatMode;
                    Audio505228.this.playlist.shuffleMode = oldShuffleMode;
                    // The service gets the new playlist first, so its current index is set before
                    // the adapter draws the rows.
                    Audio505228.this.syncServicePlaylist(Audio505228.this.playlist);
                    Audio505228.this.refreshAdapter();
                    Audio505228.this.updateShuffleIcon(Audio505228.this.getShuffleMode());
                    Audio505228.this.updateRepeatIcon(Audio505228.this.getRepeatMode());
                    // The loaded playlist is written back to the json file through the manager.
                    Audio505228.this.savePlaylistToFile();
                    if (isPlayingPlaylist) {
                        // When the service was playing the old playlist, it now gets the new
                        // object, with startIndex reset to 0.
                        Audio505228.this.audioService.setPlaylist(Audio505228.this.playlist);
                        Audio505228.this.audioService.startIndex = 0;
                    }
                    Audio505228.this.updateNowPlayingUi();
                    // updateNowPlayingUi does not start blinking, so a paused player of this
                    // playlist gets its blink back here.
                    if (Audio505228.this.audioService != null && Audio505228.this.isPlayingThisPlaylist() && Audio505228.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio505228.this.blinkController != null) {
                        Audio505228.this.blinkController.start();
                    }
                    return;
                }
                return;
            } else if ("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the playlist is built again from the resource
                // arrays.
                Audio505228.this.expandPlaylist();
                return;
            } else if ("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without the file save, the now-playing refresh
                // and the blink restart; the expand request already asks the manager to save after
                // expanding.
                boolean isPlayingPlaylist = true;
                if (Audio505228.this.audioService == null || Audio505228.this.audioService.getPlaylist() != null && !Audio505228.this.audioService.getPlaylist().isSamePlaylist(Audio505228.this.playlist)) {
                    isPlayingPlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = Audio505228.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio505228.this.getShuffleMode();
                Playlist loadedPlaylist = Audio505228_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio505228.this.playlist = loadedPlaylist;
                    Audio505228.this.playlist.repeatMode = oldRepeatMode;
                    Audio505228.this.playlist.shuffleMode = oldShuffleMode;
                    Audio505228.this.syncServicePlaylist(Audio505228.this.playlist);
                    Audio505228.this.refreshAdapter();
                    Audio505228.this.updateShuffleIcon(Audio505228.this.getShuffleMode());
                    Audio505228.this.updateRepeatIcon(Audio505228.this.getRepeatMode());
                    if (isPlayingPlaylist) {
                        Audio505228.this.audioService.setPlaylist(Audio505228.this.playlist);
                        Audio505228.this.audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, ending the refresh spinner that
                // expandPlaylist started.
                Audio505228.this.hideRefreshAction();
                return;
            } else if ("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other string. Only a failed expand changes the screen.
                    statusString = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            case ERROR_EXPANDING:
                                Audio505228.this.hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradador.ggeneration.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean trackingEnabled = true;
    /**
     * One instance shared by every Audio505228, used by isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Set to null in onStop and looked up again by updateNowPlayingUi and by the Stopped
     * broadcast.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the playback connection arrives and cleared in onDestroy; most paths test it for
     * null before use.
     */
    private AudioService audioService;
    private CacheEventSink cacheServiceHandle;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;

    /**
     * Replaced when the manager loads or expands a playlist. On connect it is replaced by the
     * service's own object when both hold the same playlist, so the two then share one current
     * index.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    private boolean playFirstPending;

    /**
     * A value of -1 in both fields means no sound request is pending. checkPermissionAndSet and
     * requestWriteSettingsPermission set them together, and each ending of the request resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is used once, by the
     * service connection or by refreshAdapter, whichever finds service and playlist ready.
     */
    private int pendingTrackIndex = -1;
    /**
     * Vertical scroll of the track info dialog; kept across restarts and applied after the
     * description is shown.
     */
    int trackInfoScrollY;

    /**
     * Last text given to the title view. It is kept even while the view has not been found, and it
     * is saved with the instance state.
     */
    private String statusText;
    /**
     * These six strings feed dialog 2: onPrepareDialog shows each section only when its string is
     * non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewStreamUri; a live track whose uri equals it skips the stream info lookup.
     * It is volatile, so a write from another thread is seen by the main thread.
     */
    volatile String lastBadStreamUri;

    /**
     * Keeps the refresh item in the options menu; it is set for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * serviceBindRequested blocks a second bindService before the connection arrives, and
     * serviceBound turns true on connect. onStop clears both after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu shows it then.
     */
    private boolean progressPending;
    boolean showingTrackInfo;
    /**
     * Chooses in onCreate between loading through the manager and building the playlist directly
     * from the resource arrays; kept across restarts.
     */
    private boolean playlistExpandable;
    private boolean retainedForConfigChange;

    /**
     * The running cache pass; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * These flags decide which context menu and options menu items are offered and acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink run applies, flipped after each run.
     */
    private boolean blinkVisible = false;

    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is saved as a parcelable across restarts so the
     * lookup can start again, and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is made on first use and then reused, with each message replacing its text.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors with the toolbar theme color or the swatch color. It tints the
     * main controls, and secondaryColor tints the shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * -1 until onCreate resolves it once; used for the app name in share text.
     */
    int appNameResId = -1;
    private int toolbarColor;

    /**
     * Created with the activity on the main thread, so work posted here from lookup callbacks runs
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Takes the playback service, brings the playlists of the service and this screen together,
     * then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            PlaylistAdapter adapter;
            Playlist currentPlaylist;

            Audio505228.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio505228.this.serviceBound = true;
            // The now-playing views are set from the service before any playlist change.
            Audio505228.this.updateNowPlayingUi();
            // Blinks only when the service plays this playlist, is paused and the controller
            // exists.
            if (!(Audio505228.this.audioService == null || !Audio505228.this.isPlayingThisPlaylist() || Audio505228.this.audioService.getPlaybackState() != AudioService.PlaybackState.Paused || Audio505228.this.blinkController == null)) {
                Audio505228.this.blinkController.start();
            }
            if (Audio505228.this.playlist != null && Audio505228.this.audioService != null) {
                currentPlaylist = Audio505228.this.audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist without
                // starting playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    Audio505228.this.audioService.setPlaylist(Audio505228.this.playlist);
                    Audio505228.this.audioService.startIndex = 0;
                    Audio505228.this.audioService.setPlayWhenReady(false);
                } else if (Audio505228.this.playlist.isSamePlaylist(currentPlaylist)) {
                    Audio505228.this.playlist = currentPlaylist;
                    Audio505228.this.audioService.startIndex = 0;
                    Audio505228.this.audioService.setPlayWhenReady(false);
                    adapter = (PlaylistAdapter)Audio505228.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // The intent's autoplay index wins over playFirstPending. Both are cleared once a
                // track starts, so the autoplay runs only once.
                if (Audio505228.this.pendingTrackIndex >= 0) {
                    Audio505228.this.playTrackAt(Audio505228.this.pendingTrackIndex);
                    Audio505228.this.pendingTrackIndex = -1;
                    Audio505228.this.playFirstPending = false;
                } else if (Audio505228.this.playFirstPending) {
                    Audio505228.this.playTrackAt(0);
                    Audio505228.this.playFirstPending = false;
                }
            }
            // The icons show the modes read through getShuffleMode and getRepeatMode, which can
            // now fall back to the service.
            Audio505228.this.updateShuffleIcon(Audio505228.this.getShuffleMode());
            Audio505228.this.updateRepeatIcon(Audio505228.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            // serviceBindRequested stays true, so onStart does not bind again before onStop
            // unbinds.
            Audio505228.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio505228.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio505228.this.cacheServiceBound = true;
            Audio505228.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio505228.this.audioCacheService.ensureLoaded("Audio505228_cache.dat");
            // A new CacheSyncTask is made for each connection, since an AsyncTask instance can
            // execute only once.
            Audio505228.this.cacheSyncTask = new CacheSyncTask();
            Audio505228.this.cacheSyncTask.activity = Audio505228.this;
            Audio505228.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheServiceBound lets the next onStart bind again.
            Audio505228.this.cacheServiceBound = false;
            Audio505228.this.cacheServiceHandle = null;
        }
    };

    // Toggles the current time text while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips currentTimeView between VISIBLE and INVISIBLE. INVISIBLE keeps
        // the text's space, so the layout does not shift while it blinks.
        @Override
        public final void run() {
            if (Audio505228.this.currentTimeView != null) {
                Audio505228.this.currentTimeView.setVisibility(Audio505228.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio505228.this.blinkVisible = !Audio505228.this.blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Shows the service position and reschedules itself once a second while the service
            // plays, so the chain ends by itself when playback stops.
            if (Audio505228.this.audioService != null && Audio505228.this.seekBar != null) {
                int currentPosition = Audio505228.this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    Audio505228.this.seekBar.setProgress(currentPosition);
                    Audio505228.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // A position of -1 goes to the seek bar unchanged, and the time text reads
                    // 0:00.
                    Audio505228.this.seekBar.setProgress(currentPosition);
                    Audio505228.this.setCurrentTimeText("0:00");
                }
                if (Audio505228.this.audioService.isPlaying()) {
                    Audio505228.this.seekBar.postDelayed(Audio505228.this.progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.bradador.ggeneration.R.string.Audio505228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.bradador.ggeneration.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Row click: negative positions, such as RecyclerView.NO_POSITION, are ignored; any other
     * position starts that track through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the track index, and group ids pick the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm and 4 share, matching the groups in onContextItemSelected. An invalid
     * index gives no menu items, and a null item gets the generic header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, com.bradador.ggeneration.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.bradador.ggeneration.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, com.bradador.ggeneration.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, com.bradador.ggeneration.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, com.bradador.ggeneration.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, com.bradador.ggeneration.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a request is pending,
        // checkPermissionAndSet continues it; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.pendingRingtoneType == -1)) {
                    checkPermissionAndSet(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.bradador.ggeneration.R.id.play) {
                // Play points the service at this playlist and asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.bradador.ggeneration.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == com.bradador.ggeneration.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == com.bradador.ggeneration.R.id.prev) {
                // Prev and next go to the service while it plays this playlist. Otherwise only the
                // local current index moves and the rows are redrawn, and a toast shows when there
                // is no playlist.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.bradador.ggeneration.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.bradador.ggeneration.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.bradador.ggeneration.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.bradador.ggeneration.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.bradador.ggeneration.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.bradador.ggeneration.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.bradador.ggeneration.R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, one step
                // per click.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.bradador.ggeneration.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.bradador.ggeneration.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.bradador.ggeneration.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateContextMenu. A case that breaks out of the
        // switch still returns true at the end, so the event counts as handled; only id -1 and
        // unknown groups go to super.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // With writing system settings allowed, the storage check follows at once.
                // Otherwise the user is first sent to the write settings screen, and
                // onActivityResult picks the request up again. Code 1 stands for ringtone, 2 for
                // notification and 3 for alarm.
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSet(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break; // switch
            case 2:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSet(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSet(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                return true;
                }
                break;

            case 4:

                if (shareEnabled) {
                    // Share builds its text with buildTrackTitle and falls back to listening_to
                    // with the app name when that is empty. A missing item or playlist gives a
                    // toast and no share.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildTrackTitle(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(com.bradador.ggeneration.R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, com.bradador.ggeneration.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.bradador.ggeneration.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;
            case 6:

                // Info: the item is kept in pendingTrack and progress dialog 3 is shown, and its
                // onPrepareDialog starts the lookup. The case returns true even without a playlist
                // or item.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrack = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;

            case 11:

                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Download, then play. Two request codes from IdGenerator.next() keep the
                        // play PendingIntent and the reload PendingIntent apart, since
                        // PendingIntent.getService with the same request code and an equal intent
                        // returns the same PendingIntent. The play intent carries the track index,
                        // the playlist id, the manager prefix and a PendingIntent that reloads
                        // this playlist from its json file.
                        int autoplayRequestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String name = item2.title;
                        Intent playIntent = new Intent("com.bradador.ggeneration.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_MANAGER_PREFIX", Audio505228_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.bradador.ggeneration.extra.TITLE", name);
                        }
                        Intent reloadPlaylistIntent = Audio505228_PlaylistManager.createLoadIntent(this, "Audio505228_playlist.json");
                        playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // same uri, autoplay flag and PendingIntent go to the service in a
                            // DOWNLOAD intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Without a PendingIntent, no download starts and a toast says the service
                        // could not be started.
                        Toast.makeText(this, com.bradador.ggeneration.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:

                // Download without play: queued directly when the cache service is bound,
                // otherwise sent as a DOWNLOAD intent with autoplay off.
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item2.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", item2.uri);
                        cacheIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the case breaks and nothing
                // happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;

            case 19:
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item2.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both start the track at this index.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:

                // Pause acts only on the service's current track of this playlist, and any other
                // track is ignored. startIndex and play-when-ready are reset before the pause
                // intent goes out.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                break;
            case 17:

                // Stop follows the same rule as pause.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                break;
            case 18:

                if (this.audioService != null && this.playlist != null) {
                    // For the service's current track, playback seeks to 0 and the stored progress
                    // is reset. For any other track only the stored progress is reset, which needs
                    // the cache service. The rows are redrawn when either happened.
                    boolean resume = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (resume) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(com.bradador.ggeneration.R.string.Audio505228_activity_title);

        boolean isShowingTrackInfo = false;
        // The music controls come from a ViewStub inflated here, and the buttons are then found by
        // the ids in the music_controls layout.
        ViewStub musicControls = this.findViewById(com.bradador.ggeneration.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.bradador.ggeneration.R.layout.music_controls);
            // NO_ID lets the inflated view keep the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button that is found gets this activity as its click listener; a missing one is
        // skipped.
        if (this.playButton == null) {
            this.playButton = this.findViewById(com.bradador.ggeneration.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.bradador.ggeneration.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton b = this.findViewById(com.bradador.ggeneration.R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = this.findViewById(com.bradador.ggeneration.R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = this.findViewById(com.bradador.ggeneration.R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = this.findViewById(com.bradador.ggeneration.R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        // Assumed to exist in audio_main; later calls use it without a null check.
        this.recyclerView = this.findViewById(com.bradador.ggeneration.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameResolver.resolveId(this);
        }
        // A restored pendingTrack means a lookup was running, so isShowingTrackInfo is set and the
        // playlist load below uses a max age of 0.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isShowingTrackInfo;
            this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                isShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title text is put back at once, before any service is bound.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack carries a track index to start once the service and playlist are
            // ready, or -1 when it is absent.
            this.pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // While Audio505228_PlaylistManager.isLoadingOrExpanding is false, an expandable playlist
        // is requested from the json file, and any other playlist is built directly from the
        // resource arrays.
        if (!Audio505228_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.bradador.ggeneration.R.array.Audio505228_track_types, com.bradador.ggeneration.R.array.Audio505228_track_files);
            if (this.playlistExpandable) {
                boolean shouldResetPlaylist;
                this.needRefresh = true;
                if (!this.showingTrackInfo && !isShowingTrackInfo) {
                    shouldResetPlaylist = false;
                } else {
                    shouldResetPlaylist = true;
                }
                // The load uses a max age of one day, or 0 when the activity comes back showing or
                // fetching track info.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (shouldResetPlaylist) {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // The resource arrays give the files, titles, descriptions and types, and the
                // modes come from preferences.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio505228/playlist_907239_798737_505228";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.
                        fromResources(this, com.bradador.ggeneration.R.array.Audio505228_track_files, com.bradador.ggeneration.R.array.Audio505228_track_titles, com.bradador.ggeneration.R.array.Audio505228_track_descriptions, com.bradador.ggeneration.R.array.Audio505228_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                this.refreshAdapter();
            }
        } else {
            // The manager is already busy, so its result arrives as a broadcast once onStart
            // registers the receiver. Expandability is worked out only on a fresh start, since a
            // restore brings it back from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.bradador.ggeneration.R.array.Audio505228_track_types, com.bradador.ggeneration.R.array.Audio505228_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // The spinner is shown again while an expand is running.
            if (Audio505228_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, this.findViewById(com.bradador.ggeneration.R.id.contentAdLayout));

        // "window" is the window service name; the rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog of a running lookup; other
        // ids go to super.
        switch (dialogId) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
                // its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.bradador.ggeneration.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save no longer
                        // records the dialog as open.
                        Audio505228.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio505228.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(com.bradador.ggeneration.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup, clears pendingTrack and removes
                        // dialog 3. With no loader running, the fields are left as they are.
                        if (Audio505228.this.trackInfoLoader != null) {
                            Audio505228.this.trackInfoLoader.cancel(true);
                            Audio505228.this.trackInfoLoader = null;
                            Audio505228.this.pendingTrack = null;
                            Audio505228.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.bradador.ggeneration.R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        // The share item is forced onto the toolbar with its icon; when sharing is off, it is
        // removed.
        if (shareMenuEnabled) {
            shareItem = menu.findItem(com.bradador.ggeneration.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.bradador.ggeneration.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.bradador.ggeneration.R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and a spinner asked for before
        // the menu existed is shown now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(com.bradador.ggeneration.R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.bradador.ggeneration.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Attaches the ad layout again after the base class's delayed load.
        AdManager.attach(this, this.findViewById(com.bradador.ggeneration.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled before the activity goes.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent shareIntent;
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case com.bradador.ggeneration.R.id.refresh:

                // Refresh saves the scroll and playback state, then expands the playlist again
                // from resources.
                this.savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.bradador.ggeneration.R.id.share:

                String trackTitle = "";
                // With a track in the service, the share text is listening_to with the service
                // title, unless that title is empty or no_track, followed by the uri for a remote
                // item. With no service track, it comes from the playlist's current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String serviceTitle = this.audioService.getTrackTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(this.getString(com.bradador.ggeneration.R.string.no_track))) {
                        trackTitle = this.getString(com.bradador.ggeneration.R.string.listening_to, serviceTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + ' ';
                        }
                        trackTitle = trackTitle + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackTitle = this.buildTrackTitle(this.playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app name.
                if (trackTitle.length() == 0) {
                    trackTitle = this.getString(com.bradador.ggeneration.R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;

            case com.bradador.ggeneration.R.id.goto_current_track:

                // This item always shows the no_current_track toast.
                Toast.makeText(this, com.bradador.ggeneration.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.bradador.ggeneration.R.id.shuffle_mode_on:

                // The shuffle items change the mode without a toast and leave handled false, so
                // the result comes from super.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;

            case com.bradador.ggeneration.R.id.shuffle_mode_off:

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;

            case com.bradador.ggeneration.R.id.repeat_mode_single:

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                // The repeat items need a playlist; without one, handled stays false and super
                // decides.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.bradador.ggeneration.R.id.repeat_mode_all:

                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.bradador.ggeneration.R.id.repeat_mode_off:

                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.bradador.ggeneration.R.id.stop:

                // Stop counts as handled even when there is no service.
                if (this.audioService != null) {
                    shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(shareIntent);
                }
                handled = true;
                break;
        }
        // Returns true when the item was handled here or by super.
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved each time the screen leaves the
        // foreground.
        this.savePlaylistState();
        this.retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        View heading;
        View line;
        TextView textView;
        // Dialog 2 is filled from the trackInfo fields, but only while showingTrackInfo is set and
        // the view exists.
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                // Each section has a heading, a line and a text. All three are shown when the
                // value is non-empty and set to GONE otherwise. Artist, album, year, the
                // trackInfoShoutcast text and the description all follow this pattern.
                heading = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.artist_heading);
                line = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.artist_line);
                textView = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.album_heading);
                line = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.album_line);
                textView = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.year_heading);
                line = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.year_line);
                textView = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.description_heading);
                line = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.description_line);
                textView = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio505228.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Starts the info lookup for pendingTrack. Live streams query stream info unless this
            // uri was the last one to fail, and files read tag metadata. Every path ends by
            // removing dialog 3 on the main thread.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadStreamUri skips the lookup and shows
                    // its info with empty stream data.
                    if (this.isNewStreamUri(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio505228_StreamInfoListener(this, track));
                        this.trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrack = track;
                MetadataListener taskListener = new Audio505228_MetadataListener(this, track);
                // Tracks in the app's assets are read through an asset file descriptor, and any
                // other track through its uri.
                if (track.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(taskListener);
                    this.trackInfoLoader = assetMetadataTask;
                    try {
                        String path = track.uri;
                        // Asset paths are relative to the playlist folder when one is set, so
                        // folder "music" and uri "a.mp3" open "music/a.mp3". A restored lookup
                        // can come before the playlist has loaded.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the fallback helper is then posted instead.
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio505228_TrackInfoFallback(this, track));
                        }
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(taskListener);
                this.trackInfoLoader = fileMetadataTask;
                fileMetadataTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track there is nothing to fetch, so the progress dialog is removed
            // and a toast tells that no track info could be had.
            if (this.handler != null) {
                this.handler.post(new Audio505228_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        // The options that match the current shuffle and repeat modes are checked each time the
        // menu is about to show.
        MenuItem shuffleModeItem = menu.findItem(com.bradador.ggeneration.R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = this.getShuffleMode();
                MenuItem modeOptionItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                com.bradador.ggeneration.R.id.shuffle_mode_off : com.bradador.ggeneration.R.id.shuffle_mode_on);
                if (modeOptionItem != null) {
                    modeOptionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(com.bradador.ggeneration.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // OFF and any other mode check repeat_mode_off.
                int modeItemId = com.bradador.ggeneration.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = com.bradador.ggeneration.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = com.bradador.ggeneration.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeOptionItem = subMenu.findItem(modeItemId);

                if (modeOptionItem != null) {
                    modeOptionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from checkPermissionAndSet and map to sound types 1, 2 and 4,
     * named ringtone, notification sound and alarm sound in getSoundTypeName. pendingRingtoneType
     * holds the track index. The pending request is
     * cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is checked again on return. An EXPANDED status expands
        // again, and a SAVED status reloads the file with a one-day max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio505228_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept through a configuration change; onPause sets the flag
        // back to false.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is saved only while a lookup runs, and its presence makes onCreate reload.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog scroll is read only while the dialog is open; otherwise the last stored value
        // is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.bradador.ggeneration.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services once and registers the three local receivers. A null receiver field
     * means unregistered, and onStop unregisters each one and sets its field back to null, so
     * registration stays paired across start and stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindService is called once per start cycle. The requested flag blocks a second call
        // before the connection callback sets serviceBound.
        if (!(this.serviceBound || this.serviceBindRequested)) {
            Intent startServiceIntent;

            this.serviceBindRequested = true;
            // This START action intent is used only to bind, and BIND_AUTO_CREATE creates the
            // service if needed.
            startServiceIntent = new Intent("com.bradador.ggeneration.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
            this.bindService(startServiceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);

        }
        if (!this.cacheServiceBound) {
            // The cache service is bound while it is not connected.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradador.ggeneration.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradador.ggeneration.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradador.ggeneration.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradador.ggeneration.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            LocalBroadcastManager broadcastManager;
            if (this.audioServiceReceiver != null) {
                broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bradador.ggeneration.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            LocalBroadcastManager broadcastManager;
            if (this.setRingtoneReceiver != null) {
                broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bradador.ggeneration.Audio505228.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            LocalBroadcastManager broadcastManager;
            if (this.playlistManagerReceiver != null) {
                broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The screen is set from whatever service is already known, before any connection
        // callback.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved only when Audio505228_PlaylistManager.isSavingOrExpanding is false.
        if (this.playlistExpandable && !Audio505228_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        // The cache pass is cancelled so it stops reading the activity in the background.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens even when the bind was only requested, since each bindService call
        // must be paired with unbindService, even before the connection arrives.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The views are dropped so they are looked up again after a restart, and the refresh
        // spinner collapses.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means there is no swatch color, and then only the title color is applied.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = this.findViewById(com.bradador.ggeneration.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // A titleColor of -1 makes applyThemeColors resolve the color from the toolbar theme.
        this.applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.bradador.ggeneration.R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", album "B" and
     * year "1999" give "Song (A, B, 1999)", album alone gives "Song (B)", and year alone gives
     * "Song (1999)". A shareable item gets a space and its uri appended, and without a title the
     * uri alone is used. Other text is wrapped in the listening_to string; a null item, or one
     * with neither title nor uri, gives "".
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(com.bradador.ggeneration.R.string.listening_to, text) : "";
    }

    /**
     * Continues a sound request once writing settings is allowed: it checks the storage write
     * permission, then either sets the sound or asks for the permission. The request code and
     * track index are stored first, so the rationale dialog and the permission result can finish
     * the request.
     */
    private void checkPermissionAndSet(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains it before the request. Otherwise the
            // system request goes out at once with the same code, which onRequestPermissionsResult
            // maps back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.bradador.ggeneration.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive
                        // button asks for the permission; every other outcome drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio505228.this.permissionRequestCode = -1;
                                Audio505228.this.pendingRingtoneType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio505228.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio505228.this.permissionRequestCode);
                                return;
                            default: {
                                Audio505228.this.permissionRequestCode = -1;
                                Audio505228.this.pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio505228.this.permissionRequestCode = -1;
                        Audio505228.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: codes 1, 2 and 3 set sound types 1, 2 and 4 now, and the
        // pending request is cleared.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the json file with the given max age; the manager's answer is
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.bradador.ggeneration.Audio505228.PlaylistManager.action.LOAD", null, this,
                Audio505228_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio505228_playlist.json");
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for a live stream. With stream data, the current song follows the
     * title after a blank line, so title "Radio" and song "Jazz" give "Radio", an empty line, then
     * "Jazz". The status text puts online or offline, listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are cleared so their sections hide.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
        // data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? com.bradador.ggeneration.R.string.metadata_status_online
                    : com.bradador.ggeneration.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.bradador.ggeneration.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(com.bradador.ggeneration.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(com.bradador.ggeneration.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(com.bradador.ggeneration.R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a stream lookup. The loader and pendingTrack are cleared at once, and the dialog swap
     * is posted to the main thread: there, progress dialog 3 is removed, the fields are filled,
     * the scroll starts at the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoLoader = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio505228.this.removeDialog(3);
                    Audio505228.this.fillStreamTrackInfo(item, info);
                    Audio505228.this.trackInfoScrollY = 0;
                    Audio505228.this.showingTrackInfo = true;
                    Audio505228.this.showDialog(2);
                    Audio505228.this.isNewStreamUri(item.uri);
                }
            });
        }
    }

    // The track-info helpers Audio505228_MetadataListener and Audio505228_TrackInfoFallback call these three while they fill dialog 2.
    void resetTrackInfo() {
        // The loader and pendingTrack are cleared first, as the lookup is over.
        this.trackInfoLoader = null;
        this.pendingTrack = null;
    }

    void bindTrackInfo() {
        // A new info display opens scrolled to the top.
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Nothing to get ready: onPrepareDialog fills dialog 2 from the fields.
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(com.bradador.ggeneration.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL shows the shuffle drawable in the secondary color; SHUFFLE keeps the
            // current drawable and tints it with the primary color.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.bradador.ggeneration.R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.bradador.ggeneration.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to this screen's playlist first, and SHUFFLE reorders it.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist is reshuffled only when its order differs from this screen's, so
        // a service playlist already in the same order is not shuffled again.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE with commit, so getShuffleMode reads the new value at
                // once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(com.bradador.ggeneration.R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the plain repeat drawable in the secondary color, ONE_TRACK the repeat-one
            // drawable in the primary color, and ALL_TRACKS the plain drawable in the primary
            // color.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.bradador.ggeneration.R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.bradador.ggeneration.R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.bradador.ggeneration.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.bradador.ggeneration.R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.bradador.ggeneration.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, then on this playlist, then on the icon, then under
     * REPEAT_MODE in preferences. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // cancel goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // The pause button shows only while playing and while the service plays this playlist;
        // exactly one of play and pause is visible whenever both are found.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(com.bradador.ggeneration.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(com.bradador.ggeneration.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewStreamUri(String uri) {
        // A null uri counts as not new. For example, with lastBadStreamUri "a", the uri "a" gives
        // false and "b" gives true.
        return uri != null && !uri.equals(this.lastBadStreamUri);
    }

    /**
     * Stores the request and asks the user to allow writing system settings. OK opens the system
     * screen for this package with request code 50; any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(com.bradador.ggeneration.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio505228.this.permissionRequestCode = -1;
                        Audio505228.this.pendingRingtoneType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bradador.ggeneration"));
                        Audio505228.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio505228.this.permissionRequestCode = -1;
                        Audio505228.this.pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio505228.this.permissionRequestCode = -1;
                Audio505228.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Callers assign newPlaylist to this.playlist before calling, so this compares the
                // service's playlist with the new one. When they are equal, the index search is
                // skipped; when they are different playlists, the method returns and the service
                // keeps its own.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is the service's current
                    // item. Otherwise the current item is searched for in the new playlist, first
                    // as an item and then by uri. For example, an index of -1 and a current item
                    // whose uri sits at position 2 give index 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null and empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's primary text color; if no toolbar theme resolves,
        // primaryColor keeps its last value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.bradador.ggeneration.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // text color when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.bradador.ggeneration.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // The main controls and time texts take the primary color. Shuffle and repeat take the
        // secondary color until their mode icons recolor them.
        ImageView playView = findViewById(com.bradador.ggeneration.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(com.bradador.ggeneration.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(com.bradador.ggeneration.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = findViewById(com.bradador.ggeneration.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = findViewById(com.bradador.ggeneration.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(com.bradador.ggeneration.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(com.bradador.ggeneration.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(com.bradador.ggeneration.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(com.bradador.ggeneration.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Needs mounted external storage, a playlist and a valid index, and each failure shows its
        // own toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot become a sound, and a ringtone also needs a phone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.bradador.ggeneration.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, com.bradador.ggeneration.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the type, and does
                    // the work.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.bradador.ggeneration.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.bradador.ggeneration.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.bradador.ggeneration.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.bradador.ggeneration.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    private String getSoundTypeName(int soundType) {
        int nameResId;
        // Maps 1, 2 and 4 to the ringtone, notification sound and alarm sound strings. Any other
        // type throws IllegalArgumentException, and the callers here pass only those three.
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameResId = com.bradador.ggeneration.R.string.ringtone;
                    break;
                case 2:
                    nameResId = com.bradador.ggeneration.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameResId = com.bradador.ggeneration.R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private void setTrackTitleText(String text) {
        // statusText is set even when the view is not found, so onSaveInstanceState keeps the
        // text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(com.bradador.ggeneration.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Starts an expand from resources. A bare playlist with path, modes and owner becomes the
        // manager's current playlist, and the EXPAND intent names the four resource arrays and the
        // json file and asks for a save after expanding. The spinner shows until
        // PLAYLIST_EXPANDED, an expand error or onStop hides it.
        Intent intent = new Intent("com.bradador.ggeneration.Audio505228.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505228_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio505228/playlist_907239_798737_505228";
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio505228_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID",
                com.bradador.ggeneration.R.array.Audio505228_track_files);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID",
                com.bradador.ggeneration.R.array.Audio505228_track_titles);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.bradador.ggeneration.R.array.Audio505228_track_descriptions);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.bradador.ggeneration.R.array.Audio505228_track_types);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio505228_playlist.json");
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void setCurrentTimeText(String text) {
        // Both time views are looked up lazily and then cached.
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(com.bradador.ggeneration.R.id.time_current);
        }
        TextView currentTimeTextView = this.currentTimeView;
        if (currentTimeTextView != null) {
            currentTimeTextView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(com.bradador.ggeneration.R.id.time_total);
        }
        TextView totalTimeTextView = this.totalTimeView;
        if (totalTimeTextView != null) {
            totalTimeTextView.setText(text);
        }
    }

    /**
     * Moves this playlist to index, then starts that track on the service if the adapter has an
     * item there.
     */
    private void playTrackAt(int index) {
        Intent startPlayIntent;
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Needs both an item at index and a service; otherwise only the local current index
        // changed.
        if (!(item == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayWhenReady(false);
            startPlayIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startPlayIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
            this.startService(startPlayIntent);
            // Clearing trackTitleView makes updateNowPlayingUi set the title from the service,
            // since it does so whenever the view field is null.
            this.trackTitleView = null;
            // If the service is not yet bound, the play intent also binds, and the connection
            // callback then updates the screen.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(startPlayIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position saved as "listIndex". A pending autoplay runs only while the service is stopped,
     * or is paused on another playlist. Once a service and playlist exist, the pending index is
     * cleared either way.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                // The activity serves as context, row click listener and context menu listener.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.bradador.ggeneration.R.layout.audio_list_row_audio505228));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(0) is the activity's private preference file, where savePlaylistState
            // writes listIndex; a missing value scrolls to the top.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            Playlist playlist = this.playlist;
            if (playlist != null && this.audioService != null) {
                if (this.pendingTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        this.playTrackAt(this.pendingTrackIndex);
                    }
                    this.pendingTrackIndex = -1;
                } else if (this.playFirstPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        this.playTrackAt(0);
                    }
                } else {
                    return;
                }
                this.playFirstPending = false;
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // One private preference file holds the shuffle and repeat modes.
        return this.getSharedPreferences("com.bradador.ggeneration.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored name is not a RepeatMode constant. The fallbacks below
            // are used only when no preferences object exists.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Same as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        // The first fully visible row is stored, or 0 when there is none. With a playlist, the
        // playback state name and current index are saved too, with a synchronous commit.
        if (this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a service whose playlist is the same playlist as this screen's.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23, writing settings was granted at install time, so no check is needed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no phone. A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // Without the menu item yet, progressPending records the request for onCreateOptionsMenu;
        // with the item, the spinner expands at once.
        boolean getNewRecordings = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            getNewRecordings = false;
        }
        this.progressPending = getNewRecordings;
    }

    private void hideRefreshAction() {
        // Collapses the spinner if it exists and clears any pending request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    private void updateNowPlayingUi() {
        // Rebuilds the now-playing area from the service. When the service does not play this
        // playlist, everything resets to zero and no_track and the rows are redrawn. Otherwise the
        // seek bar is enabled, its maximum is set to the track's duration, its progress to the
        // current position, and a one-second tick starts while playing.
        this.seekBar = this.findViewById(com.bradador.ggeneration.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the current one only when no title view is cached,
                // no text is set, or the text is no_track, so an error or status text stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitleText(this.audioService.getTrackTitle());
                }
                int currentPosition = this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of -1 shows 0:00.
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only changes made by the user seek, and only
            // while this playlist plays; the time text follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio505228.this.audioService != null) {
                        if (Audio505228.this.isPlayingThisPlaylist()) {
                            Audio505228.this.audioService.seekTo(progress);
                        }
                        Audio505228.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    private void savePlaylistToFile() {
        // The manager saves the playlist held in its static slot, so the slot is set before the
        // service starts.
        Intent intent = new Intent("com.bradador.ggeneration.Audio505228.PlaylistManager.action.SAVE", null, this, Audio505228_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio505228_playlist.json");
        Audio505228_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stopping needs currentTimeView to have been looked up already. The view is made visible
     * after stopping, since the blink may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
