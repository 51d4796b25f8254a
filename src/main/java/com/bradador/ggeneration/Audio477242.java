/*
 * Shows one audio playlist as a list with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService keeps
 * per-track download state. The playlist is either built at once from resource arrays or requested
 * from Audio477242_PlaylistManager. The manager's LOADED, NOT_LOADED and EXPANDED broadcasts hand
 * a new playlist back to PlaylistManagerReceiver through the manager's static current-playlist
 * slot. onStart binds both services and registers three receivers, onStop saves the playlist and
 * undoes that work, and onServiceConnected reconciles the activity playlist with the service's
 * before running any autoplay request. Shuffle and repeat modes live in shared preferences and are
 * read back each time they are needed.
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
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.bradador.ggeneration.AudioService.PlaybackState;
import com.bradador.ggeneration.CacheItem.CacheStatus;
import com.bradador.ggeneration.Playlist.AdvanceReason;
import com.bradador.ggeneration.Playlist.ShuffleMode;
import com.bradador.ggeneration.Playlist.PlaylistOrigin;
import com.bradador.ggeneration.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio477242 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one instance serves every Audio477242 activity; isParentReachable passes it this
     * activity and the key "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Resource id of the app name, -1 until onCreate resolves it with AppNameResolver.resolveId.
     * Both share paths pass it to AppNameResolver.getAppName when no text could be built from a
     * track.
     */
    int appNameResId = -1;
    private Playlist playlist;
    private String statusText;
    /**
     * Carry a context-menu request across the asynchronous permission steps: 1, 2 or 3 for
     * ringtone, notification or alarm, plus the track position. -1 in both means nothing is
     * pending. Dialog callbacks, onActivityResult and onRequestPermissionsResult read them because
     * those callbacks do not receive the track position, and every exit path of the chain sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in every onStart with the value stored by PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Starting colors for the controls. applyThemeColors overwrites both, and the shuffle and
     * repeat indicators choose between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, so a bind still in flight is not repeated,
     * and onStop unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries and the share action item. onCreateContextMenu
     * checks them when adding entries and onContextItemSelected checks them again when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility the next blink tick applies to the current-time view; see blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * activity, the main thread. Track-info results post their dialog work through it.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to play on open, read from the AutoPlayTrack intent extra; -1 when none. Whichever of
     * onServiceConnected and refreshList first finds both a playlist and a service consumes it and
     * sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it stores the service, reconciles the activity
     * playlist with the one the service already holds, and runs any autoplay request that was
     * waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the service. If that
            // reference is already empty, audioService stays null and the checks below skip the
            // playlist work.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Controls are redrawn before the playlists are reconciled, from whatever state the
            // service reports right now.
            updateControls();
            Playlist servicePlaylist;

            // A service already paused on this playlist makes the current time blink, the same way
            // a Paused STATE_CHANGED broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service does not have a playlist, so set it to the activity playlist.
                    audioService.setPlaylist(playlist);
                    // Start index 0 and play-when-ready false, the same pair playTrack sets when
                    // it hands a playlist to the service.
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // Attach activity playlist to service
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When the service holds another copy of this playlist, the activity
                        // adopts the service's object and points the adapter at it, so index
                        // changes made by the service show in the list. A different playlist in
                        // the service is left untouched.
                        playlist = servicePlaylist;

                        // Update presentation
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent wins over the generic pending flag, which
                // plays track 0. Unlike refreshList, this path does not check whether the service
                // is already playing. Both markers are cleared so the request runs once. If
                // playlist is still null here, the request stays set for refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // We were waiting for the audioService to bind
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are repainted from the stored preferences even when the service reference
            // came back null.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its old reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Each connect selects the cache files and starts a new
     * CacheSyncTask that reconciles cache records with the playlist; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // File names are set before the sync task starts, because the task reads cache entries
            // through hasEntry and getCacheItem.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio477242_cache.dat");
            syncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            syncTask.activity = Audio477242.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };
    /**
     * Contents of track-info dialog 2. onPrepareDialog renders them, and onSaveInstanceState with
     * onCreate carries them across recreation, so the dialog shows the same text after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching; non-null means a lookup is in progress. It is
     * saved as a parcelable, and a restored value makes onCreate request the playlist with maximum
     * age 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task, cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri that isNewStreamUri treats as already tried; saved under LastBad7Html. volatile
     * makes a write from another thread visible to the main thread.
     */
    volatile String lastBadStreamUri;
    /**
     * When true and no explicit track is set, track 0 plays once both the playlist and the service
     * are available. onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item: null until onCreateOptionsMenu keeps it, and null again when the menu
     * drops it. startRefreshAnimation and stopRefreshAnimation act on it only when non-null.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation ran before the menu existed, so onCreateOptionsMenu starts
     * the spin later. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager. Controls saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    private CacheEventSink pendingTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Cache reconciliation started on each cache-service connect; cancelled and dropped in onStop.
     */
    private Audio477242.CacheSyncTask syncTask;
    /**
     * Each tick flips the current-time view. blinkVisible holds the state the next tick will
     * apply, so starting from false the view goes INVISIBLE, VISIBLE, INVISIBLE and so on.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once a second while the service plays. It reposts itself
     * only while isPlaying is true, so it ends by itself after a pause or stop; updateControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }
            int position;
            position = audioService.getCurrentPosition();

            // Position -1 means the service has none. The bar receives -1, which ProgressBar
            // clamps to its minimum, and the label reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Build a nicely formatted description of a track
     *
     * @param track Track whose information you want
     *
     * @return A nicely formatted string describing the track
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;

            if ((title != null) && (title.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Present parts are joined in the order album, artist, year inside parentheses.
                // Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999);
                // title Song with none of the three gives just Song.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // Remote tracks get their uri appended after a space, so the example above becomes
                // Song (Band, 1999) followed by the uri.
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += track.uri;
                }
            } else {
                // We don't have metadata for this track. Use the filename.
                String filename = track.uri;
                // A null or empty uri leaves text empty here as well.
                if ((filename != null) && (filename.length() > 0)) {
                    text = track.uri;
                }
            }
        }
        // Empty text stays empty, so the caller can fall back to the app name.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Storage-permission step of the context-menu chain, reached from onContextItemSelected when
     * settings may be written and from onActivityResult after the settings screen. The request and
     * track are stored first because onRequestPermissionsResult receives only the request code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Audio477242.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // The rationale dialog comes first when the system says an explanation should be
            // shown. showPermissionDialog attaches one listener to both buttons, so Cancel arrives
            // here as BUTTON_NEGATIVE and takes the cleanup branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Yes
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is reused, so onRequestPermissionsResult
                                        // maps it back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio477242.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }

                                    default: {

                                        // Cleanup
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cleanup
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Same mapping as onRequestPermissionsResult. Request 3 becomes TYPE_ALARM.
                case 1: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleanup
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads or reloads the playlist from a different thread
     *
     * @param maxAgeMillis How long can a playlist be saved before it is expired and reloaded anew (in milliseconds)
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.bradador.ggeneration.Audio477242.PlaylistManager.action.LOAD", null, this, Audio477242_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477242_playlist.json");
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager runs as a started service. Its answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, which falls back to expandPlaylist on
        // NOT_LOADED. onCreate passes 0 while track info is involved, and onRestart passes one
        // day.
        startService(intent);
    }

    /**
     * Called with a lookup result, possibly off the main thread. Lookup state is cleared at once;
     * the dialog work is posted to the handler, where dialog 3 is removed, the dialog 2 fields are
     * filled and dialog 2 is shown. event may be null or ShoutcastInfo.empty(), and both give a
     * dialog without stream lines.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo event) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String extra = "";
                    if (event != null) {
                        // ShoutcastInfo.empty() is compared by identity as the "no metadata" marker,
                        // so only a real event adds the listener and bitrate lines.
                        if (event != ShoutcastInfo.empty()) {
                            // Get information from audio metadata
                            final String newline = System.getProperty("line.separator");

                            // A non-empty song title is placed below the station title with one
                            // blank line between them.
                            if (event.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newline + newline + event.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            String status;
                            // online is an int flag; any non-zero value reads as online.
                            if (event.online != 0) {
                                status = getString(R.string.metadata_status_online);
                            } else {
                                status = getString(R.string.metadata_status_offline);
                            }
                            extra += status + newline;

                            // Each metadata line ends with the platform line separator except the
                            // last one, the bitrate.
                            extra += getString(R.string.metadata_current_listeners, event.currentListeners, event.uniqueListeners) + newline;
                            extra += getString(R.string.metadata_peak_listeners, event.peakListeners) + newline;
                            extra += getString(R.string.metadata_max_listeners, event.maxListeners) + newline;
                            extra += getString(R.string.metadata_bitrate, event.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // If we weren't able to get the metadata, we still show the dialog, but without metadata.

                    trackInfoShoutcast = extra;
                    // This path fills no artist, album or year, so onPrepareDialog hides those
                    // three sections of dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Dialog 2 opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    // The track-info helpers TrackInfoLoadedCallback and ShowTrackInfoRunnable call these three
    // while they fill dialog 2.
    void resetTrackInfo() {
        // Cleared first, as in showTrackInfo, so a state save no longer records a lookup in
        // progress.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    void bindTrackInfo() {
        // Resets the scroll so the next dialog 2 opens at the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Nothing to get ready: onPrepareDialog fills dialog 2 from the fields.
    }

    /**
     * Sets the mode on both the activity playlist and the service playlist, then saves it under
     * PLAYLIST_MODE. getPlaylistMode reads it back with valueOf, so renaming a ShuffleMode
     * constant invalidates stored values.
     */
    private void setPlaylistMode(ShuffleMode mode, String msgText) {
        // The activity playlist is reshuffled every time SHUFFLE is set, including when shuffle
        // was already on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                boolean shufflePlaylist = false;
                if (playlist != null) {
                    // The service playlist is shuffled again only when hasSameOrder reports an
                    // order different from the activity playlist, or when there is no activity
                    // playlist to compare with.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        shufflePlaylist = true;
                    }
                } else {
                    shufflePlaylist = true;
                }

                if (shufflePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the mode
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning; getPlaylistMode reads this value on the next
                // click, menu preparation or playlist load.
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator button passes a message.
        if ((msgText != null) && (msgText.length() > 0)) {
            showToast(msgText);
        }
    }

    /**
     * SHUFFLE gets the active color and keeps its current drawable; SEQUENTIAL and any other value
     * reset the drawable and use the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        final int color;
        final ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                default: {
                    color = inactiveColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Service, activity playlist, indicator and the REPEAT_MODE preference are updated in that
     * order; getRepeatMode later reads the stored name back with valueOf.
     */
    private void setRepeatMode(RepeatMode mode, String msgText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msgText != null) && (msgText.length() > 0)) {
            showToast(msgText);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        final int color;
        final ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and unknown values show the plain repeat icon in the inactive color, ONE_TRACK
            // the repeat-one icon and ALL_TRACKS the plain icon, both of those in the active
            // color.
            switch (mode) {
                default: {
                    color = inactiveColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                case OFF: {
                    color = inactiveColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                case ONE_TRACK: {
                    color = activeColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }

                case ALL_TRACKS: {
                    color = activeColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String msgText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msgText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when isPlaying is true and the service is on this playlist;
        // in every other case the play button shows. Both views are looked up once and then
        // cached.
        boolean visible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given uri has a cache file on disk.
     */
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the uri is null or empty.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A uri equal to lastBadStreamUri counts as not new. Dialog 3 then skips the network lookup for
     * that stream and shows the dialog without metadata.
     */
    private boolean isNewStreamUri(String uri) {
        return ((uri != null) && (!uri.equals(lastBadStreamUri)));
    }

    /**
     * Write-settings step, used when the app may not yet write system settings. The dialog's OK
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues to the storage step.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Application information>Modify system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.bradador.ggeneration");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                // Cleanup
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cleanup
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Updates the service playlist from a newly loaded playlist, keeping the current track.
     *
     * @param newPlaylist The loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service without a playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service holds a playlist other than the activity's, it is replaced only
                // if isSamePlaylist matches it with the new one, and then its current position is
                // carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service playlist IDs don't match.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Set the current track index of the new playlist to match
                    // the track that is supposed to be playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the track the service
                    // reports as current. Otherwise that item is looked up in the new list, first
                    // as an item and then by uri. Example: service index 4 while its current track
                    // now sits at 2 in the new list gives 2; with no current item the index is -1
                    // and the new list keeps its own.
                    if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new object reflects what the service is
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a message in the Toast
     *
     * @param msg Message to show
     */
    private void showToast(String msg) {
        // One Toast is reused, so a new message replaces the text of the visible one.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colors the music controls. With -1 the color comes from the toolbar theme.
     *
     * @param color The color to use, or -1
     */
    private void applyThemeColors(int color) {
        // With -1 and a toolbar theme, the theme's primary text color becomes active; with -1 and
        // no theme attribute, activeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor falls back to activeColor and is derived from the theme's secondary text
        // color when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView subtitleView = findViewById(R.id.track_title);
        if (subtitleView != null) {
            subtitleView.setTextColor(activeColor);
        }

        final TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        final ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode when they run.
        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * ringtoneType is a RingtoneManager TYPE_*. getSoundTypeName throws IllegalArgumentException for
     * anything else, and it is also called on the error paths below. The checks run in order:
     * storage mounted, playlist present, valid index, not a live stream, telephony for ringtones.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;

            // External storage is available and writeable

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // An invalid index leaves track null, which ends in the could-not-get-selected-item
            // toast.
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }

            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // It doesn't make sense to set the ringtone on a WiFi-only device.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work goes to SetRingtoneService with the track, the playlist folder and the
                // sound type; its outcome arrives as RINGTONE_SET or ERROR broadcasts at
                // SetRingtoneReceiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bradador.ggeneration.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available, so we cannot do the work to create the file.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = Audio477242.this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a list position through the service. The item comes from the adapter, so nothing plays
     * before refreshList has installed one, and nothing plays while audioService is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate and is required here.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                // The activity playlist is handed over before the play intent, so TRACK_INDEX
                // refers to it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenReady(false);

                // Build an intent to play the track.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", trackIndex);
                // startService keeps the service running on its own, apart from the binding that
                // onStop releases.
                this.startService(intent);

                // Dropped so the next setTitleText looks the view up again.
                titleView = null;
                // When not yet bound, the same intent is used to bind and onServiceConnected
                // redraws the controls; otherwise they are redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = Audio477242.this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the analytics event category prefix.
     *
     * @return The event category prefix of this player type.
     */
    private static String getEventPrefix() {
        // Always yields audio_event, the lowercase of Audio_event.
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Valid types are TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE. Any other value throws
     * IllegalArgumentException rather than returning a default.
     */
    private String getSoundTypeName(int soundType) {
        int stringID;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                stringID = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringID = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                stringID = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(stringID);
    }

    /**
     * Sets the text of the title view and saves the value for later use.
     *
     * @param text The text to show
     */
    private void setTitleText(String text) {
        // statusText is compared with the no_track string by updateControls and the Stopped
        // handlers, and saved across recreation.
        statusText = text;
        if (titleView == null) {
            titleView = Audio477242.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Expands the playlist from the resources in the background
     */
    private void expandPlaylist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio477242/playlist_907239_798737_477242";
        expander.origin = PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // A local playlist is built at once and published through setCurrentPlaylist before the
        // EXPAND request starts. The manager then expands the track resource arrays and saves to
        // the same JSON file used by load and save; the result arrives as PLAYLIST_EXPANDED.
        final Playlist initialPlaylist = expander.build();
        Audio477242_PlaylistManager.setCurrentPlaylist(initialPlaylist);

        final Intent intent = new Intent("com.bradador.ggeneration.Audio477242.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio477242_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477242_track_files);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477242_track_titles);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477242_track_descriptions);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477242_track_types);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477242_playlist.json");
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The spin stops on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    /**
     * Update the recycler view from the playlist. Also handles autostart.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio477242));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, unlike getPrefs; saveListState writes
        // listIndex there.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // We were waiting for the list to load
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay does not interrupt: it runs when the service is stopped, or paused on
                // another playlist. The request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // We were waiting for the list to load
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named file holding PLAYLIST_MODE and REPEAT_MODE; any code opening the same name reads
        // the same modes.
        return getSharedPreferences("com.bradador.ggeneration.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the last repeat mode saved in the preferences, or if that is null, the
     * repeat mode of the current playlist, or of the service, or the OFF repeat mode.
     *
     * @return The most relevant repeat mode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        // Restore the mode
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With OFF as default, a missing key gives OFF, and valueOf throws
            // IllegalArgumentException for an unknown name instead of returning null. The
            // fallbacks below therefore run only when getPrefs returns null.
            final String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(mode);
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
     * Returns the last playlist mode saved in the preferences, or if that is null, the
     * playlist mode of the current playlist, or of the service, or the SEQUENTIAL playlist mode.
     *
     * @return The most relevant playlist mode.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = null;

        // Restore the mode
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same as getRepeatMode: a missing key gives SEQUENTIAL, an unknown name throws, and
            // the fallbacks run only when getPrefs returns null.
            final String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(mode);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Save current place in the playlist list so we can restore the state on the next run
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        // playlist.playbackState must be non-null here, because name() is called on it.
                        e.putString("playerState", playlist.playbackState.name());
                        // currentTrack is -1 when nothing is selected.
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes before returning; refreshList reads listIndex back when the
                    // list is shown again.
                    e.commit();
                }
            }
        }
    }

    /**
     * Is the service playing this playlist?
     *
     * @return true if the service is playing this playlist, false otherwise
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android 6.0 writing system settings needs no user grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means a
        // device without it.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * Start the action bar refresh icon spinning, or remember to do so once the item exists
     */
    private void startRefreshAnimation() {
        boolean async = true;

        // expandActionView shows the spinner; without the item the request is kept in
        // progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            async = false;
        }

        progressWhenReady = async;
    }

    /**
     * Stop the action bar icon from spinning
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Update the user interface controls
     */
    private void updateControls() {
        // Looked up on each call because onStop clears seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, and positions from the service use
                    // the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // Except in special cases, we show the track title
                    if ((titleView != null) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Don't touch
                    } else {
                        // Show the track title
                        setTitleText(audioService.getTrackTitle());
                    }

                    int currentPosition;
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The updater is started only while playing and keeps itself going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drags move playback only when the service is on this playlist; otherwise just
                // the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or the service is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // By default, we set a title indicating there is no track
                setTitleText(getString(R.string.no_track));

                // No service or another playlist: controls reset, blinking stops and the rows are
                // redrawn. recyclerView must already be set.
                stopBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is passed through
        // setCurrentPlaylist just before.
        Intent intent = new Intent("com.bradador.ggeneration.Audio477242.PlaylistManager.action.SAVE", null, this, Audio477242_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477242_playlist.json");
        Audio477242_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop blinking the current time and leave it visible
     */
    private void stopBlink() {
        // Ends with the time visible, whatever phase the blink was in.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String eventPrefix = getEventPrefix();
        final String className = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the track position;
        // onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone, 2 notification
        // sound, 3 alarm, 4 share. An invalid position gets no entries.
        if (playlist != null) {
            // User must have selected a track. If not, abort.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    // It does not make sense to set the ringtone on Wifi-only devices.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477242_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. resultCode is not consulted; the
        // grant is checked again with canWriteSettings, and on success the remembered request
        // moves on to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Cleanup
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
            final Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity playlist to the service and starts its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Build an intent to play the track.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventPrefix = getEventPrefix();
                    final String className = getActivityTitleForAnalytics();
                }

                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            } else if (id == R.id.prev) {
                // Prev and next go through the service when it plays this playlist; otherwise only
                // the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode playlistMode = getPlaylistMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                if (playlistMode == ShuffleMode.SEQUENTIAL) {
                    // Shuffle is off. Turn shuffle on.
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Shuffle is on. Turn shuffle off.
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateContextMenu; -1 goes to the superclass.
        int item_id = item.getItemId();
        if (item_id == -1) {
            return super.onContextItemSelected(item);
        }
        final String eventPrefix;
        final String className;

        int contextMenuID = item.getGroupId();
        switch (contextMenuID) {
            // Groups 1 to 3 share one chain: without the write-settings grant the settings screen
            // comes first, otherwise the storage-permission step, which ends in
            // setRingtoneOrSound.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, item_id);
                    } else {
                        // Apps with the WRITE_SETTINGS permission are still denied that ability unless the
                        // user has specifically allowed it in their settings menu.
                        requestWriteSettingsAndSet(1, item_id);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, item_id);
                    } else {
                        // Apps with the WRITE_SETTINGS permission are still denied that ability unless the
                        // user has specifically allowed it in their settings menu.
                        requestWriteSettingsAndSet(2, item_id);
                    }

                    return true;
                }
                break;
            }

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, item_id);
                    } else {
                        // Apps with the WRITE_SETTINGS permission are still denied that ability unless the
                        // user has specifically allowed it in their settings menu.
                        requestWriteSettingsAndSet(3, item_id);
                    }
                    return true;
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    // User must have selected a track. If not, abort.
                    Intent intent = null;
                    // Shares the text built by buildListeningText, or listening_to with the app
                    // name when that text is empty.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item_id);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item_id);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();

                        // Dialog 3 is only a progress dialog; onPrepareDialog starts the lookup
                        // for gettingTrackInfoItem, and showTrackInfo or one of the helpers then
                        // replaces it with dialog 2.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item_id);
                    // Builds a PendingIntent that plays this track in AudioService with the
                    // playlist id and title, plus a nested one that loads the playlist file. Both
                    // go to the cache service with the download, directly when bound or inside a
                    // DOWNLOAD intent otherwise.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The track can be downloaded, and it's not a stream.
                        final int requestCode = IdGenerator.next();
                        final Playlist autoPlayPlaylist = playlist;
                        final String autoPlayTitle = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.bradador.ggeneration.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", item_id);
                        autoPlayIntent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                        if (autoPlayPlaylist != null) {
                            autoPlayIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_MANAGER_PREFIX", Audio477242_PlaylistManager.getActionPrefix());
                        if ((autoPlayTitle != null) && (!autoPlayTitle.isEmpty())) {
                            autoPlayIntent.putExtra("com.bradador.ggeneration.extra.TITLE", autoPlayTitle);
                        }

                        Intent playlistIntent = Audio477242_PlaylistManager.createLoadIntent(Audio477242.this, "Audio477242_playlist.json");
                        // Each PendingIntent gets its own code from IdGenerator.next(). Two
                        // PendingIntents with equal intents and the same code would otherwise be
                        // treated as one.
                        PendingIntent playlistPendingIntent = PendingIntent.getService(Audio477242.this, IdGenerator.next(), playlistIntent, 0);
                        autoPlayIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                        // requestCode is fresh for this download, so its PendingIntent is not
                        // merged with an earlier one.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", true);
                                intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        eventPrefix = getEventPrefix();
                        className = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item_id);
                    // Queues a download without autoplay, through the bound service or a DOWNLOAD
                    // intent with AUTOPLAY false.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The track can be downloaded, and it's not a stream.
                        if (audioCacheService != null) {
                            // The service is already started
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the case breaks.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(item_id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            // Both groups play the selected track.
            case 15: {
                playTrack(item_id);

                eventPrefix = getEventPrefix();
                className = getActivityTitleForAnalytics();

                return true;
            }

            case 16: {
                // Pause and stop apply only when the service is on this playlist and the item is
                // its current track.
                if ((audioService != null) && (playlist != null)) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean ok = playingThisPlaylist && playlist.isCurrentIndex(item_id);
                    if (ok) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean ok = playingThisPlaylist && playlist.isCurrentIndex(item_id);
                    if (ok) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 18: {
                // Restart: the current track of this playlist seeks to 0 and its stored cache
                // progress is reset; for other tracks only the stored progress is reset, which
                // needs the cache service. The list is redrawn when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean ok = playingThisPlaylist && playlist.isCurrentIndex(item_id);
                    if (ok) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(item_id), 0);
                        }

                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(item_id), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item_id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // The service is already started
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached after any break above, so those cases also report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477242_activity_title);

        // The music controls are inflated from a stub; with NO_ID the inflated view keeps the id
        // from its own layout.
        final ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every control routes its clicks to onClick.
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.resolveId(this);
        }

        // Restores the dialog 2 contents, the title text and the refresh flags saved by
        // onSaveInstanceState. A restored gettingTrackInfoItem marks a lookup that was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested and arrives through
        // PlaylistManagerReceiver, registered in onStart; a fixed playlist is built here from the
        // resource arrays and shown at once. When the manager is busy, the flags are recomputed on
        // a fresh start and the spinner runs while it expands.
        if (Audio477242_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477242_track_types, R.array.Audio477242_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age is 0 ms while track info is involved, otherwise one day.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio477242/playlist_907239_798737_477242";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio477242_track_files, R.array.Audio477242_track_titles, R.array.Audio477242_track_descriptions, R.array.Audio477242_track_types);
                loaded.origin = PlaylistOrigin.AUTOMATIC;
                // Modes come from the preferences, so the fixed list opens with the last shuffle
                // and repeat choice.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio477242_track_types, R.array.Audio477242_track_files);
            }

            if (Audio477242_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState read views of
                // this layout.
                trackInfoView = LayoutInflater.from(Audio477242.this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                final ProgressDialog dlg = new ProgressDialog(Audio477242.this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the lookup task and removes the dialog, so the next
                // showDialog(3) creates a new one. Without a task nothing is done.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when enabled, and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set; a spin requested before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Lookup state and the service reference are dropped here; the services were unbound in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int resID = item.getItemId();

        // Handle item selection
        switch (resID) {
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt from resources.
                saveListState();
                expandPlaylist();

                final String eventPrefix = getEventPrefix();
                final String className = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // Shuffle items leave handled false, so the superclass also sees them and its
                // answer is returned.
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items are handled only when a playlist exists.
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // User selected the "Share" option in the menu
                String listeningTo = "";

                // With a loaded track the service's title is used, skipping the no_track text,
                // plus the uri of a remote item; otherwise the playlist's current item goes
                // through buildListeningText. Empty text falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    // Use metadata from currently playing stream
                    String songTitle = audioService.getTrackTitle();
                    if ((songTitle != null) && (songTitle.length() > 0) && !songTitle.equals(getString(R.string.no_track))) {
                        listeningTo += getString(R.string.listening_to, songTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += playingItem.uri;
                    }
                } else {
                    // Use metadata from the current playlist item
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = buildListeningText(currentItem);
                    }
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved each time the activity leaves the foreground.
        saveListState();

        // Closes the configuration-change window opened in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog shows without showingTrackInfo or before its view
            // exists.
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }

            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text.
                textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? (trackInfoTitle) : (getString(R.string.track_has_no_title)));
            }

            View sectionView = trackInfoView.findViewById(R.id.artist_heading);
            final View sectionLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView sectionText = trackInfoView.findViewById(R.id.artist_text);
            // Each section (heading, line, text) shows only when its field is non-empty and is
            // GONE otherwise; album, year, stream and description follow the same pattern.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (sectionView != null) {
                    sectionView.setVisibility(View.VISIBLE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(trackInfoArtist);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionView != null) {
                    sectionView.setVisibility(View.GONE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.GONE);
                }
                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }

            sectionView = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (sectionView != null) {
                    sectionView.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionView != null) {
                    sectionView.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            sectionView = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (sectionView != null) {
                    sectionView.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionView != null) {
                    sectionView.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (sectionView != null) {
                    sectionView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionView != null) {
                    sectionView.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            sectionView = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (sectionView != null) {
                    sectionView.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll position is applied after layout, once the content height is
                        // known; trackInfoScrollY comes from saved state or 0.
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            } else {
                if (sectionView != null) {
                    sectionView.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams look up stream metadata unless their uri is lastBadStreamUri. Local assets
            // read tags through a file descriptor. Other files load by uri.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewStreamUri(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        // Stream lookups report to ShowTrackInfoAudioCallback; the task is stored
                        // so the dialog's cancel can stop it.
                        ShowTrackInfoAudioCallback listener = new ShowTrackInfoAudioCallback(this, audioItem);
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        // A stream whose uri equals lastBadStreamUri skips the network and goes to
                        // dialog 2 with the empty marker, which adds no stream lines.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    // File and asset lookups report to TrackInfoLoadedCallback.
                    TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask fileTask = new AssetMetadataTask(listener);
                        trackInfoTask = fileTask;

                        try {
                            String fileName = audioItem.uri;
                            // Asset paths are relative to playlist.folder when that is set. A
                            // restored lookup can come before the playlist has loaded.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset cannot be opened, handled
                            // below.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            fileTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            // On failure the dialog is removed through the handler and the info
                            // dialog shows the title and description, so dialog 3 does not stay up.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other tracks are read by uri in FileMetadataTask.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // No item to look up, so the progress dialog is removed right away with a toast.
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; any
        // shuffle mode but SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu modeMenu = shuffleMenu.getSubMenu();
            if (modeMenu != null) {
                ShuffleMode mode = getPlaylistMode();
                int id = R.id.shuffle_mode_off;
                if (mode != ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = modeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu modeMenu = repeatMenu.getSubMenu();
            if (modeMenu != null) {

                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        // OFF is the default value.
                        break;
                    }
                }

                MenuItem item = modeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same as in
        // requestStoragePermissionAndSet.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The track comes from pendingTrackIndex, since the result carries only the
                    // request code.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleanup
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager playlists a return to the activity refreshes ads and acts on the manager
        // status: EXPANDED rebuilds from resources, SAVED reloads with a one-day maximum age,
        // other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio477242_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     *
     * @return The superclass's retained object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saving state in case we need to restart
     *
     * @param savedInstanceState bundle to hold state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the user's current state
        if (gettingTrackInfoItem != null) {
            // Stored only while a lookup runs; onCreate treats its presence as a lookup to
            // restore.
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise no
        // value is stored and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh flags are saved so the menu and spinner match after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connect to the audio service and register the receivers
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; the connection callback does the first playlist
        // reconciliation.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                final Intent intent = new Intent("com.bradador.ggeneration.audio.action.START", null, this, AudioService.class);
                // PLAYER_TYPE 0 is also the value sent with play intents from onClick and the
                // download autoplay.
                intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            // The cache service is bound without a start intent; its connection starts
            // CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop; the null checks keep each from being
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.broadcast.STATE_CHANGED");
            filter.addAction("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradador.ggeneration.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradador.ggeneration.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradador.ggeneration.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradador.ggeneration.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Controls are drawn from the current state at once; onServiceConnected redraws them when
        // the binding completes.
        updateControls();
    }

    /**
     * Release the audio service
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio477242_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled between items.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbindService also runs for a bind that has not connected yet, which ends that pending
        // binding.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Cached views are dropped so updateControls and setTitleText look them up again.
        titleView = null;
        seekBar = null;

        // progressWhenReady is cleared as well, so the spinner does not restart by itself after
        // the stop.
        stopRefreshAnimation();
    }

    /**
     * Colors the music controls once the toolbar colors are known.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int widgetColor) {
        // -1 means no toolbar color, and the background is left alone. The widget color is
        // passed to applyThemeColors, where -1 again means the toolbar theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(widgetColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results; both actions are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.bradador.ggeneration.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles playlist manager results. Load and expand install the received playlist with the
     * stored modes and sync it to the service; a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded.

                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                // The playlist travels through the manager's static slot, not in the broadcast.
                Playlist receivedPlaylist = Audio477242_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    // Stored modes override whatever the saved playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Written back through savePlaylist once the modes have been applied.
                    savePlaylist();

                    // Hands the new object to the service when it was on this playlist, after
                    // syncServicePlaylist may already have done so.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it from the resources.
                expandPlaylist();
            } else if ("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded.

                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist receivedPlaylist = Audio477242_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bradador.ggeneration.Audio477242.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only expansion errors stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_SAVING: {
                            // Do nothing.
                            break;
                        }

                        case ERROR_LOADING: {
                            // Do nothing.
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts; every action, ERROR included, is ignored while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If we get here but aren't playing this playlist, quit
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.bradador.ggeneration.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState; valueOf throws for a null or unknown
                // value.
                final String state = intent.getStringExtra("com.bradador.ggeneration.extra.STATE");
                final int playerType = intent.getIntExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    // Playing redraws all controls and stops the blink; Preparing shows the new
                    // title and resets the time; Paused starts the blink; Stopped resets bar and
                    // time and blanks the title.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // The title is blanked unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradador.ggeneration.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates land only while the seek bar view is cached.
                    int position = intent.getIntExtra("com.bradador.ggeneration.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bradador.ggeneration.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track; text arriving while the service is stopped
                // becomes empty, unless the title already reads no_track, in which case the text
                // itself is shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        // The player is stopped, so don't show the text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTitleText(text);
            } else if ("com.bradador.ggeneration.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bradador.ggeneration.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Error messages replace the title, and updateControls keeps them later
                    // because they differ from no_track.
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a worker thread. activity must be set before
     * execute. The result is a Boolean that tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio477242 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Returns Boolean false when there is nothing to reconcile.
            if ((this.activity.playlist == null) || (this.activity.audioCacheService == null)) {
                // Nothing to synchronize
                return false;
            }

            // Both network checks are read once per run.
            final boolean cacheAllowed = NetworkUtils.isCacheAllowed();
            final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            if (this.activity.audioService != null) {
                final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // For another playlist the current item is AudioItem.empty(), and the playback
                // checks below also require playingThisPlaylist.
                AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int count = activity.playlist.size();
                changed = false;

                for (int index = 0; index < count; ++index) {
                    // Cancellation is checked between items, so onStop ends the loop after the
                    // current item.
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String fileName = item.uri;
                    boolean currentTrack = item.isSameTrack(currentItem);

                    if (this.activity.audioCacheService.hasEntry(fileName)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);
                        // Kept records stay kept only while caching is allowed and the cached
                        // file exists on disk. Downloaded records become kept under the same
                        // condition, and are otherwise reset to NONE.
                        if (cacheItem.keep) {
                            if (!(cacheAllowed && activity.cacheFileExists(fileName))) {
                                activity.audioCacheService.setKeep(fileName, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                            if (cacheAllowed && activity.cacheFileExists(fileName)) {
                                activity.audioCacheService.setKeep(fileName, true);
                            } else {
                                activity.audioCacheService.updateStatus(fileName, CacheStatus.NONE);
                            }
                            changed = true;
                        }

                        CacheStatus state = cacheItem.status;
                        // While downloads are allowed, queued items that can be downloaded and are not
                        // live streams are pushed to the downloader.
                        if (downloadAllowed && (state == CacheStatus.QUEUED)) {
                            // Queued - not yet downloading
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if ((state == CacheStatus.PLAYING) || (state == CacheStatus.STREAMING)) {
                            if (!playingThisPlaylist || !currentTrack) {
                                // Since we aren't playing the playlist or this track, it cannot possibly be "playing".
                                activity.audioCacheService.updateStatus(fileName, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Example: the current track of this playlist becomes STREAMING while the
                    // service streams, PLAYING while it plays otherwise, and PAUSED when paused;
                    // in any other state continue skips setting changed.
                    if (playingThisPlaylist && currentTrack) {
                        // Make this the current track
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.updateStatus(fileName, CacheStatus.STREAMING);
                            } else {
                                activity.audioCacheService.updateStatus(fileName, CacheStatus.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.updateStatus(fileName, CacheStatus.PAUSED);
                        } else {
                            continue;
                        }

                        changed = true;
                    }
                }
            } else {
                // Without the audio service only the keep and download state is reconciled.
                // Playback states are left as they are.
                final int count = activity.playlist.size();
                changed = false;

                for (int index = 0; index < count; ++index) {
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String fileName = item.uri;

                    if (activity.audioCacheService.hasEntry(fileName)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                        // Same keep and download rules as the loop above, written with continue
                        // for records that need no change.
                        if (cacheItem.keep) {
                            if (cacheAllowed && activity.cacheFileExists(fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setKeep(fileName, false);
                        } else {
                            if (cacheItem.status != CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (cacheAllowed && activity.cacheFileExists(fileName)) {
                                activity.audioCacheService.setKeep(fileName, true);
                            } else {
                                activity.audioCacheService.updateStatus(fileName, CacheStatus.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled run or an unchanged cache skips the redraw.
            if (!this.isCancelled() && changed && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
