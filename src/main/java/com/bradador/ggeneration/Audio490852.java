/*
 * Runs an audio playlist screen: a track list with play, pause, previous, next, shuffle, repeat
 * and seek controls, backed by a bound AudioService that plays and a bound AudioCacheService that
 * tracks downloaded copies. The playlist is built from resource arrays, or, when
 * Playlist.isExpandable says so, loaded, expanded and saved as JSON by
 * Audio490852_PlaylistManager, which answers through local broadcasts. onStart binds both services
 * and registers the receivers; onStop saves, unbinds and unregisters. The playlist field is
 * reconciled with the service's playlist whenever either changes. Long-pressing a track offers
 * track info, sharing, and setting it as ringtone, notification or alarm sound after a permission
 * chain.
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
 * Registers itself as the click listener of the play, pause, previous, next, shuffle and repeat
 * buttons and as the item-click and context-menu listener of the PlaylistAdapter, so onClick,
 * onItemClick and onCreateContextMenu all route back here and share the same playlist and service
 * fields.
 */
public class Audio490852 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable returns its answer for this
     * activity and the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Resource id of the app name, found by AppNameResolver in onCreate while it is still -1; the
     * share actions use it for the fallback sentence when no track text can be built.
     */
    int appNameResId;
    /**
     * Chooses where the playlist comes from: true routes it through Audio490852_PlaylistManager
     * (load, expand, save), false builds it directly from the resource arrays in onCreate. It also
     * gates saving in onStop and reloading in onRestart, and is kept across recreation in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service exist;
     * onServiceConnected and bindPlaylistToList clear it after use. onCreate sets it to false on
     * every creation.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    /**
     * Context-menu action waiting for permissions: 1 ringtone, 2 notification sound, 3 alarm
     * sound. It doubles as the runtime-permission request code, and startSetRingtone receives it
     * mapped to sound types 1, 2 and 4.
     */
    private int pendingRequestType;
    /**
     * Playlist position of the track that action applies to. Both pending fields go back to -1
     * once the action runs, is refused or is cancelled, and onActivityResult only resumes the
     * chain when neither is -1.
     */
    private int pendingTrackIndex;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept so its action view can be expanded as a progress indicator; null
     * before the menu is built and whenever needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was asked for while refreshItem was still null;
     * onCreateOptionsMenu starts it once the item exists. Saved with the instance state so a
     * running spinner comes back after rotation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog (id 2) is meant to be shown; onPrepareDialog only fills
     * that dialog when it is set, and the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver, so code should
     * read the field each time rather than keep an older reference.
     */
    private Playlist playlist;
    private CacheEventSink trackListState;
    private PlayerType playerType;
    /**
     * Bound cache service, or null before cacheConnection connects; the download, queue and delete
     * context-menu groups fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Sync task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Bound playback service, or null until playerConnection connects; onDestroy drops it. Actions
     * that need it check it first and skip their work while it is null.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * True from a bindService call until onStop; together with serviceBound it stops onStart from
     * binding twice and tells onStop that an unbind is due even if the connection never arrived.
     */
    private boolean serviceBinding;
    /**
     * The labels, buttons and seek bar are looked up lazily and cached; onStop and playTrack null
     * some of them so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the broadcast receiver compare it with the no_track string to decide
     * whether to overwrite it, and onCreate shows it again after recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the showing one instead
     * of queueing another.
     */
    private Toast toast;
    /**
     * Toolbar background colour from onToolbarSwatchReady, applied to the music-controls
     * container.
     */
    private int toolbarColor;
    /**
     * Full tint for the main controls, the time labels and the active shuffle or repeat indicator.
     */
    private int tintColor;
    /**
     * Secondary tint for the inactive shuffle and repeat indicators.
     */
    private int dimTintColor;
    /**
     * Track index from the AutoPlayTrack intent extra; played once the playlist and service are
     * both ready, then reset to -1 so it plays a single time.
     */
    private int autoPlayIndex;
    private int displayRotation;
    /**
     * Context-menu feature switches, all true from the constructor; each gates both adding its
     * menu entry and acting on the chosen entry.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Whether the share item stays in the options menu; when true it is forced into the action
     * bar.
     */
    private boolean shareMenuVisible;
    /**
     * Phase of the blink: each blinkTimer tick applies it and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Receivers are non-null exactly while registered: onStart registers only the null ones and
     * onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager delivers in-process broadcasts only; all three receivers are
     * registered on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; used to run
     * dialog changes after the current callback has returned.
     */
    final Handler handler;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Vertical scroll of the track-info description, saved in onSaveInstanceState and reapplied by
     * a posted scrollTo in onPrepareDialog; new content resets it to 0.
     */
    int infoScrollY;
    /**
     * The info fields are what dialog 2 shows; a null or empty value hides that section's heading,
     * divider and text. All of them are saved and restored with the instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info lookup is in flight. It is set before showDialog(3) and cleared when the
     * result or a failure arrives; while non-null it is saved as GettingTrackInfo, and onCreate
     * then loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup task; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A uri compared in isNewStreamUri. It is saved and restored with the instance state.
     */
    volatile String lastBadStreamUri;

    /**
     * Connection to AudioService: on connect it adopts the service, reconciles the two playlists,
     * starts any pending auto play and refreshes the UI; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries the service in serviceRef; every later use below checks
            // audioService for null first.
            Audio490852.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio490852.this.serviceBound = true;
            // Refreshed before the playlists are reconciled, so the seek bar, time labels and
            // buttons already match what the service is doing.
            Audio490852.this.refreshPlaybackUi();
            // A service paused on this playlist restarts the elapsed-time blink, as the Paused
            // broadcast does.
            if (Audio490852.this.audioService != null && Audio490852.this.isPlayingCurrentPlaylist()
                    && Audio490852.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio490852.this.blinkTimer != null) {
                    Audio490852.this.blinkTimer.start();
                }
            }
            // A non-empty service playlist that isSamePlaylist ours replaces our instance, so the
            // activity and the service share one cursor and one state. A different non-empty
            // playlist in the service is left alone and keeps playing. Only a null or empty one is
            // replaced by ours.
            if (Audio490852.this.playlist != null && Audio490852.this.audioService != null) {
                // Read once; the branches below decide whether the service keeps its playlist,
                // gives its instance to this activity, or takes this activity's playlist.
                final Playlist servicePlaylist = Audio490852.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio490852.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio490852.this.playlist = servicePlaylist;
                        // Every hand-over to the service here resets startIndex to 0 and turns
                        // auto play off, as playTrack does.
                        Audio490852.this.audioService.startIndex = 0;
                        Audio490852.this.audioService.setPlayWhenReady(false);
                        // The list is pointed at the adopted instance, otherwise its rows would
                        // keep reading the replaced one.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio490852.this.trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio490852.this.audioService.setPlaylist(Audio490852.this.playlist);
                    Audio490852.this.audioService.startIndex = 0;
                    Audio490852.this.audioService.setPlayWhenReady(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayFirst, and both are cleared
                // after one play. Example: AutoPlayTrack 3 calls playTrack(3) and leaves
                // autoPlayIndex -1 and autoPlayFirst false.
                if (Audio490852.this.autoPlayIndex >= 0) {
                    Audio490852.this.playTrack(Audio490852.this.autoPlayIndex);
                    Audio490852.this.autoPlayIndex = -1;
                    Audio490852.this.autoPlayFirst = false;
                }
                else if (Audio490852.this.autoPlayFirst) {
                    Audio490852.this.playTrack(0);
                    Audio490852.this.autoPlayFirst = false;
                }
            }
            // Icons follow the stored preferences via getShuffleMode and getRepeatMode, even when
            // the service kept its own playlist.
            Audio490852.this.updateShuffleIcon(Audio490852.this.getShuffleMode());
            Audio490852.this.updateRepeatIcon(Audio490852.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // audioService is left as it was; only onDestroy clears it.
            Audio490852.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected it starts a CacheSyncTask that reconciles
     * cache entries with the files on disk and with playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio490852.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio490852.this.cacheBound = true;
            // The service is given audio_cache.dat and asked about Audio490852_cache.dat before
            // the sync task is created, so the task reads entries only after both calls.
            Audio490852.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio490852.this.cacheService.ensureLoaded("Audio490852_cache.dat");
            // A new task per connection, since an AsyncTask instance executes only once; it holds
            // this activity and is cancelled in onStop.
            Audio490852.this.cacheTask = new CacheSyncTask();
            Audio490852.this.cacheTask.activity = Audio490852.this;
            Audio490852.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio490852.this.cacheBound = false;
            Audio490852.this.trackListState = null;
        }
    };

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is null until setCurrentTimeText first looks it up; ticks before that do
            // nothing and do not flip the phase.
            if (Audio490852.this.currentTimeView != null) {
                if (Audio490852.this.blinkVisible) {
                    // INVISIBLE, not GONE, keeps the label's
                    // space, so the controls around it do not shift while it blinks.
                    Audio490852.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio490852.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so consecutive ticks alternate visible and invisible.
                Audio490852.this.blinkVisible = !Audio490852.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: it writes the position to the seek bar and the elapsed
     * label, then reposts itself only while the service is playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio490852.this.audioService != null) {
                if (Audio490852.this.seekBar != null) {
                    final int position = Audio490852.this.audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known; the label then shows
                    // 0:00.
                    if (position != -1) {
                        Audio490852.this.seekBar.setProgress(position);
                        Audio490852.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio490852.this.seekBar.setProgress(position);
                        Audio490852.this.setCurrentTimeText("0:00");
                    }
                    // Posting on the seek bar puts the next tick on that view's message queue, one
                    // second later.
                    if (Audio490852.this.audioService.isPlaying()) {
                        Audio490852.this.seekBar.postDelayed(Audio490852.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets the sentinels and defaults; everything derived from resources, preferences or the theme
     * waits for onCreate and onStart.
     */
    public Audio490852() {
        // -1 marks "unset" in appNameResId, pendingRequestType, pendingTrackIndex, displayRotation
        // and autoPlayIndex.
        this.appNameResId = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        // Default only; onStart replaces it with the value from PodcastPreferences.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // tintColor and dimTintColor start equal; applyThemeColors, called at the end of onCreate
        // and from onToolbarSwatchReady, replaces both.
        this.tintColor = -536870913;
        this.dimTintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
    }

    /**
     * Builds the share text for one item. A title plus optional parts gives, e.g., title "Song",
     * artist "Band", album "Live" -> "Song (Band, Live)", and title "Song" with only album "Live"
     * -> "Song (Live)". Link items get their uri appended after a space. Without a title the uri
     * alone is used, or "" when it is null or empty. Other text is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        // Starts empty; only a non-null item with a title or a non-empty uri produces text.
        String nowPlaying = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            // Year is the last optional part: title Song, album Live and year Y give Song (Live,
            // Y), and title Song with only year Y gives Song (Y).
            if (title != null && title.length() > 0) {
                String text = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String prefix = text + " (";
                    if (hasArtist) {
                        text = prefix + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = prefix + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = prefix + year;
                    }
                    else {
                        text = prefix;
                    }
                    nowPlaying = text + ")";
                }
                else {
                    nowPlaying = text;
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                // No title: the uri stands in, but only a non-empty one; a null uri leaves the
                // text empty.
                nowPlaying = "";
                if (audioItem.uri != null) {
                    nowPlaying = "";
                    if (audioItem.uri.length() > 0) {
                        nowPlaying = audioItem.uri;
                    }
                }
            }
        }
        // Empty text returns "" rather than an empty listening_to sentence, which lets the share
        // actions substitute the app-name sentence.
        return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Storage step of the sound actions: stores the pending pair, then runs the action at once
     * when permission is already granted, requests it directly, or first shows a rationale dialog
     * when the platform says one is due. Answers to a request come back through
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        // Anything other than PERMISSION_GRANTED takes one of the request paths.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only wraps the same request: OK requests with the stored type
            // as request code, anything else drops the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any other button drops the
                            // pending request, and so does cancelling.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio490852.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio490852.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audio490852.this.pendingRequestType = -1;
                                Audio490852.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio490852.this.pendingRequestType = -1;
                        Audio490852.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending type is the request code, so onRequestPermissionsResult can tell the
            // three actions apart.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
        }
        else {
            // Permission already granted: the action runs now. Type 3 maps to sound type 4,
            // matching the mapping in onRequestPermissionsResult; any other type does nothing.
            switch (pendingRequestType) {
                case 1: {
                    this.startSetRingtone(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtone(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtone(pendingTrackIndex, 4);
                    break;
                }
            }
            // Cleared only on this path; the request paths keep the pair until the result or a
            // dialog clears it.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the manager. Callers pass 86400000 (24 * 60 *
     * 60 * 1000, one day) or 0. The result arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The action string selects the manager's load operation; the file name is the JSON file
        // that expandPlaylist and savePlaylist also use.
        final Intent intent = new Intent("com.bradador.ggeneration.Audio490852.PlaylistManager.action.LOAD", null, this, Audio490852_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio490852_playlist.json");
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Returns at once; the manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // the latter leads to expandPlaylist.
        this.startService(intent);
    }

    /**
     * Final step of a stream lookup: clears the in-flight markers at once, then on the handler's
     * thread closes the progress dialog, fills the info fields from the item and any stream data,
     * and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than dismiss, discards the managed progress dialog, so
                    // the next showDialog(3) builds a new one.
                    Audio490852.this.removeDialog(3);
                    String infoTitle;
                    String infoShoutcast;
                    // Compared by identity with ShoutcastInfo.empty(), the value passed when no
                    // stream data was fetched; that case and null both leave infoShoutcast empty.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // A known song title is appended after a blank line. Example: item
                            // title Station and song title Artist - Song give Station, an empty
                            // line, then Artist - Song.
                            infoTitle = audioItem.title + property + property + shoutcastInfo.getSongTitle();
                        }
                        else {
                            infoTitle = audioItem.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        infoShoutcast = Audio490852.this.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio490852.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + property + Audio490852.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + property + Audio490852.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + property + Audio490852.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        infoTitle = audioItem.title;
                        infoShoutcast = "";
                    }
                    Audio490852.this.infoTitle = infoTitle;
                    Audio490852.this.infoShoutcast = infoShoutcast;
                    // Stream lookups carry no artist, album or year, so those fields are emptied
                    // and onPrepareDialog hides their sections.
                    Audio490852.this.infoArtist = "";
                    Audio490852.this.infoAlbum = "";
                    Audio490852.this.infoYear = "";
                    Audio490852.this.infoDescription = audioItem.description;
                    Audio490852.this.infoScrollY = 0;
                    Audio490852.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set just above,
                    // so they must be written before this call.
                    Audio490852.this.showDialog(2);
                    Audio490852.this.isNewStreamUri(audioItem.uri);
                }
            });
        }
    }

    // The track-info helpers Audio490852_MetadataListener and Audio490852_TrackInfoFallback call these three while they fill dialog 2.
    void resetTrackInfo() {
        // Cleared first, as in showTrackInfo, so onSaveInstanceState stops storing the item as in
        // flight.
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * Puts the description back at the top for newly loaded content; onPrepareDialog scrolls to
     * this value.
     */
    void bindTrackInfo() {
        this.infoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Nothing to get ready: onPrepareDialog fills dialog 2 from the info fields.
    }

    /**
     * Sets the shuffle indicator: SHUFFLE tints it with the full colour, the other modes restore
     * the shuffle drawable in the dim colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    // Only the tint changes; the drawable set earlier stays.
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Changes shuffle for the local playlist and, if present, the service's playlist, then
     * persists it. A null or empty message shows no toast; the options menu passes null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Local playlist first: it stores the mode and, for SHUFFLE, reorders itself.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        // The service's playlist is handled separately because it may be a different instance from
        // the local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Reshuffled only when hasSameOrder says it does not already match the local order, so
            // an instance shared with this activity is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Icon updated from the argument, not from preferences, so it shows the new mode before
        // the write below.
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                // Stored as the enum name; getShuffleMode turns it back with valueOf.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk when this method returns.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat indicator: OFF is the repeat icon in the dim colour, ALL_TRACKS the repeat
     * icon in the full tint, ONE_TRACK the repeat-one icon in the full tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode is applied to both the service and the local playlist, then persisted. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The service takes the mode through its setter; the local playlist's field is set
        // directly because the service may hold another instance.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                // Stored as the enum name under REPEAT_MODE, read back by getRepeatMode.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so it must branch on the button index; the
     * cancel listener covers back presses and outside taps, which press no button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service plays this activity's playlist; play shows
     * otherwise. The hidden one is GONE, so only one of the two buttons takes space.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a bound cache service or for a null or empty uri, so callers treat
     * those as missing.
     */
    private boolean cachedFileExists(final String uri) {
        // Looks for the file at the path the cache service gives for the uri.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getCachePath(uri)).exists();
    }

    /**
     * Returns false for null. Any other uri gives true unless it equals lastBadStreamUri.
     */
    private boolean isNewStreamUri(final String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUri);
    }

    /**
     * Stores the pending pair and, through a dialog, offers to open the system screen for this
     * app's settings-write permission; the outcome arrives in onActivityResult with request code
     * 50.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri targets the settings screen of this app's own package.
                        intent.setData(Uri.parse("package:com.bradador.ggeneration"));
                        // 50 is the request code onActivityResult checks to resume the chain.
                        Audio490852.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio490852.this.pendingRequestType = -1;
                        Audio490852.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio490852.this.pendingRequestType = -1;
                Audio490852.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens while the service is unbound or there is no new playlist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service playlist does not match ours, it is replaced by newPlaylist only
                // when it isSamePlaylist newPlaylist. Otherwise this returns, and the service keeps its
                // own playlist without the startIndex reset.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's list differs from ours but is the same playlist, so find where
                    // the service really is; its own current index is kept only if it points at
                    // the item the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            // Otherwise the playing item is looked up in the new list, first as an
                            // item, then by uri. Example: the service plays an item that was at
                            // index 2 and now sits at 5; indexOf returns 5 and the new list's
                            // cursor moves there.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so both sides report the same
                // state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, its playlist isEqualTo ours, or after the
            // index recovery above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the full tint and a dimmed tint, then paints the control icons and time labels. -1
     * asks for theme colours: the primary text colour of the toolbar theme if that attribute
     * resolves, otherwise tintColor keeps its previous value.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }
        // The dim colour falls back to the full tint when the toolbar theme cannot be resolved.
        this.dimTintColor = this.tintColor;
        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.dimTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.tintColor);
        }
        // Main controls and labels get the full tint; shuffle and repeat start dim, and
        // updateShuffleIcon and updateRepeatIcon raise them to full tint when active.
        final ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.tintColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }
        final ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.tintColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream and, for ringtones, telephony; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(final int trackIndex, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.bradador.ggeneration.SetRingtoneService.RINGTONE_TYPE", soundType);
                        // The service replies with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver is registered for.
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; without it the text is dropped.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index in the local playlist through the service.
     */
    private void playTrack(final int index) {
        AudioItem item = null;
        if (this.playlist != null) {
            // The index is set before the playlist goes to the service, so the service receives it
            // already pointing at that track.
            this.playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, which shows the same playlist; trackList is set in
        // onCreate before any click can arrive.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        // With no bound service nothing is played; onServiceConnected handles a pending auto play
        // once it connects.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayWhenReady(false);
            // The play action comes from the service instance, and TRACK_INDEX carries the index
            // that was also set on the playlist above.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
            // Started before binding, so the service keeps running after this activity unbinds in
            // onStop.
            this.startService(intent);
            // Forgetting the title view makes refreshPlaybackUi replace the title, since it
            // overwrites whenever titleView is null.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binding with the play intent lets onServiceConnected refresh the UI once the
                // service answers.
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Yields audio_event: the lowercased Audio followed by _event.
     */
    private static String getEventName() {
        final String lowerCase = "Audio".toLowerCase();
        return lowerCase + "_event";
    }

    /**
     * Maps sound types to the label used in toasts: 1 ringtone, 2 notification sound, 4 alarm
     * sound; any other value throws IllegalArgumentException.
     */
    private String getSoundLabel(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    private void setTrackTitle(final String statusText) {
        // Stored before the view lookup, so instance state and later comparisons see the text even
        // when the view is missing.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it as JSON. A
     * playlist built from the path, the current modes and this class name is handed over first
     * through the manager's static setter, then the service is started with the array resource
     * ids.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.bradador.ggeneration.Audio490852.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio490852_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio490852/playlist_907239_798737_490852";
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        // Set before startService, so the playlist is already in the manager's static slot when
        // the intent is sent.
        Audio490852_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490852_track_files);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490852_track_titles);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490852_track_descriptions);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490852_track_types);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio490852_playlist.json");
        // SAVE_AFTER_EXPANDING true asks the manager to save the expanded result as well.
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the scroll position and handles a pending
     * auto play.
     */
    private void bindPlaylistToList() {
        if (this.trackList != null) {
            // The adapter is created once with this activity as its three listeners; later calls
            // only swap the playlist.
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio490852));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Scroll position comes from listIndex, which savePlaybackState writes on pause; 0
            // when never saved.
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto play needs both playlist and service; if either is missing the request stays
            // for onServiceConnected.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayIndex >= 0) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Plays only when the service is stopped, or paused on a different playlist.
                    // Example: paused on this same playlist, AutoPlayTrack 2 is dropped instead of
                    // restarting, so the paused track stays as it was.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(this.autoPlayIndex);
                    }
                    // Cleared whether or not it played, so a later bind does not replay it.
                    this.autoPlayIndex = -1;
                }
                else {
                    if (!this.autoPlayFirst) {
                        return;
                    }
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(0);
                    }
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * A preferences file named after AudioActivity, separate from this activity's getPreferences
     * file, which holds list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.bradador.ggeneration.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (audioPreferences != null) {
            // The stored enum name goes through valueOf with OFF as default; the playlist and
            // service fallbacks below apply only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (audioPreferences != null) {
            // Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the list position and, when there is a playlist, its playback state name and current
     * index to this activity's private preferences; runs on every pause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex;
            // -1 means no row is completely visible, for instance an empty list; 0 is stored
            // instead.
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns false when either side is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API level M writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress indicator; when the menu does not exist
     * yet it sets progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            waitForMenu = false;
        }
        this.progressWhenReady = waitForMenu;
    }

    /**
     * Collapses the indicator if shown and cancels any start still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service is missing or plays another playlist, everything resets to zero and no_track and the
     * list is redrawn; otherwise the bar is enabled, sized to the duration, positioned and, while
     * playing, progressUpdater is started.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh on each call because onStop nulls the field.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || (!this.isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                // startBlink stops the blinking and leaves the elapsed label visible.
                this.startBlink();
                final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Without a loaded track the bar is enabled but left at 0.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when nothing useful is shown yet, so a newer
                // now-playing text from a broadcast is not overwritten.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                final int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTimeText(currentTime);
                final int duration = this.audioService.getDuration();
                String totalTime;
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                else {
                    totalTime = "0:00";
                }
                this.setTotalTimeText(totalTime);
                if (this.audioService.isPlaying()) {
                    // Starts the progressUpdater loop, which reposts itself while playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // fromUser filters out progress set by code, so only drags seek. The seek is
                    // sent only when the service plays this playlist; the label follows the drag
                    // either way.
                    if (fromUser && Audio490852.this.audioService != null) {
                        if (Audio490852.this.isPlayingCurrentPlaylist()) {
                            Audio490852.this.audioService.seekTo(progress);
                        }
                        Audio490852.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write
     * Audio490852_playlist.json; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.bradador.ggeneration.Audio490852.PlaylistManager.action.SAVE", null, this, Audio490852_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio490852_playlist.json");
        Audio490852_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops blinkTimer and forces the elapsed label visible, so a label left INVISIBLE mid-blink
     * comes back.
     */
    private void startBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // RecyclerView reports NO_POSITION (-1) for rows that are no longer bound; such clicks are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the sound and share entries are
                // added either way, subject to their switches.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in startSetRingtone.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio490852_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Return from the write-settings screen (code 50). The result code is not consulted;
     * canWriteSettings is asked again, and if it now passes the stored action moves on to the
     * storage step, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // -1 in either field means a dialog or an earlier step already ended the request.
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop send intents to the bound service and do
     * nothing without it; previous and next go through the service only when it plays this
     * playlist, and otherwise only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service first, so pressing play while
                    // another playlist was loaded switches to this one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    // The current track of this playlist, or 0 when there is no playlist.
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
                    intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Not playing this playlist: the cursor moves in the list only and nothing
                    // starts playing.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, with a
                // toast for each.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Acts on a long-press choice. The item id is the track position and the group id the action;
     * each listed group returns true even when its switch is off or its item is missing, while
     * other groups and an item id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // Sound actions check the settings-write permission first and storage
                        // second; after the settings screen, onActivityResult resumes with
                        // ensureStoragePermission.
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        // Share: the item's now-playing text, or the app-name sentence when that
                        // is empty, goes out as plain text through ACTION_SEND.
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlayingText = this.buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Info: the item is stored first, then showDialog(3) opens the
                            // progress dialog whose onPrepareDialog starts the lookup for it.
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item8 = this.playlist.getItem(itemId);
                        // Download-and-play accepts only downloadable items that are not live
                        // streams.
                        if (item8 != null && item8.isDownloadable() && !item8.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code, so a new request does
                            // not reuse an earlier PendingIntent whose intent compares equal.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = item8.title;
                            // The play intent targets AudioService directly and carries the track
                            // index, the playlist id, the manager's action prefix, the title and a
                            // PendingIntent that reloads this playlist's JSON.
                            final Intent intent4 = new Intent("com.bradador.ggeneration.audio.action.PLAY", null, this, AudioService.class);
                            intent4.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", itemId);
                            intent4.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent4.putExtra("com.bradador.ggeneration.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent4.putExtra("com.bradador.ggeneration.extra.PLAYLIST_MANAGER_PREFIX", Audio490852_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent4.putExtra("com.bradador.ggeneration.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio490852_PlaylistManager.createLoadIntent(this, "Audio490852_playlist.json");
                            intent4.putExtra("com.bradador.ggeneration.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, intent4, 0);
                            if (service != null) {
                                // A bound cache service takes the PendingIntent directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries it to
                                // AudioCacheService.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item8.uri, false, true, service);
                                }
                                else {
                                    Intent intent5 = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent5.putExtra("com.bradador.ggeneration.extra.FROM_URI", item8.uri);
                                    intent5.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", true);
                                    intent5.putExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT", service);
                                    this.startService(intent5);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Download only: the same filter, with AUTOPLAY false when AudioCacheService has
                // to be started by intent.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(item.uri);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    // Both groups simply play the chosen track.
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause and stop act only on the current track of the playlist the service is
                    // playing; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        // Restart from the beginning: the current track of the playing playlist is
                        // sought to 0; for any other row only its saved cache progress is reset,
                        // which needs the cache service. The list is redrawn when either happened.
                        final boolean b3 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        boolean b4 = false;
                        if (b3) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                            }
                            b4 = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                            b4 = true;
                        }
                        if (b4) {
                            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                // Delete the cached copy, through the bound service or a DELETE
                                // intent.
                                this.cacheService.deleteCached(item.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
            }
            return super.onContextItemSelected(menuItem);
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen in order: toolbar title, music-controls stub, button listeners, the list,
     * restored state, the auto-play extra, the playlist source, volume keys, ads, display rotation
     * and theme colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio490852_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is inflated into the stub; if inflation yields nothing the stub
            // is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.trackList = this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameResolver.resolveId(this);
        }
        boolean b;
        // Recreation: dialog flags, the info fields, the shown title and the refresh state come
        // back from the bundle.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUri = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // b records that an info lookup was in flight when the state was saved.
            b = (this.pendingItem != null);
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again before any service connects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            b = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent; read on every creation, including recreation with the
            // same intent.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is not already loading, the source is decided here; otherwise its
        // pending result arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio490852_PlaylistManager.isLoading(this)) {
            // Whether the playlist needs the manager is derived from the track type and file
            // arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio490852_track_types, R.array.Audio490852_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis;
                // With the info dialog open or a lookup pending, the playlist is reloaded with max
                // age 0; otherwise with one day.
                if (this.showingTrackInfo || b) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays with the stored modes and bound to the list at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio490852/playlist_907239_798737_490852";
                final Playlist.PlaylistExpander playlistExpander2 = playlistExpander.fromResources(this, R.array.Audio490852_track_files, R.array.Audio490852_track_titles, R.array.Audio490852_track_descriptions, R.array.Audio490852_track_types);
                playlistExpander2.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistExpander2.shuffleMode = this.getShuffleMode();
                playlistExpander2.repeatMode = this.getRepeatMode();
                playlistExpander2.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander2.build();
                this.bindPlaylistToList();
            }
        }
        else {
            // Only a first creation recomputes these; a recreation keeps the restored values.
            if (bundle == null) {
                final boolean a = Playlist.isExpandable(this, R.array.Audio490852_track_types, R.array.Audio490852_track_files);
                this.playlistExpandable = a;
                this.needRefresh = a;
            }
            // A running expansion gets its spinner back.
            if (Audio490852_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info in infoView, 3 is the indeterminate progress
     * shown during a lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Either way of closing clears showingTrackInfo, which onPrepareDialog and
                        // onSaveInstanceState check.
                        Audio490852.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio490852.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling interrupts the lookup and removes the dialog so the next
                        // lookup gets a new one; with no task running the cancel only closes it.
                        if (Audio490852.this.infoTask != null) {
                            Audio490852.this.infoTask.cancel(true);
                            Audio490852.this.infoTask = null;
                            Audio490852.this.pendingItem = null;
                            Audio490852.this.removeDialog(3);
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

    /**
     * The share action always shows in the bar. The refresh item
     * exists only for expandable playlists, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // needRefresh keeps the refresh item; otherwise it is removed and refreshItem set to null.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads that load late are attached to the same container as in onCreate.
        AdManager.attach(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled with interruption, and pendingItem and audioService are dropped
        // before super runs.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled = true ends it here; false passes the item on to super. The shuffle items set false
     * after acting, so super sees them too. Repeat items pass to super when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // List position and playback state are saved before the playlist is rebuilt.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share prefers the service's current track whenever the service has one, even if it
            // plays another playlist, then this playlist's current item, then the app-name
            // sentence.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    // A title equal to the no_track string counts as missing. Example: title Song
                    // on a remote item gives listening_to(Song), a space, then the item uri.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String nowPlayingText = text;
                if (text.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop goes to the service; it is reported handled even when unbound.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position survives leaving the screen.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Refreshes a managed dialog each time it is shown. For 2, each section's heading, divider and
     * text are shown only when its field is non-empty; for 3, the lookup that fits the pending
     * item is started.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                final TextView titleText = this.infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty title falls back to the track_has_no_title string.
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        text = this.infoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View viewById = this.infoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.infoView.findViewById(R.id.artist_line);
                final TextView artistText = this.infoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.infoView.findViewById(R.id.album_heading);
                final View viewById4 = this.infoView.findViewById(R.id.album_line);
                final TextView albumText = this.infoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.infoView.findViewById(R.id.year_heading);
                final View viewById6 = this.infoView.findViewById(R.id.year_line);
                final TextView yearText = this.infoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.infoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.infoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.infoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.infoView.findViewById(R.id.description_heading);
                final View viewById10 = this.infoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.infoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio490852.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams query stream info, unless this uri equals lastBadStreamUri. In that case
                // the dialog opens with no stream data.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewStreamUri(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        // The listener receives this activity and the item, so its result can be
                        // tied back to both.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio490852_StreamInfoListener(this, pendingItem));
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final MetadataListener metadataListener = new Audio490852_MetadataListener(this, pendingItem);
                // Items packaged as assets are read through an AssetFileDescriptor; the rest are
                // read by uri with FileMetadataTask.
                if (pendingItem.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                    this.infoTask = assetMetadataTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder prefixes the asset path. Example: folder tracks and
                        // uri a.mp3 give tracks/a.mp3; a null or empty folder gives a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; the catch below then clears the markers and posts the
                        // fallback.
                        assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        // The fallback is posted rather than run, so it runs after
                        // onPrepareDialog has returned.
                        if (this.handler != null) {
                            this.handler.post(new Audio490852_TrackInfoFallback(this, pendingItem));
                        }
                        return;
                    }
                }
                final FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataListener);
                this.infoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // There is no item to look up, for example after recreation once the lookup had
            // already ended, so the progress dialog is dismissed with a toast.
            if (this.handler != null) {
                this.handler.post(new Audio490852_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The radio item matching the stored shuffle mode is checked.
                final MenuItem item2 = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat defaults to the off item; ONE_TRACK and ALL_TRACKS select their own.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(itemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1-3 are the pending types from ensureStoragePermission. A grant means a
     * non-empty result whose first entry is PERMISSION_GRANTED. An empty array, as after an
     * interrupted request, counts as refusal. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            // Request codes other than 1-3 belong to super.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return to the screen.
        if (this.playlistExpandable) {
            AdManager.refresh();
            // The manager's last status decides: EXPANDED expands again, SAVED reloads with a
            // one-day max age, any other status does nothing.
            final PlaylistStatus status = Audio490852_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only while a lookup is in flight, so onCreate can tell from its presence whether
        // to reload with max age 0.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the key is absent and onCreate restores 0.
        if (this.showingTrackInfo && this.infoView != null) {
            final View viewById = this.infoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.infoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Connects for the visible period: binds AudioService with its START action and
     * AudioCacheService, registers the three local receivers and refreshes the controls. onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // A bind already made or in progress is not repeated.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.bradador.ggeneration.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // Guarded by cacheBound alone, which cacheConnection sets on connect.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.bradador.ggeneration.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradador.ggeneration.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradador.ggeneration.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradador.ggeneration.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.bradador.ggeneration.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // This refresh uses whatever service is already bound; onServiceConnected refreshes again
        // when the connection arrives.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving.
        if (this.playlistExpandable && !Audio490852_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Cancelling lets the task's loop stop at its next isCancelled check.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbound whenever bound or binding, so a bind that never connected is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping cached views makes the next use look them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 keeps the controls' background. widgetColor goes to applyThemeColors, where -1
     * means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int widgetColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The controls container takes the toolbar colour.
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(widgetColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        this.setContentView(R.layout.audio_main);
    }

    // Reconciles the cache state of every playlist item with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; doInBackground reads this activity's playlist and
         * services directly from the worker thread.
         */
        Audio490852 activity;

        /**
         * Reconciles each cache entry of the playlist. With a service it also marks the playing
         * item; without one only keep flags and downloaded states are checked. Returns true when
         * any entry changed, so onPostExecute redraws the list.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Whether cached files count and whether queued downloads may resume are each read
                // once for the whole pass.
                final boolean storageReady = NetworkUtils.isCacheAllowed();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // current is true when the service plays this playlist; only then can an item
                    // be the playing one.
                    final boolean current = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Another playlist playing gives an empty item, which matches no track.
                    final AudioItem playingItem = current ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked per item, so onStop ends the pass early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (this.activity.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    // A kept entry whose file is gone, or whose storage is not
                                    // allowed, loses its keep flag. Example: keep true and file
                                    // deleted, so setKeep false and changed becomes true.
                                    if (!(storageReady && this.activity.cachedFileExists(uri))) {
                                        this.activity.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes kept when its file exists,
                                    // otherwise it drops back to NONE.
                                    if (storageReady && this.activity.cachedFileExists(uri)) {
                                        this.activity.cacheService.setKeep(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the entry fetched earlier, before the
                                // updates above.
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED entries are queued again when downloads are allowed,
                                // provided the item is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!current || !isPlayingItem)) {
                                    // A PLAYING or STREAMING mark on anything but the current item
                                    // is stale and becomes STOPPED.
                                    this.activity.cacheService.updateStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item then gets STREAMING, PLAYING or PAUSED from the
                            // service; a service that is neither playing nor paused leaves it
                            // untouched.
                            if (current && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.updateStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.updateStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.updateStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service no item can be playing, so only keep flags and downloaded
                    // states are checked.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (storageReady && this.activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setKeep(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cachedFileExists(uri)) {
                                        this.activity.cacheService.setKeep(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean b) {
            // Runs on the UI thread; a cancelled task or no change skips the redraw.
            if (!this.isCancelled() && b && this.activity.trackList != null) {
                final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Follows AudioService broadcasts, but only while the service plays this activity's playlist;
     * for another playlist every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio490852.this.isPlayingCurrentPlaylist()) {
                if ("com.bradador.ggeneration.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.bradador.ggeneration.extra.STATE");
                    intent.getIntExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                    // The STATE extra is a PlaybackState name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringExtra);
                    switch (state) {
                        case Playing: {
                            Audio490852.this.refreshPlaybackUi();
                            Audio490852.this.updatePlayPauseButtons(true);
                            Audio490852.this.startBlink();
                            break;
                        }
                        // Paused starts the blink of the elapsed label.
                        case Paused: {
                            Audio490852.this.updatePlayPauseButtons(false);
                            if (Audio490852.this.blinkTimer != null) {
                                Audio490852.this.blinkTimer.start();
                            }
                            break;
                        }
                        // Stopped resets position and time; the title is cleared unless it already
                        // shows no_track.
                        case Stopped: {
                            if (Audio490852.this.seekBar == null) {
                                Audio490852.this.seekBar = Audio490852.this.findViewById(R.id.seekbar);
                            }
                            if (Audio490852.this.seekBar != null) {
                                Audio490852.this.seekBar.setProgress(0);
                            }
                            Audio490852.this.setCurrentTimeText("0:00");
                            Audio490852.this.updatePlayPauseButtons(false);
                            Audio490852.this.startBlink();
                            if (Audio490852.this.statusText != null && !Audio490852.this.statusText.equals(Audio490852.this.getString(R.string.no_track))) {
                                Audio490852.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing shows the pause button and the service's title before audio
                        // starts.
                        case Preparing: {
                            if (Audio490852.this.audioService != null) {
                                Audio490852.this.setTrackTitle(Audio490852.this.audioService.getTrackTitle());
                            }
                            Audio490852.this.updatePlayPauseButtons(true);
                            Audio490852.this.startBlink();
                            if (Audio490852.this.seekBar != null) {
                                Audio490852.this.seekBar.setProgress(0);
                            }
                            Audio490852.this.setCurrentTimeText("0:00");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Each state change redraws the list, so the rows show the new state.
                    final RecyclerView.Adapter adapter = Audio490852.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.bradador.ggeneration.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar moves only if it has already been looked up.
                    if (Audio490852.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("com.bradador.ggeneration.extra.SEEK_POSITION", 0);
                        Audio490852.this.seekBar.setProgress(intExtra);
                        Audio490852.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                }
                else if ("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text arriving while the service is
                    // stopped becomes an empty title unless no_track is already showing.
                    String string = intent.getStringExtra("com.bradador.ggeneration.extra.NOW_PLAYING_TEXT");
                    if (string != null && string.length() != 0) {
                        if (Audio490852.this.audioService != null && Audio490852.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio490852.this.statusText != null && !Audio490852.this.statusText.equals(Audio490852.this.getString(R.string.no_track))) {
                            string = "";
                        }
                    }
                    else {
                        string = Audio490852.this.getString(R.string.no_track);
                    }
                    Audio490852.this.setTrackTitle(string);
                }
                else if ("com.bradador.ggeneration.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.bradador.ggeneration.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title.
                    final String message = intent.getStringExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio490852.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the local
     * one, takes the stored modes, is synced to the service and bound to the list; a missing saved
     * playlist starts an expansion; among error statuses only ERROR_EXPANDING has an effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list if it
                // has none or holds the same list as the old local one.
                final boolean activateNow = Audio490852.this.audioService != null && (Audio490852.this.audioService.getPlaylist() == null || Audio490852.this.audioService.getPlaylist().isSamePlaylist(Audio490852.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio490852.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio490852.this.getShuffleMode();
                final Playlist playlist = Audio490852_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio490852.this.playlist = playlist;
                    Audio490852.this.playlist.repeatMode = repeatMode;
                    Audio490852.this.playlist.shuffleMode = shuffleMode;
                    Audio490852.this.syncServicePlaylist(Audio490852.this.playlist);
                    Audio490852.this.bindPlaylistToList();
                    Audio490852.this.updateShuffleIcon(Audio490852.this.getShuffleMode());
                    Audio490852.this.updateRepeatIcon(Audio490852.this.getRepeatMode());
                    // Written back so the file carries the modes applied above.
                    Audio490852.this.savePlaylist();
                    if (activateNow) {
                        Audio490852.this.audioService.setPlaylist(Audio490852.this.playlist);
                        Audio490852.this.audioService.startIndex = 0;
                    }
                    // Controls refreshed, and the blink restarted if the service is paused on this
                    // playlist.
                    Audio490852.this.refreshPlaybackUi();
                    if (Audio490852.this.audioService != null && Audio490852.this.isPlayingCurrentPlaylist() && Audio490852.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio490852.this.blinkTimer != null) {
                        Audio490852.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: build it from the resources.
                Audio490852.this.expandPlaylist();
            }
            else if ("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean activateNow = Audio490852.this.audioService != null && (Audio490852.this.audioService.getPlaylist() == null || Audio490852.this.audioService.getPlaylist().isSamePlaylist(Audio490852.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio490852.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio490852.this.getShuffleMode();
                final Playlist playlist2 = Audio490852_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    Audio490852.this.playlist = playlist2;
                    Audio490852.this.playlist.repeatMode = repeatMode2;
                    Audio490852.this.playlist.shuffleMode = shuffleMode2;
                    Audio490852.this.syncServicePlaylist(Audio490852.this.playlist);
                    Audio490852.this.bindPlaylistToList();
                    Audio490852.this.updateShuffleIcon(Audio490852.this.getShuffleMode());
                    Audio490852.this.updateRepeatIcon(Audio490852.this.getRepeatMode());
                    if (activateNow) {
                        Audio490852.this.audioService.setPlaylist(Audio490852.this.playlist);
                        Audio490852.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                Audio490852.this.stopRefreshAnimation();
            }
            else if ("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.bradador.ggeneration.Audio490852.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status extra is a PlaylistStatus name; load and save errors are ignored,
                    // and an expansion error stops the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        default: {
                            return;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio490852.this.stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradador.ggeneration.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
