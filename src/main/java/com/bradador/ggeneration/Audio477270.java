/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of tracks. The playlist is built
 * straight from string-array resources or, when it is expandable, requested from
 * Audio477270_PlaylistManager, whose reply arrives as a local broadcast that swaps in the loaded
 * playlist and hands it to the service. onStart binds both services and registers three receivers;
 * onStop saves an expandable playlist, cancels the cache task, unbinds and unregisters. Player
 * broadcasts update the seek bar, time labels, title and buttons only while the service plays this
 * same playlist, and shuffle and repeat choices persist in shared preferences.
 */
package com.bradador.ggeneration;

import android.Manifest;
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
import android.media.RingtoneManager;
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

import com.bradador.ggeneration.Playlist.RepeatMode;
import com.bradador.ggeneration.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Besides its lifecycle, the activity serves three callback roles: View.OnClickListener for the
 * control buttons wired in onCreate, and PlaylistAdapter's row-click and context-menu listeners,
 * which arrive through onItemClick and onCreateContextMenu. refreshPlaylistAdapter passes this
 * activity to the adapter for both listener roles when it first creates it.
 */
public class Audio477270 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate and used for every register and unregister call, so the receivers only
     * hear broadcasts sent inside this app process through the same local manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved under
     * StatusText. Several handlers compare it with R.string.no_track to decide whether the title
     * currently shows a real track and may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Background pass that reconciles the cache service's entries with the playlist and, when the
     * player is bound, with its live state. doInBackground returns a Boolean saying whether any
     * entry changed, and onPostExecute uses it to redraw the list only when needed.
     * cacheConnection creates and starts one task per cache-service connection, and onStop cancels
     * it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute(). The task reads the playlist, both services and
         * cachedFileExists through this reference rather than holding copies of them.
         */
        Audio477270 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service the task does nothing and returns false,
            // so onPostExecute leaves the list as it is.
            if (playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run. isCacheEnabled decides whether a kept or
                // downloaded entry may stay kept; isQueueEnabled decides whether QUEUED entries
                // are submitted to the download queue again.
                boolean isCacheEnabled = NetworkUtils.isCacheAllowed();
                boolean isQueueEnabled = NetworkUtils.isDownloadAllowed();
                // With the player bound, each entry's keep flag and status are reconciled and the
                // service's current track also gets its live status; the else branch runs only the
                // keep and DOWNLOADED rules.
                if (activity.audioService != null) {
                    // matches is true when the service is playing this same playlist. Only then is
                    // the service's current item used as the reference for isSameTrack; otherwise
                    // every item is compared with AudioItem.empty().
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem empty = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled() is checked on every step so cancel(true) from onStop ends the
                    // pass early; a cancelled AsyncTask gets onCancelled, which does nothing here,
                    // instead of onPostExecute.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameTrack(empty);
                            // Only URIs the cache service already has an entry for are reconciled
                            // in this block; tracks it has never seen are skipped until the
                            // live-status block below.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A kept entry keeps its flag only while caching is allowed and
                                // its file still exists on disk; otherwise keep is cleared and the
                                // list is marked for a redraw.
                                if (cacheItem.keep) {
                                    if (!(isCacheEnabled && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isCacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status checked below is read from the cacheItem fetched at
                                // the top of this item, before the keep and status updates made
                                // earlier in this pass.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // A QUEUED entry is submitted again only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                if (isQueueEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!matches || !isSameTrack)) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the entry existed before. The current track's
                            // status follows the service: STREAMING or PLAYING while playing,
                            // PAUSED while paused; in any other state it is not touched.
                            if (matches && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player not bound: only the keep and DOWNLOADED rules apply, since there is
                    // no live playback state to compare against.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (!(isCacheEnabled && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isCacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            // The list is redrawn only for a run that finished uncancelled, changed something and
            // still has a RecyclerView to redraw.
            if (!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player's local broadcasts. Every action is ignored unless
     * isPlayingThisPlaylist() holds, so broadcasts about some other playlist never touch these
     * controls or the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio477270.this.isPlayingThisPlaylist()) {
                if ("com.bradador.ggeneration.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bradador.ggeneration.extra.STATE");
                    intent.getIntExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                    // state must be the exact name of a PlaybackState constant; Enum.valueOf
                    // throws for any other text and for null.
                    AudioService.PlaybackState valueOf = AudioService.PlaybackState.valueOf(state);
                    switch (valueOf) {
                        // onStop clears the seekBar field, so it is looked up again here before
                        // the reset.
                        case Stopped:
                            if (Audio477270.this.seekBar == null) {
                                Audio477270.this.seekBar = Audio477270.this.findViewById(R.id.seekbar);
                            }
                            if (Audio477270.this.seekBar != null) {
                                Audio477270.this.seekBar.setProgress(0);
                            }
                            Audio477270.this.setCurrentTime("0:00");
                            Audio477270.this.updatePlayPauseButtons(false);
                            // The current-time view blinks only in Paused, so every other state
                            // handled here stops it.
                            Audio477270.this.stopCurrentTimeBlink();
                            // The title is blanked only when it currently shows real track text; a
                            // title that already reads no_track, or that was never set, stays as
                            // it is.
                            if (Audio477270.this.statusText != null && !Audio477270.this.statusText.equals(Audio477270.this.getString(R.string.no_track))) {
                                Audio477270.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the title the service reports and the pause button
                        // straight away, and resets the seek bar and time to zero before playback
                        // reports a position.
                        case Preparing:
                            if (Audio477270.this.audioService != null) {
                                Audio477270.this.setTrackTitle(Audio477270.this.audioService.getTrackTitle());
                            }
                            Audio477270.this.updatePlayPauseButtons(true);
                            Audio477270.this.stopCurrentTimeBlink();
                            if (Audio477270.this.seekBar != null) {
                                Audio477270.this.seekBar.setProgress(0);
                            }
                            Audio477270.this.setCurrentTime("0:00");
                            break;
                        // updatePlaybackUi reads duration and position from the service and posts
                        // progressRunnable, which then refreshes the position every second while
                        // the service keeps playing.
                        case Playing:
                            Audio477270.this.updatePlaybackUi();
                            Audio477270.this.updatePlayPauseButtons(true);
                            Audio477270.this.stopCurrentTimeBlink();
                            break;
                        // Paused shows the play button and starts the blink, which runs until a
                        // Stopped, Preparing or Playing broadcast, or updatePlaybackUi with no
                        // active service, stops it.
                        case Paused:
                            Audio477270.this.updatePlayPauseButtons(false);
                            if (Audio477270.this.blinkHelper != null) {
                                Audio477270.this.blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each handled state change redraws the whole list so per-row playing
                    // indicators follow the service; recyclerView is set in onCreate and is
                    // expected to be non-null here.
                    RecyclerView.Adapter adapter = Audio477270.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bradador.ggeneration.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio477270.this.seekBar != null) {
                        int intExtra = intent.getIntExtra("com.bradador.ggeneration.extra.SEEK_POSITION", 0);
                        Audio477270.this.seekBar.setProgress(intExtra);
                        Audio477270.this.setCurrentTime(TimeFormatter.format(intExtra));
                    }
                } else if ("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.bradador.ggeneration.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. Non-empty text is replaced by an
                    // empty title when the service is stopped and the title currently shows real
                    // text, matching the Stopped case. Example: service Stopped, statusText "Song
                    // A", new text "Song B" gives an empty title.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = Audio477270.this.getString(R.string.no_track);
                    } else if (Audio477270.this.audioService != null && Audio477270.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio477270.this.statusText != null && !Audio477270.this.statusText.equals(Audio477270.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    Audio477270.this.setTrackTitle(stringExtra);
                } else if (!"com.bradador.ggeneration.broadcast.TRACK_CHANGED".equals(action) && "com.bradador.ggeneration.broadcast.ERROR".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio477270.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    /**
     * Receives replies from Audio477270_PlaylistManager. The playlist itself is read through
     * Audio477270_PlaylistManager.getLoadedPlaylist() rather than from the intent, after each
     * LOADED or EXPANDED reply.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the local playlist is replaced: it is true when
                // the service has no playlist or holds the playlist being replaced, so a service
                // playing some other playlist keeps it.
                updateService = false;
                if (Audio477270.this.audioService != null && (Audio477270.this.audioService.getPlaylist() == null || Audio477270.this.audioService.getPlaylist().isSamePlaylist(Audio477270.this.playlist))) {
                    updateService = true;
                }
                // Shuffle and repeat are read from preferences before the swap and written onto
                // the loaded playlist, so the user's saved choices win over whatever modes the
                // stored playlist carried.
                RepeatMode repeatMode2 = Audio477270.this.getRepeatMode();
                shuffleMode = Audio477270.this.getShuffleMode();
                Playlist loadedPlaylist = Audio477270_PlaylistManager.getLoadedPlaylist();
                // A null result means nothing usable was loaded, and the current playlist and
                // controls stay as they are.
                if (loadedPlaylist != null) {
                    Audio477270.this.playlist = loadedPlaylist;
                    Audio477270.this.playlist.repeatMode = repeatMode2;
                    Audio477270.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current-track index over to the
                    // new playlist before the adapter shows it.
                    Audio477270.this.syncServicePlaylist(Audio477270.this.playlist);
                    Audio477270.this.refreshPlaylistAdapter();
                    Audio477270.this.updateShuffleIndicator(Audio477270.this.getShuffleMode());
                    Audio477270.this.updateRepeatIndicator(Audio477270.this.getRepeatMode());
                    // The loaded playlist, now carrying the preferred modes, is handed back to the
                    // manager for saving; a PLAYLIST_SAVED reply is ignored by this receiver.
                    Audio477270.this.savePlaylist();
                    if (updateService) {
                        Audio477270.this.audioService.setPlaylist(Audio477270.this.playlist);
                        Audio477270.this.audioService.startIndex = 0;
                    }
                    Audio477270.this.updatePlaybackUi();
                    // After updatePlaybackUi has stopped the blink, a service that is paused on
                    // this playlist has it started again so the paused display blinks.
                    if (Audio477270.this.audioService != null && Audio477270.this.isPlayingThisPlaylist() && Audio477270.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio477270.this.blinkHelper != null) {
                        Audio477270.this.blinkHelper.start();
                    }
                }
            } else if ("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not return a stored playlist, so a fresh expansion from the
                // resource arrays is requested; expandPlaylist also starts the refresh animation
                // that the EXPANDED or ERROR reply stops.
                Audio477270.this.expandPlaylist();
            } else if ("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, except that no save is started here, because
                // expandPlaylist asked the manager to save after expanding, and the playback UI is
                // not refreshed.
                updateService = false;
                if (Audio477270.this.audioService != null && (Audio477270.this.audioService.getPlaylist() == null || Audio477270.this.audioService.getPlaylist().isSamePlaylist(Audio477270.this.playlist))) {
                    updateService = true;
                }
                RepeatMode repeatMode3 = Audio477270.this.getRepeatMode();
                shuffleMode = Audio477270.this.getShuffleMode();
                Playlist loadedPlaylist2 = Audio477270_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio477270.this.playlist = loadedPlaylist2;
                    Audio477270.this.playlist.repeatMode = repeatMode3;
                    Audio477270.this.playlist.shuffleMode = shuffleMode;
                    Audio477270.this.syncServicePlaylist(Audio477270.this.playlist);
                    Audio477270.this.refreshPlaylistAdapter();
                    Audio477270.this.updateShuffleIndicator(Audio477270.this.getShuffleMode());
                    Audio477270.this.updateRepeatIndicator(Audio477270.this.getRepeatMode());
                    if (updateService) {
                        Audio477270.this.audioService.setPlaylist(Audio477270.this.playlist);
                        Audio477270.this.audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not an expanded playlist was available.
                Audio477270.this.stopRefreshAnimation();
            } else if ("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only an expansion error affects this screen: it stops the refresh animation.
                // Loading and saving errors are ignored. The status extra must name a
                // PlaylistStatus constant, since valueOf throws for any other text.
                if ("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                Audio477270.this.stopRefreshAnimation();
                            default:
                                break;
                        }
                    }
                }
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

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Swatch colour from onToolbarSwatchReady, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Set only by cacheConnection once the bind completes, and cleared by onStop and on
     * disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and clears it, so a repeated onStart does
     * not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running cache reconciliation task, kept so onStop can cancel it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Content view of the track info dialog (id 2), created in onCreateDialog and read by
     * onPrepareDialog to fill fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog; all of them are saved and restored
     * across recreation so the dialog can reappear with the same content and position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read when that dialog
     * is prepared; saved as a parcelable, a non-null value also marks a fetch that resumes after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared by isNewStreamUri so a live stream with this URI is not queried again; saved and
     * restored under LastBad7Html.
     */
    volatile String lastBadStreamUri;
    /**
     * -1 until onCreate resolves it through AppNameResolver; used for the app name in share texts.
     */
    int appNameResId = -1;
    /**
     * True when Playlist.isExpandable reports the resource arrays need expanding; the playlist is
     * then loaded or expanded through the manager, and saved in onStop. Restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection plays track 0, and refreshPlaylistAdapter may do so
     * too; both clear it, and onCreate resets it.
     */
    private boolean pendingRefresh;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    /**
     * Refresh action item, present only while needRefreshAction holds and the options menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation should run but the menu item was not there yet;
     * onCreateOptionsMenu starts it once the item exists, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; cleared by its OK button and cancel listener and
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. After onServiceConnected adopts the service's playlist, this is the
     * same instance the service returned from getPlaylist.
     */
    private Playlist playlist;
    private CacheEventSink cacheTarget;
    /**
     * Views found lazily on first use. onStop clears seekBar and trackTitleView so they are looked
     * up again on return.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone action
     * waiting for a permission; -1 in both means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * applyThemeColors replaces activeColor when a toolbar theme resolves or an accent colour is
     * given, and always sets inactiveColor from it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested is set before bindService and serviceBound in onServiceConnected;
     * onStart binds only when both are false, and onStop unbinds if either is true, so a bind
     * still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies; flipped after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * used to defer dialog changes out of onPrepareDialog and showTrackInfo.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter acts on it first resets it, so it plays once.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time view while playback is paused.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Alternates each tick: with timeBlinkVisible false the view is hidden and the
                // flag becomes true, so the next tick shows it again. Without a current-time view
                // the flag does not change.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once and reposts itself one second later while the service is
     * still playing; once playback stops, the chain ends after its last update.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio477270_activity_title);

        // The controls come from a ViewStub. With NO_ID as inflated id the inflated layout keeps
        // its own id, which onToolbarSwatchReady looks up as music_controls; a failed inflate
        // hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons are only wired to onClick. Any button missing from the layout is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the RecyclerView; later code uses recyclerView without null
        // checks. Rows keep a fixed size so item changes do not relayout the whole list.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameResolver.resolveId(this);
        }

        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or an info fetch was in
        // progress at save time; it only affects the playlist age limit further down.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title text so the controls show it before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshAnimating and needRefreshAction are restored so onCreateOptionsMenu keeps the
            // refresh item and restarts its animation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once the player connects and the playlist is shown, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        // When the manager is not already loading, a new request is made: an expandable playlist
        // goes through the manager, a plain one is built from the resource arrays right away.
        if (!Audio477270_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477270_track_types, R.array.Audio477270_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to one day old is accepted. While a track-info
                // dialog is being restored, 0 is passed instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays, stamped with the current shuffle and repeat modes and this class as
                // owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio477270/playlist_907239_798737_477270";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio477270_track_files,
                        R.array.Audio477270_track_titles, R.array.Audio477270_track_descriptions, R.array.Audio477270_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running, for example after a configuration change. On a fresh
            // start the flags are computed here since no saved state supplies them, and a running
            // expansion shows the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio477270_track_types, R.array.Audio477270_track_files);
            }
            if (Audio477270_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // may call it again with an accent colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player once per start with a START action and player type 0; the flag stops a
        // second bind while the first is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.bradador.ggeneration.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service; its connection callback selects and loads the cache file and
        // starts PlaylistCacheTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for state, now-playing text, position, track-changed and error broadcasts from
        // the player.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.broadcast.STATE_CHANGED");
            filter.addAction("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradador.ggeneration.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradador.ggeneration.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradador.ggeneration.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Registers for the ringtone service's result broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradador.ggeneration.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Registers for every playlist manager reply: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls with whatever service reference is held now; onServiceConnected
        // repeats it once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED status triggers a fresh expansion and a
        // SAVED status reloads the saved file if it is at most a day old; other statuses request
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio477270_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the playlist's state and current track each time the
        // screen leaves the foreground.
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    protected void onDestroy() {
        // An info lookup still running is cancelled and forgotten, and the service reference
        // dropped, before the activity is destroyed.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only stored when a fetch is pending; onCreate reads it back to resume the lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads loaded late are attached to the same content ad container used in onCreate.
        AdManager.attach(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an action with the share icon, or removed when
        // sharing is off.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist; if an animation was requested
        // before the menu existed it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        boolean handled = false;
        // Repeat items act only with a playlist. Shuffle items leave handled false, so they also
        // go through super and its result is returned.
        switch (id) {
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Refresh saves the scroll position and current track, then asks the manager to expand
            // the playlist again with the refresh animation running.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // When the service has a track, the text is built from its title, unless that is
                // no_track, plus the URI of a remote current item. Example: title "Song" and
                // remote URI "u" give listening_to("Song") followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty when neither the service's track nor the current item gives a title or URI.
                if (nowPlayingText.length() == 0) {
                    String appName = AppNameResolver.getAppName(this, appNameResId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent to the service as an intent with its own stop action, not as a
                    // direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        boolean result;
        // Only unhandled items are passed to super.
        if (handled) {
            result = true;
        } else {
            if (!super.onOptionsItemSelected(menuItem)) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sub;

        // Checks the submenu entry matching the stored shuffle mode; only SEQUENTIAL maps to the
        // off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            sub = shuffleItem.getSubMenu();
            if (sub != null) {
                ShuffleMode mode = getShuffleMode();
                int id = 0;
                id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            sub = repeatItem.getSubMenu();
            if (sub != null) {
                // ALL_TRACKS and ONE_TRACK map to their entries; OFF and any other mode check the
                // off entry.
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        break;
                    }
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int colorAccent) {
        LinearLayout musicControls;

        // -1 means no swatch colour; the background is then left alone but the accent is still
        // applied.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorAccent);
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in refreshAnimating and
     * replayed by onCreateOptionsMenu; once the animation starts the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the item when present and always clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays. An empty playlist carrying
     * path, origin, modes and owner is passed to setLoadedPlaylist first, the array ids and file
     * name go in the intent, and the manager is told to save afterwards. The reply is a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradador.ggeneration.Audio477270.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477270_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio477270/playlist_907239_798737_477270";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio477270_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477270_track_files);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477270_track_titles);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477270_track_descriptions);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477270_track_types);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477270_playlist.json");
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Audio477270_playlist.json if it is no older than maxAge
     * milliseconds; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.bradador.ggeneration.Audio477270.PlaylistManager.action.LOAD", null, this, Audio477270_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477270_playlist.json");
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is passed to setLoadedPlaylist before the intent is sent, so the SAVE request
     * finds this playlist there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradador.ggeneration.Audio477270.PlaylistManager.action.SAVE", null, this, Audio477270_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477270_playlist.json");
        Audio477270_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens unless the service is bound and a playlist was loaded.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the loaded one is handed over as it is, keeping its own
            // index.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service playlist equals the local one, its index is not recalculated;
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone and keeps its playlist.
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the index is looked up in the loaded
                    // list, first by item and then by URI. Example: the service plays X, and X
                    // sits at position 2 of the loaded list, so currentIndex becomes 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the loaded list, such as -1, leaves the loaded
                    // playlist's own index unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 whenever a playlist is handed to the service, here and
            // everywhere else in this activity.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private boolean cachedFileExists(String uri) {
        // Returns false for a null or empty uri, or when the cache service is not bound.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS check, so the answer is then always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step for a ringtone action when system settings cannot be written. The request is
     * remembered; OK opens the system WRITE_SETTINGS screen for this package with request code 50,
     * which onActivityResult answers, and Cancel, dismissal or any other button drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.bradador.ggeneration"));
                        Audio477270.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        };
        showConfirmDialog(title, clickListener, cancelListener);
    }

    /**
     * Second step for a ringtone action. Without WRITE_EXTERNAL_STORAGE, a rationale dialog or the
     * system prompt asks for it and onRequestPermissionsResult finishes the action; with it, the
     * sound is set at once. Example: requestCode 2 with the permission already granted sets the
     * track as notification sound and clears the pending values.
     */
    private void requestRingtonePermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode, which equals the requestCode passed in,
                                // so the result arrives in onRequestPermissionsResult with the
                                // same code.
                                ActivityCompat.requestPermissions(Audio477270.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                };
                showConfirmDialog(title, clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same
            // mapping onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1: {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog without a button calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void stopCurrentTimeBlink() {
        // This does nothing until setCurrentTime has looked up the view, which is why callers set
        // the time first. The view is forced visible, since the blink may have left it hidden.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise Playlist.isSamePlaylist
     * decides against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playlistMatches = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlistMatches = true;
                }
            }
        }
        return playlistMatches;
    }

    private void updatePlaybackUi() {
        boolean activeService;

        // The seek bar is found anew on every call, since onStop clears the field; without one the
        // whole update is skipped.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            activeService = false;
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    activeService = true;
                }
            }
            // Active means the service is bound and playing this playlist; only then is the seek
            // bar enabled and filled from the service.
            if (activeService) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the service's duration, so positions from the
                    // service map straight to progress.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when nothing real is shown
                    // yet: no title view, no status text, or no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Example: position 65000 sets progress 65000 and the time text TimeFormatter
                    // gives for it; -1 gives progress 0 and 0:00. The total-time label follows the
                    // same rule with the duration.
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position == -1) {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    } else {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        timeText = "0:00";
                    } else {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);

                    // Only a playing service starts the one-second progress updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Dragging seeks the service only while it
                // plays this playlist, and the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause shows while the service is playing, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not active: the seek bar is disabled and zeroed, times read 0:00, the title
                // reads no_track, the blink stops and the list is redrawn to clear row indicators.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopCurrentTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The time view is looked up once and cached; the field is never cleared, so later calls reuse
     * it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so it holds the text even if the view cannot
     * be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A request to show pause is honoured only while the service plays this playlist. Example:
     * true while the service plays another playlist shows play; false always shows play. When both
     * views exist, exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean activeService) {
        if (activeService) {
            if (isPlayingThisPlaylist()) {
                activeService = true;
            } else {
                activeService = false;
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (activeService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (activeService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for any non-null value that differs from lastBadStreamUri. A null value gives false.
     */
    private boolean isNewStreamUri(String uri) {
        boolean r = false;
        if (uri != null) {
            if (!uri.equals(lastBadStreamUri)) {
                r = true;
            }
        }
        return r;
    }

    /**
     * A single Toast is created on first use and reused, its text replaced each time; null or
     * empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private void setPlaylistMode(ShuffleMode shuffleMode, String msg) {
        // The local playlist is reshuffled every time shuffle is switched on. The service's copy
        // is reshuffled only when hasSameOrder reports it differs from the local playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        doShuffle = false;
                    }
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by name under PLAYLIST_MODE, which getShuffleMode reads back; commit
        // writes synchronously.
        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Only the indicator button passes a message; menu selections change the mode silently.
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * The service is told through its setRepeatMode, while the local playlist's field is set
     * directly; the mode is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable; SEQUENTIAL and anything else restore the shuffle
     * icon and use the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ALL_TRACKS and OFF use the repeat icon, ONE_TRACK the repeat-one icon; only ALL_TRACKS and
     * ONE_TRACK are tinted with the active colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and sends a play intent for the local
            // current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
                    intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            // Pause and stop only send the service's own action intents.
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            // With the service on this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the list is redrawn. Without a playlist a toast
            // reports it.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls, restarts the blink
     * for a paused service on this playlist, and then reconciles playlists and any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; a null result
            // skips the later service blocks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState ps = audioService.getPlaybackState();
                    if (ps == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // If the service already holds this same playlist with items, the screen adopts the
            // instance the service returns and points the adapter at it; a service without a
            // playlist gets the local one, set not to play when ready. A service on another
            // non-empty playlist keeps it.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                    }

                    // A track from the starting intent plays first and clears pendingRefresh;
                    // otherwise a pending refresh plays track 0.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // After the cache file is selected and loaded, a new PlaylistCacheTask reconciles the
            // cache with the playlist and player state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            String cacheName = "audio_cache.dat";
            audioCacheService.setCurrentFile(cacheName);
            audioCacheService.ensureLoaded("Audio477270_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio477270.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTarget = null;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps request codes 1, 2 and 3 to ringtone, notification and alarm; the action runs only
        // if the first grant result is a grant. Other codes go to super. The pending values are
        // cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the reply from the WRITE_SETTINGS screen. If writing is now allowed
        // and a request is pending, the flow continues with the storage step; otherwise the
        // pending values are cleared. Example: ringtone on row 4 returns here and calls
        // requestRingtonePermission(1, 4).
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackType != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackType);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio477270_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the services are unbound, so its loop stops and
        // onPostExecute is skipped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when the bind completed or is still pending, then resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updatePlaybackUi or setTrackTitle looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info; its OK button and cancel listener clear showingTrackInfo
            // so the dialog is not restored after recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            // Dialog 3 is an indeterminate progress dialog. Cancelling it while a lookup runs
            // aborts the lookup and removes the dialog, so the next showDialog(3) creates and
            // prepares a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the stored fields only while showingTrackInfo is set.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView t;

                    t = trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        // A missing or empty title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View h = trackInfoView.findViewById(R.id.artist_heading);
                    View l = trackInfoView.findViewById(R.id.artist_line);
                    t = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, Shoutcast and description each have a heading, a line
                    // and a text view; all three are shown with a non-empty value and hidden
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    h = trackInfoView.findViewById(R.id.album_heading);
                    l = trackInfoView.findViewById(R.id.album_line);
                    t = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    h = trackInfoView.findViewById(R.id.year_heading);
                    l = trackInfoView.findViewById(R.id.year_line);
                    t = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    h = trackInfoView.findViewById(R.id.shoutcast_heading);
                    l = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    h = trackInfoView.findViewById(R.id.description_heading);
                    l = trackInfoView.findViewById(R.id.description_line);
                    t = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, and only when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The lookup starts each time the progress dialog is prepared. With no pending item,
            // the dialog is dismissed and a toast says so, through the handler so the removal runs
            // after this call returns.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                pendingTrackInfoItem = item;

                if (isStream) {
                    // A live stream whose URI equals lastBadStreamUri is not fetched again. Its info is
                    // shown with an empty Shoutcast block.
                    if (isNewStreamUri(item.uri)) {
                        Audio477270_StreamInfoListener listener;
                        StreamInfoTask task;
                        pendingTrackInfoItem = item;
                        listener = new Audio477270_StreamInfoListener(this, item);
                        task = new StreamInfoTask(listener);
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                        showTrackInfo(item, shoutcastInfo);
                    }
                } else {
                    Audio477270_MetadataListener listener = new Audio477270_MetadataListener(this, item);
                    // Asset names are prefixed with the playlist's folder when it is set and not
                    // empty. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTrackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                            }
                            // openFd throws IOException when the asset cannot be opened this way;
                            // the catch clears the lookup and posts Audio477270_TrackInfoFallback
                            // for the item.
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio477270_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Items that are not assets go to FileMetadataTask with their URI.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio477270_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Example: title "Song", album "A", no artist and year "Y" give "Song (A, Y)", and a remote
     * item then gets " " plus its URI appended. An item without a title uses its URI. Null, or an
     * item with neither, gives "". Other text is wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;

                // Example with only an artist "B": "Song (B)"; with no album, artist or year the
                // title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", ";
                            text += artist;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }

                s = text;
            } else {
                if (item.uri != null) {
                    if (item.uri.length() > 0) {
                        s = item.uri;
                    }
                }
            }
        }

        s = s.length() > 0 ? getString(R.string.listening_to, s) : "";
        return s;
    }

    /**
     * The pending lookup is cleared at once, and the dialog swap is posted to the handler: the
     * progress dialog is removed, the fields are filled from the item and stream info, and dialog
     * 2 is shown, which onPrepareDialog then populates.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description = "";
                    // Shoutcast details are added only for a result other than
                    // ShoutcastInfo.empty(). Its song title, when non-empty, follows the item
                    // title after a blank line, and the status, listener counts, peak, maximum and
                    // bitrate go on separate lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        description = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so their rows hide, and the scroll
                    // position starts at the top.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    // The track-info helpers Audio477270_MetadataListener and Audio477270_TrackInfoFallback call these three while they fill dialog 2.
    void resetTrackInfo() {
        // Cleared first, as in showTrackInfo, so a cancel of the progress dialog finds no task to
        // abort.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void bindTrackInfo() {
        // New info always opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Nothing to get ready: onPrepareDialog fills dialog 2 from the fields.
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences that savePlaylistPosition writes.
     */
    private SharedPreferences getPreferences2() {
        SharedPreferences sp = getSharedPreferences("com.bradador.ggeneration.AudioActivity", MODE_PRIVATE);
        return sp;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            // Defaults to SEQUENTIAL when nothing is stored. valueOf either returns a constant or
            // throws, so the fallback chain below runs only when no preferences object is
            // returned.
            shuffleMode = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            // Same lookup as getShuffleMode, defaulting to OFF.
            String defaultRepeatMode = RepeatMode.OFF.name();
            String name = sp.getString("REPEAT_MODE", defaultRepeatMode);
            repeatMode = RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the local index, then looks the item up through the adapter, which shows the same
     * playlist. With an item and a bound service, the playlist is handed over and a play intent
     * for that index is sent; if the service is not bound yet, the same intent is also used to
     * bind it, otherwise the controls are refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces the title view to be looked up again on the next setTrackTitle.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE, and also true when no TelephonyManager is
     * available. Example: a Wi-Fi-only tablet gives false, which hides the ringtone menu item and
     * makes setRingtone refuse TYPE_RINGTONE.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellular = true;
        if (tm != null) {
            isCellular = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isCellular;
    }

    /**
     * Stores the first fully visible row, with -1 from the layout manager turned into 0, plus the
     * playlist's playback state and current index in this activity's own preferences;
     * refreshPlaylistAdapter scrolls back to the row.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listOffset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listOffset == -1) {
                listOffset = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listOffset);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * scrolls to the saved row. With a bound service it also handles a pending auto-play or
     * refresh.
     */
    private void refreshPlaylistAdapter() {
        RecyclerView.Adapter adapter;
        SharedPreferences sp;
        int lastIndex;

        if (recyclerView == null) {
            return;
        }

        adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio477270));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            lastIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // An auto-play track starts when the service is stopped, or paused on a different
                // playlist; a playing service, or one paused on this playlist, is left alone.
                // Either way autoPlayTrack is consumed. Example: track 3 with the service paused
                // on another playlist plays track 3.
                if (autoPlayTrack >= 0) {
                    boolean trackChanged = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (!playlist.isSamePlaylist(servicePlaylist)) {
                        trackChanged = true;
                    }
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (trackChanged) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                } else {
                    // A pending refresh applies the same rule to track 0; without one the method
                    // returns here.
                    if (pendingRefresh) {
                        boolean trackChanged = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (!playlist.isSamePlaylist(servicePlaylist)) {
                            trackChanged = true;
                        }
                        if (audioService.isStopped()) {
                            playTrack(0);
                        } else if (audioService.isPaused()) {
                            if (trackChanged) {
                                playTrack(0);
                            }
                        }
                    } else {
                        return;
                    }
                }

                pendingRefresh = false;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent = null;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        // itemId is the track position set in onCreateContextMenu. An id of -1 goes straight to
        // super.
        if (itemId != -1) {
            switch (groupId) {
                // Group ids must match those used in onCreateContextMenu.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Ringtone, notification and alarm only run when their menu flag is on. Writable
                // settings lead straight to the storage permission step, otherwise the
                // WRITE_SETTINGS step comes first; itemId travels along as the track index.
                case 1: // ringtone
                case 2: // notification sound
                case 3: { // alarm sound
                    int requestCode;
                    boolean doAction = false;

                    if (groupId == 1) {
                        if (showRingtoneMenu) {
                            doAction = true;
                        }
                    } else if (groupId == 2) {
                        if (showNotificationMenu) {
                            doAction = true;
                        }
                    } else if (groupId == 3) {
                        if (showAlarmMenu) {
                            doAction = true;
                        }
                    }

                    if (doAction) {
                        if (groupId == 1) {
                            requestCode = 1;
                        } else if (groupId == 2) {
                            requestCode = 2;
                        } else {
                            requestCode = 3;
                        }

                        if (canWriteSettings()) {
                            requestRingtonePermission(requestCode, itemId);
                        } else {
                            requestWriteSettingsPermission(requestCode, itemId);
                        }
                    }
                    break;
                }

                // Share uses buildNowPlayingText for the chosen row, falling back to the app name
                // when it gives nothing; a missing item or playlist shows an error toast instead.
                case 4: { // share
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    String appName = AppNameResolver.getAppName(this, appNameResId);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Both play groups start the chosen row.
                case 14: // play
                case 15: {
                    playTrack(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; other rows are ignored.
                case 16: { // pause
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setPlayWhenReady(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 17: { // stop
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setPlayWhenReady(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // For the current track of this playlist, the service seeks to 0 and the cache's
                // saved progress is reset. Any other row only gets its cached progress reset. The
                // list is redrawn when either happened.
                case 18: { // rewind to start
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean allowed = false;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    allowed = true;
                                }
                            }
                            if (allowed) {
                                audioService.startIndex = 0;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    String uri = playlist.getUri(itemId);
                                    audioCacheService.updateProgress(uri, 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    String uri = playlist.getUri(itemId);
                                    audioCacheService.updateProgress(uri, 0);
                                    allowed = true;
                                }
                            }
                            if (allowed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Download applies only to downloadable items that are not live streams; it goes
                // through the bound cache service or, without one, as a DOWNLOAD intent to
                // AudioCacheService.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Builds a PLAY intent for this row carrying the playlist id,
                                    // the manager's action prefix, the title and a PendingIntent
                                    // that loads the saved playlist file; the play intent itself
                                    // is wrapped in a PendingIntent and handed to the download
                                    // request as its autoplay action.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String mediaTitle = audioItem.title;

                                    Intent playIntent = new Intent("com.bradador.ggeneration.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_MANAGER_PREFIX", Audio477270_PlaylistManager.getActionPrefix());
                                    if (mediaTitle != null) {
                                        if (!mediaTitle.isEmpty()) {
                                            playIntent.putExtra("com.bradador.ggeneration.extra.TITLE", mediaTitle);
                                        }
                                    }

                                    Intent saveIntent = Audio477270_PlaylistManager.createLoadIntent(this, "Audio477270_playlist.json");
                                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), saveIntent, 0);
                                    playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                    // When no PendingIntent is returned, an error toast shows and
                                    // the menu event counts as handled.
                                    PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplay != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, autoplay);
                                        } else {
                                            intent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", true);
                                            intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT", autoplay);
                                            startService(intent);
                                        }

                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Delete goes through the bound cache service, or as a DELETE intent when it is
                // not bound.
                case 19: { // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancel needs the bound cache service; without it nothing happens.
                case 13: { // cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    result = super.onContextItemSelected(item);
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An accent of -1 means: take the toolbar theme's primary text colour when the theme resolves,
     * else keep the current activeColor. inactiveColor is the theme's secondary text colour
     * derived from activeColor, or activeColor itself without a theme. Play, pause, previous,
     * next, title and times get activeColor; shuffle and repeat start with inactiveColor until
     * their indicators update.
     */
    private void applyThemeColors(int accentColor2) {
        if (accentColor2 == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor2 = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = accentColor2;
            }
        } else {
            activeColor = accentColor2;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current_time = findViewById(R.id.time_current);
        if (current_time != null) {
            current_time.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total_time = findViewById(R.id.time_total);
        if (total_time != null) {
            total_time.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the row's track as ringtone, notification or alarm sound through SetRingtoneService.
     * External storage must be mounted, the index valid and the item not a live stream, and a
     * plain ringtone needs a device with a phone; each failure shows its own toast. Example: alarm
     * on a Wi-Fi-only tablet is allowed, ringtone is not.
     */
    private void setRingtone(int trackIndex, int ringtoneManagerType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneManagerType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isCellular = isCellularDevice();
                        if (isCellular || ringtoneManagerType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bradador.ggeneration.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneManagerType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this activity are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneManagerType) {
        String label;
        switch (ringtoneManagerType) {
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
            }
        }
        return label;
    }

    /**
     * A tap on a row plays that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every item uses the row position as its item id and a group id that onContextItemSelected
     * switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry
     * appears only on devices with a phone; an invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int gid = 6;
                    int mid = position;
                    int oid = 0;
                    int tid = R.string.audio_context_menu_track_info;
                    menu.add(gid, mid, oid, tid);
                } else {
                    // A row without an item gets a generic header and no info entry, but the other
                    // entries are still added.
                    int id = R.string.audio_context_menu_title;
                    menu.setHeaderTitle(id);
                }

                if (showRingtoneMenu) {
                    if (isCellularDevice()) {
                        int gid = 1;
                        int mid = position;
                        int oid = 0;
                        int tid = R.string.audio_context_menu_ringtone;
                        menu.add(gid, mid, oid, tid);
                    }
                }

                if (showNotificationMenu) {
                    int gid = 2;
                    int mid = position;
                    int oid = 0;
                    int tid = R.string.audio_context_menu_notification_sound;
                    menu.add(gid, mid, oid, tid);
                }

                if (showAlarmMenu) {
                    int gid = 3;
                    int mid = position;
                    int oid = 0;
                    int tid = R.string.audio_context_menu_alarm_sound;
                    menu.add(gid, mid, oid, tid);
                }

                if (showShareMenu) {
                    int gid = 4;
                    int mid = position;
                    int oid = 0;
                    int tid = R.string.audio_context_menu_share;
                    menu.add(gid, mid, oid, tid);
                }
            }
        }
    }
}
