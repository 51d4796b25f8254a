/*
 * Runs a music-player screen for one built-in playlist. It binds AudioService for playback and
 * AudioCacheService for downloads, and asks Audio477263_PlaylistManager to load, expand or save
 * the playlist, learning the outcome through local broadcasts. onCreate builds the views and
 * either builds the playlist from resource arrays or sends a load request. onStart binds both
 * services and registers three receivers, and onStop undoes all of that and saves an expandable
 * playlist. The playlist field is shared state that the receivers, the service connection and
 * refreshAdapter can each replace, and auto-play waits until both the playlist and the service are
 * present.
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

import java.io.File;
import java.io.IOException;

/**
 * Screen for one fixed playlist. Playback goes through a bound AudioService and downloads through
 * AudioCacheService. The playlist is loaded, expanded and saved by Audio477263_PlaylistManager,
 * which answers with local broadcasts. The screen also shows track-info dialogs and sets tracks as
 * ringtone, notification or alarm sounds.
 */
public class Audio477263 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver only while it is still -1, so a
     * value set earlier is kept.
     */
    int appNameResId = -1;
    /**
     * Refreshed in onStart from PodcastPreferences each time the screen becomes visible. Intents
     * built in this class send a literal PLAYER_TYPE extra rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This is the list the adapter shows. The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers
     * replace it wholesale, and so does onServiceConnected when the service already holds the same
     * playlist. Code that keeps a reference across those callbacks can therefore end up holding an
     * instance that is no longer shown.
     */
    private Playlist playlist;
    /**
     * Found lazily with findViewById. updatePlaybackState and the Stopped branch look it up again,
     * and progressUpdater returns early while it is null, so the onStop reset is harmless until
     * the next lookup.
     */
    private SeekBar seekBar;
    /**
     * Filled by setCurrentTime on first use. Until that lookup has happened, the blinker tick and
     * stopBlink both return without doing anything.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up in onCreate and, if still null, again in updatePlayButtons. A layout without the
     * play or pause view just skips the visibility toggling for that view.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached lookup of the title label. playTrack and onStop set it to null so that the next
     * setTrackTitle finds the view again.
     */
    private TextView trackTitleView;
    private boolean retainingInstance;
    /**
     * Runnables posted here run later, after the current message has finished. showTrackInfo, the
     * asset fallback and the error toast rely on this to act after the showDialog call that posted
     * them has returned.
     */
    private final Handler handler = new Handler();
    /**
     * These trackInfo fields back the track-info dialog and go through onSaveInstanceState, so the
     * dialog comes back with the same text after recreation. A null or empty field hides that
     * section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * showTrackInfo builds this text from the stream's online status, listener counts and bitrate,
     * one line each. It is set to an empty string when no stream info came back, which hides the
     * section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is saved in the bundle, and a restored non-null
     * value makes onCreate treat the track-info dialog as still active.
     */
    AudioItem gettingTrackInfo;
    /**
     * The background fetch that will fill the info dialog. onDestroy and a cancel of the progress
     * dialog stop it. showTrackInfo and resetTrackInfo clear the reference once an answer has
     * arrived.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by showTrackInfo and cleared by the info dialog's OK button or a cancel. onPrepareDialog
     * fills the dialog only while it is true. Because it is saved, a recreation with the dialog
     * open loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between the
     * manager round trip and the local build in onCreate, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    /**
     * Its adapter stays null until refreshAdapter first runs. Every caller that reads getAdapter
     * checks for null before notifying or casting it.
     */
    protected RecyclerView recyclerView;
    /**
     * Stays null until onCreateOptionsMenu finds the item, and becomes null again when needRefresh
     * is false. The two progress helpers check it before expanding or collapsing it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is asked for before the refresh menu item exists;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean needRefresh;

    /**
     * Holds the text last given to setTrackTitle. The Stopped branch, the now-playing handler and
     * updatePlaybackState compare it with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    private AudioCacheService audioCacheService;
    /**
     * Guards the cache bind in onStart and the unbind in onStop, so unbindService is called only
     * for a connection that actually arrived.
     */
    private boolean cacheBound;
    private CacheEventSink cacheTask;
    /**
     * One reconcile pass, started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Auto-play requests are consumed only when both the playlist and the service are present,
     * either in onServiceConnected or in refreshAdapter. Whichever runs second acts on them.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is reset to -1 after
     * one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Root of the inflated info layout, set in onCreateDialog. onPrepareDialog fills its children,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Uri of the last live stream whose info request returned content that did not parse. It is
     * declared volatile, so a write made on any thread is seen by the next read.
     */
    volatile String lastBadStreamUri;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These bundle keys must stay unchanged between saving and restoring. A renamed key reads back
     * as null, false or 0 on restore.
     */
    private static final String STATE_RETAIN_GETTING_TRACK_INFO_FRAGMENT = "GettingTrackInfo";

    /**
     * Stores lastBadStreamUri, so a stream whose info did not parse is still skipped after
     * recreation instead of being queried again.
     */
    private static final String STATE_RETAIN_LAST_BAD_HTML = "LastBad7Html";

    private static final String STATE_RETAIN_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String STATE_RETAIN_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_RETAIN_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_RETAIN_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_RETAIN_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_RETAIN_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_RETAIN_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Holds statusText. onCreate passes the restored value back to setTrackTitle, so an error or
     * status message survives rotation.
     */
    private static final String STATE_TITLE_TEXT = "StatusText";

    private static boolean defaultFlag = true;

    /**
     * Shared by every instance. isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Receives local broadcasts from the audio service. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Everything is ignored unless the bound service holds this playlist, so broadcasts
            // that arrive before binding are dropped. onServiceConnected calls updatePlaybackState
            // to catch up.
            if (!isPlayingThisPlaylist()) return;

            // A state change sets the buttons, seek bar, blinker and title, then redraws the list
            // so that each row's playing mark follows the service.
            if ("com.bradador.ggeneration.broadcast.STATE_CHANGED".equals(action))
            {
                String extraState = intent.getStringExtra("com.bradador.ggeneration.extra.STATE");
                intent.getIntExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must be a PlaybackState constant name.
                // Enum.valueOf throws NullPointerException on null and IllegalArgumentException on
                // any other name.
                switch (AudioService.PlaybackState.valueOf(extraState))
                {
                    case Preparing:
                        // Preparing shows the pause button and zeroes the position before any
                        // sound starts. The title is taken from the service at once, so the row
                        // being loaded is named in the controls.
                        if (audioService != null){ setTrackTitle(audioService.getTrackTitle()); }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here.
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // On stop the "no track" text is kept, but any other title, such as a
                        // track name, is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        { setTrackTitle(""); }
                        break;
                    case Playing:
                        // Playing re-syncs everything from the service: the seek bar max, the
                        // total time, the title and the once-a-second progress updater that
                        // updatePlaybackState posts.
                        updatePlaybackState();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Only Paused starts the blinker. The other states call stopBlink,
                        // which resets it and leaves the time label visible.
                        if (blinkTimer != null){ blinkTimer.start(); }
                        break;
                    default:
                        break;
                }

                // recyclerView is assigned in onCreate before any receiver is registered in
                // onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.bradador.ggeneration.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                // setProgress called from code reaches the seek listener with fromUser false. The
                // listener ignores such calls, so position broadcasts are not sent back to the
                // service as seeks.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.bradador.ggeneration.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.bradador.ggeneration.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows "no track". Non-empty text is blanked while the
                // service is stopped and the title shows something other than "no track", so a
                // stopped player does not show a stale track name.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    { nowPlaying = ""; }
                } else
                { nowPlaying = getString(R.string.no_track); }

                setTrackTitle(nowPlaying);
            }
            else if ("com.bradador.ggeneration.broadcast.TRACK_CHANGED"
                    .equals(action))
            {

            }
            else if ("com.bradador.ggeneration.broadcast.ERROR"
                    .equals(action))
            {
                // updatePlaybackState overwrites only a missing or no_track title, so this message
                // stays visible while the service keeps holding this playlist.
                String message = intent.getStringExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Receives results from SetRingtoneService for the two actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.bradador.ggeneration.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Background pass that reconciles cache entries for this playlist with file presence, cache and network
     * state and current playback. It returns a Boolean telling whether any entry changed, so the
     * list is refreshed only when needed. The activity field must be assigned before execute,
     * because doInBackground uses it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio477263 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Network state is read once per pass, so every item in the pass sees the same
                // values.
                final boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service holds another list, playingItem is AudioItem.empty().
                    // itemIsPlayingItem is used only together with playingThisPlaylist in
                    // short-circuit tests, so its value does not matter in that case.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // onStop cancels the task, and the check here runs once per item. A pass
                        // therefore stops between items, never halfway through the updates for one
                        // entry.
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(i);
                        // Null items are skipped and leave changed as it is.
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean itemIsPlayingItem = item.isSameTrack(playingItem);
                        // Pinned entries stay pinned only while the cache may be used and the cached
                        // file exists; otherwise they are unpinned. Without a usable cache, every pinned
                        // entry is unpinned.
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Example: a pinned entry whose file was deleted makes isCachedFile
                            // return false, so the entry is unpinned and changed becomes true. On
                            // the next pass it is no longer pinned and, unless its status is
                            // DOWNLOADED, nothing more happens to it.
                            if (cacheItem.keep)
                            {
                                boolean pinnedFileAvailable = (cacheAllowed
                                        && activity.isCachedFile(uri));
                                if (!pinnedFileAvailable)
                                {
                                    activity.audioCacheService.setKeep(uri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // An unpinned DOWNLOADED entry becomes pinned when the cache may be used and
                                // the file exists. Otherwise it is reset to NONE.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean pinnedFileAvailable = (cacheAllowed
                                            && activity.isCachedFile(uri));
                                    if (pinnedFileAvailable)
                                    { activity.audioCacheService.setKeep(uri, true); }
                                    else
                                    { activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE); }
                                    changed = true;
                                }
                            }

                            // status comes from the cacheItem fetched before the updates above.
                            CacheItem.CacheStatus status = cacheItem.status;
                            // A queued download starts only when NetworkUtils.isDownloadAllowed allows
                            // it and the item is downloadable and not a live stream.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
                            {
                                // Live streams and items that cannot be downloaded stay QUEUED.
                                // This pass does not change their status.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on anything other than the item the
                                // service plays from this playlist is stale and becomes STOPPED.
                                if (!playingThisPlaylist || !itemIsPlayingItem)
                                { activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STOPPED); changed = true; }
                            }
                        }
                        // The playback marks below apply only to the item the service is playing
                        // from this playlist.
                        if (!playingThisPlaylist || !itemIsPlayingItem) continue;

                        // This runs whether or not the item has a cache entry. A stopped service
                        // writes no mark.
                        if (activity.audioService.isPlaying())
                        {
                            // For the current item of this playlist, one of these marks is written
                            // on every pass while the service plays. So changed is true, and the
                            // list redraws after every pass in that state.
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STREAMING);
                            else
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.PLAYING);
                            changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        { activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.PAUSED); changed = true; }
                    }
                }
                else
                {
                    // Without the audio service only the pin reconciliation runs. Playback marks
                    // are neither set nor cleared.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        // Without the audio service only pins are reconciled, so an item without a
                        // cache entry needs no work.
                        if (!activity.audioCacheService.hasEntry(uri)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.keep)
                        {
                            boolean pinnedFileAvailable = (cacheAllowed
                                    && activity.isCachedFile(uri));
                            // A pin whose file is still present is left alone and does not count
                            // as a change.
                            if (pinnedFileAvailable) continue;
                            activity.audioCacheService.setKeep(uri, false);
                        }
                        else
                        {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                            { continue; }

                            boolean pinnedFileAvailable = (cacheAllowed
                                    && activity.isCachedFile(uri));
                            if (pinnedFileAvailable)
                                activity.audioCacheService.setKeep(uri, true);
                            else
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                        }
                        // Reached only after a setKeep or updateStatus call, because every case
                        // that does nothing continues before this line.
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService acs = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled(){ }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a boxed boolean on every path, so the cast holds.
            Boolean b = (Boolean) result;
            // A cancelled task, or a pass with no changes, leaves the list untouched.
            if (isCancelled() || !b) return;
            // onPostExecute runs on the main thread, which is why the adapter may be notified here
            // directly.
            if (activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives load, expand, save and error broadcasts from Audio477263_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced, so it compares the
                // service with the old playlist. A service with no playlist counts as playing from
                // this one.
                boolean playingFromThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's current shuffle and repeat modes rather than the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // If the manager holds no playlist, the result is null and the screen stays as it
                // was, with no refresh or save.
                Playlist loadedPlaylist = Audio477263_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist before the adapter shows it, so the
                    // highlighted row matches the track being played.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A playlist that was just loaded is saved back here. After an expand, the
                    // save comes from the SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                    savePlaylist();

                    // When the service had no playlist or held the old one, it is handed the
                    // loaded instance here, whatever syncPlaylistWithService decided above.
                    if (playingFromThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls against the new list. A paused service then restarts
                    // the blinker, the same way onServiceConnected does.
                    updatePlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null){ blinkTimer.start(); }
                    }
                }
            }
            else if ("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            { expandPlaylist(); }
            else if ("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Reached after expandPlaylist, which runs when a load failed, from the refresh
                // menu item and from onRestart. The handling follows the loaded case, without the
                // save or the playback refresh.
                boolean playingFromThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio477263_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingFromThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not the manager returned a playlist.
                hideRefreshProgress();
            }
            else if ("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            { }
            else if ("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String extraStatus = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS");
                if (extraStatus != null)
                {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    // ERROR_EXPANDING ends the spinner that expandPlaylist started. Load and save
                    // errors leave the screen unchanged.
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the currently playing track selected.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Without a bound service or a playlist there is nothing to hand over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist trackPlaylist = audioService.getPlaylist();
            // A service that holds no playlist takes the new one as it is, without copying an
            // index or a player state.
            if (trackPlaylist != null)
            {
                Playlist.checkState();
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's list with the new one.
                if (!trackPlaylist.isEqualTo(playlist))
                {
                    // The service is playing some other list. That list is left in place and the
                    // new one is not handed over.
                    if (!trackPlaylist.isSamePlaylist(newPlaylist)) return;
                    // The service playlist's index is trusted only if it still points at the
                    // service's current item. Otherwise the item is searched in the new playlist,
                    // first as an item and then by uri; -1 when absent or when the service has no
                    // current item.
                    int nowPlayingIndex = trackPlaylist.getCurrentIndex();
                    // Example: the service list's index is -1 and the service's current item sits
                    // at 6 in the new list, so indexOf finds 6 and the new playlist's current
                    // index becomes 6. If the item is not found but an entry with the same uri is
                    // at 2, then 2 is used instead.
                    if ((nowPlayingIndex == -1)
                            || !AudioItem.areSameTrack(trackPlaylist.getItem(nowPlayingIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null)
                        {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1)
                                nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem.uri);
                        }
                        else nowPlayingIndex = -1;
                    }
                    // An index that was not found leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(nowPlayingIndex))
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                }
                // The state is copied so that savePreferences stores what the service is actually
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist to the service in this class also zeroes startIndex.
            audioService.startIndex = 0;
        }
    }

    /**
     * Connection for AudioService. The binder is cast to ServiceBinder, and its serviceRef yields
     * the service object.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The fields below check audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding stays set after the connection arrives and is cleared together with
            // serviceBound in onStop.
            serviceBound = true;
            updatePlaybackState();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState()
                    == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null){ blinkTimer.start(); }
            }

            if (playlist != null && audioService != null)
            {
                Playlist trackPlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist gets ours with auto-play off. A
                // service on the same playlist is adopted instead: its instance replaces ours so
                // index and shuffle order match what is playing. A service on a different playlist
                // is left alone.
                if (trackPlaylist == null || trackPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSamePlaylist(trackPlaylist))
                {
                    playlist = trackPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    // The adapter is null until refreshAdapter has run; in that case
                    // refreshAdapter shows the adopted playlist later.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(trackPlaylist);
                }

                // An explicit track from the intent takes priority over the generic pending flag,
                // which plays track 0. Both are cleared so auto-play happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed here because the mode fallbacks can read from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy drops it.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        { serviceBound = false; }
    };

    /**
     * Connection for AudioCacheService. Each connect loads the cache data and starts a new
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current file is set before ensureLoaded is called.
            audioCacheService.setCurrentFile(CACHE_FILE_NAME);
            audioCacheService.ensureLoaded("Audio477263_cache.dat");
            // A new task is built on every connect because an AsyncTask instance can be executed
            // only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio477263.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Order matters: views and listeners first, then restored state, then the playlist load. The
     * load decision uses the restored track-info state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers with it, and before
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477263_activity_title);

        // The transport controls come from a ViewStub, so the play, pause and seek views can be
        // found only after inflate returns.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View infView = musicControlsStub.inflate();
            if (infView == null) musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat all route to onClick, which switches on the view id.
        ImageButton b = findViewById(R.id.prev);
        if (b != null)
        { b.setOnClickListener(this); }

        b = findViewById(R.id.next);
        if (b != null)
        { b.setOnClickListener(this); }

        b = findViewById(R.id.indicator_shuffle);
        if (b != null)
        { b.setOnClickListener(this); }

        b = findViewById(R.id.indicator_repeat);
        if (b != null)
        { b.setOnClickListener(this); }

        // The layout must contain this view. Several methods use recyclerView without a null
        // check, so a missing id would crash the first of them.
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that content changes do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppNameResolver.resolveId(this);
        }

        // trackInfoRestored affects only the max age passed to loadPlaylist further down.
        boolean trackInfoRestored = false;
        if (savedInstanceState != null)
        {
            trackInfoRestored = savedInstanceState.getBoolean(STATE_RETAIN_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRestored;
            lastBadStreamUri = savedInstanceState.getString(STATE_RETAIN_LAST_BAD_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(STATE_RETAIN_GETTING_TRACK_INFO_FRAGMENT);
            // A fetch still in progress counts as showing track info for the load below.
            if (gettingTrackInfo != null) trackInfoRestored = true;
            trackInfoTitle = savedInstanceState.getString(STATE_RETAIN_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_RETAIN_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_RETAIN_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_RETAIN_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_RETAIN_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_RETAIN_TRACK_INFO_DESCRIPTION);
            // With the key missing the value is 0, which opens the dialog scrolled to the top.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_TITLE_TEXT);
            if (statusText != null) setTrackTitle(statusText);

            // These three flags survive recreation, so the refresh item, the spinner and the
            // onStop save behave as they did before the restart.
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent. It is consumed once both the playlist and the service
            // are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is started. Its
        // broadcast will deliver the playlist.
        if (!Audio477263_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477263_track_types, R.array.Audio477263_track_files);
            // An expandable playlist is requested from the manager. Either answer reaches
            // PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED there leads to expandPlaylist.
            if (playlistExpandable)
            {
                needRefresh = true;
                // The normal max age is one day. It drops to 0 while a track-info dialog is being
                // restored.
                loadPlaylist(showingTrackInfo || trackInfoRestored ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A non-expandable playlist is built right here from the resource arrays, with no
                // round trip through the manager. The path must match the one used in
                // expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio477263/playlist_907239_798737_477263";
                Playlist.PlaylistExpander expander1 = expander.fromResources(this,
                        R.array.Audio477263_track_files, R.array.Audio477263_track_titles,
                        R.array.Audio477263_track_descriptions, R.array.Audio477263_track_types);
                expander1.origin = Playlist.PlaylistOrigin.AUTOMATIC;

                expander1.shuffleMode = getShuffleMode();
                expander1.repeatMode = getRepeatMode();
                // ownerClassName links the playlist to this activity class. expandPlaylist sets
                // the same value, so both build paths produce matching playlists.
                expander1.ownerClassName = getClass().getName();
                // audioService is still null on a new instance in onCreate, because binding starts
                // in onStart. So refreshAdapter only shows the list here, and auto-play waits for
                // onServiceConnected.
                playlist = expander1.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed here. After recreation they come from the
            // bundle read above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio477263_track_types, R.array.Audio477263_track_files);
                needRefresh = playlistExpandable;
            }
            // If the options menu does not exist yet, this only sets progressWhenReady.
            if (Audio477263_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is attached here and again in onDelayedAdLoad.
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Cancels a running track-info task and drops the service reference. Unbinding and receiver
     * removal happen in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        { trackInfoTask.cancel(true); trackInfoTask = null; }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){ super.onBackPressed(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareIconEnabled the share entry stays in the toolbar as an icon. Without it, the
        // entry is removed from the menu entirely.
        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item exists only when needRefresh is set. A progress request made before
        // this point is applied now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null)
            {
                // Example: a stored PLAYLIST_MODE of SHUFFLE checks shuffle_mode_on, and
                // SEQUENTIAL checks shuffle_mode_off.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleModeMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it fills the dialog from the trackInfo
     * fields; an empty field hides that section's heading, line and text. For
     * DIALOG_GETTING_TRACK_INFO it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is assigned in onCreateDialog, which runs before the first
                // prepare.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the placeholder string rather than a blank line.
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                // showTrackInfo sets artist, album and year to empty strings, so after it only the
                // title, the stream text and the description can show.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                // The stream section shows the text built in showTrackInfo: the online or offline
                // status, the listener counts and the bitrate.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posted so the scroll runs after layout. Scroll restoring happens
                            // only when a description is present.
                            scroll.post(new Runnable(){ public void run(){ scroll.scrollTo(0, trackInfoScrollY); } });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
                break;

            // Starting the fetch here means every showDialog, including the dialog restore after
            // recreation, starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO:
                // The item comes from the context menu's info entry, group 6, or from the bundle
                // after recreation.
                final AudioItem item = gettingTrackInfo;
                // There is nothing to fetch. Removal, with a toast, is posted so it happens after the
                // current showDialog finishes.
                if (item == null)
                {
                    handler.post(new Audio477263_TrackInfoErrorToast(this));
                    break;
                }
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadStreamUri skips the network and shows
                    // title-only info. Any other uri is queried.
                    if (isNewStreamUri(item.uri))
                    {
                        // Storing the item again keeps it in the saved state while the query runs,
                        // so a recreation restarts the fetch.
                        gettingTrackInfo = item;
                        // A page that is not a status line records the uri in lastBadStreamUri, so the
                        // next request for it skips the query. Every answer ends in the info
                        // dialog.
                        StreamInfoTask.Listener listener = new Audio477263_StreamInfoListener(this, item);
                        // Keeping the task in trackInfoTask lets onDestroy, or a cancel of the
                        // progress dialog, stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        break;
                    }
                    else showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    gettingTrackInfo = item;
                    MetadataListener listener = new Audio477263_MetadataListener(this, item);

                    // Asset tracks are read through an AssetFileDescriptor, with playlist.folder
                    // as a prefix when it is set. For example, folder "music" and uri "a.mp3" give
                    // "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetMetadataTask fileLoader = new AssetMetadataTask(listener);
                        trackInfoTask = fileLoader;
                        try
                        {
                            String fileName = item.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath))
                            { fileName = assetPath + "/" + fileName; }
                            // openFd throws for assets stored compressed. The catch below then
                            // shows title-only info.
                            fileLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // Both fields are cleared first, so onSaveInstanceState no longer
                            // writes the item and a recreation does not treat the failed read as a
                            // pending fetch.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                               // As with the error toast, the fallback runs on the handler after
                               // this showDialog has returned, and it gets the activity and the
                               // item.
                               handler.post(new Audio477263_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Tracks that are not assets have their metadata read from the uri.
                        FileMetadataTask metadataTask = new FileMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){ return getString(R.string.Audio477263_activity_title); }

    /**
     * Before Android M, writing system settings needs no user grant. From M on, the user grants it
     * on the ACTION_MANAGE_WRITE_SETTINGS screen.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The pending code and index survive the permission round trip. Both are reset to -1 whenever
     * a request ends.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * These request codes also select the sound type: 1 ringtone, 2 notification, 3 alarm. The
     * same mapping appears in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    static final private int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    static final private int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final private int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * An interrupted request delivers an empty grantResults, which is treated as a denial. Pending
     * state is cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
            {
                // pendingItemIndex was stored by setRingtoneWithPermission. Example: a grant for
                // code 2 calls setRingtone with TYPE_NOTIFICATION on that index, and the pair is
                // then reset below.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The grant is checked again with canWriteSettings instead of trusting resultCode. The pending
     * action resumes only when a code and an index are both stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Resuming goes through setRingtoneWithPermission, so the storage permission may
                // still be requested before any sound is set.
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passed to setCurrentFile when the cache service connects.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * serviceBinding is set when bindService is called, so onStart does not bind twice before the
     * connection arrives. onStop clears both flags only when bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onServiceConnected and cleared in onDestroy. The bind completes asynchronously, so
     * nearly every user checks it for null first.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next and the time and title labels, and for shuffle and
     * repeat while they are on. applyThemeColors sets it.
     */
    private int accentColor = DEFAULT_ACCENT_COLOR;
    /**
     * Tint for shuffle and repeat while they are off. applyThemeColors derives it from the toolbar
     * theme when one exists.
     */
    private int secondaryColor = DEFAULT_ACCENT_COLOR;
    /**
     * Set from the swatch title color and used as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Each flag gates both adding its context-menu entry in onCreateContextMenu and acting on it
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Phase of the blinker. It starts false, so the first tick hides the time label and the next
     * one shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick toggles visibility of currentTimeView, the elapsed-time label. The toggle flag
     * flips after being applied.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // If the label has not been looked up yet, the tick returns before the flip, so the
            // phase stays where it was.
            if (currentTimeView == null) return;
            currentTimeView.setVisibility(
                    (blinkVisible ? View.VISIBLE : View.INVISIBLE));
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports playing, and stops once it is
     * not. ProgressBar clamps a position of -1 to 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) return;
            // onStop sets the field to null, so a run still queued after onStop returns here and
            // the repeat chain ends.
            final SeekBar seekBar = Audio477263.this.seekBar;
            if (seekBar == null) return;
            int pos = audioService.getCurrentPosition();
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * The click handler for the transport controls: play, pause, stop, previous, next, shuffle and
     * repeat.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null) return;
        final int id = v.getId();
        Intent i;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service even if the service was on another list.
                // Playback starts at the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The play request goes through startService, which starts the service as well as
                // keeping it bound.
                i = new Intent(audioService.getPlayAction(), null,
                        Audio477263.this, audioService.getClass());
                i.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                i.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                startService(i);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop send the service's own action strings. While the service is
                // unbound the buttons do nothing.
                i = new Intent(audioService.getPauseAction(), null,
                        Audio477263.this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                i = new Intent(audioService.getStopAction(), null,
                        Audio477263.this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // they only move the local selection, and nothing starts playing.
            if (isPlayingThisPlaylist())
            {
                i = new Intent(audioService.getPrevAction(), null,
                        Audio477263.this, audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                i = new Intent(audioService.getNextAction(), null,
                        Audio477263.this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Each tap flips between SEQUENTIAL and SHUFFLE and shows a toast. Any stored mode
            // other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when the bound service holds this playlist, whether or not sound is playing. False when
     * unbound or when there is no playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * each time because onStop sets it to null. Without one in the layout, nothing happens.
     */
    private void updatePlaybackState()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The seek bar max is the duration, so progress and TimeFormatter use the same
                // units as getCurrentPosition.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown or it reads "no track", so an
                // error or status message survives.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());
                // A position of -1 from the service means there is none, and the bar and label are
                // then reset to zero.
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The duration shown as total time follows the same -1 rule.
                int current = audioService.getDuration();
                setTotalTime(current != -1 ? TimeFormatter.format(current) : "0:00");

                // The once-a-second updater is posted only while playing. A paused or preparing
                // track leaves the bar where it is.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // The listener is replaced on each call. Only drags by the user seek, and only while
            // the service holds this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar){ }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar){ }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (!fromUser || audioService == null) return;
                    if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            });

            // The buttons follow isPlaying, so a paused track shows the play button again.
            updatePlayButtons(audioService.isPlaying());
        }
        else
        {
            // Controls are reset and the list is refreshed, so no row still shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the blinker and then makes the time label visible, so a reset never leaves it in the
     * hidden phase.
     */
    private void stopBlink()
    {
        if (blinkTimer == null || currentTimeView == null) return;
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * statusText is stored even when the view is missing. It is saved in the bundle and shown
     * again after recreation.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * OFF uses secondaryColor; ONE_TRACK and ALL_TRACKS use accentColor. The SRC_IN filter at the
     * end is what remains applied for every mode.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView view = findViewById(R.id.indicator_repeat);
        if (view == null) return;
        int color = secondaryColor;
        switch (repeatMode)
        {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SHUFFLE keeps the current drawable and only changes its tint to the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Without the button in the layout, the mode is still stored by the caller, but no icon
        // changes.
        final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        int color = secondaryColor;
        switch (shuffleMode)
        {
            case SHUFFLE:
                color = accentColor;
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. When it is missing, the code and index are stored and a
     * rationale dialog or the system request is shown. The result arrives in
     * onRequestPermissionsResult under the same code. When already granted, the action runs at
     * once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears once the user has denied the request before. Its OK
            // button makes the same request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio477263.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The request goes to the system at once, and the answer arrives later in
                // onRequestPermissionsResult, so the stored pair must stay in place until then.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // A code outside the three known ones does nothing, but still clears the pending pair.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The positive button opens the system write-settings screen for this package. The action
     * resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        // The pair stays stored while the settings screen is open. The negative button, other
        // buttons and a cancel all clear it.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name in this uri must equal the application id, or
                                // the settings screen opens for another app.
                                intent.setData(Uri.parse("package:com.bradador.ggeneration"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, telephony present for the ringtone type. The file work is done by
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An index outside the playlist leaves item null, which shows the
                // could-not-get-item toast rather than throwing.
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type travel as extras. Results come
                    // back as the RINGTONE_SET and ERROR actions that SetRingtoneReceiver listens
                    // for.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.bradador.ggeneration.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager types used here throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * One listener is used for both buttons, and its switch on whichButton tells them apart.
     */
    private void showConfirmDialog(String contentMessage,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Closing by back or by touching outside calls cancelListener, not listener, so callers
        // clear their pending state in both.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(contentMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finds the elapsed-time label on first use. With no such view in the layout, calls do
     * nothing.
     */
    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null) { currentTimeView = findViewById(R.id.time_current); }

        if (currentTimeView != null){ currentTimeView.setText(time); }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(final String time)
    {
        if (totalTimeView == null) { totalTimeView = findViewById(R.id.time_total); }

        if (totalTimeView != null){ totalTimeView.setText(time); }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when playing and the service holds
     * this playlist.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
            if (playingThisPlaylist) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            if (playingThisPlaylist) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
    }

    /**
     * The index is applied even when no item or service is available. The item comes from the
     * adapter, so an index outside it returns without playing.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Example: with three rows, index 3 sets the playlist's index to 3 but the adapter has no
        // item there, so nothing is sent to the service.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item == null || audioService == null) return;

        // The service is handed this playlist before the play intent, so tapping a row switches
        // the service away from any other list it held.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setPlayWhenReady(false);
        Intent i = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        i.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
        startService(i);
        // Set to null so the next setTrackTitle looks the view up again.
        trackTitleView = null;

        // Binding with the play intent leads to onServiceConnected, which runs
        // updatePlaybackState. When already bound, it is called directly.
        if (!serviceBound)
        {
            serviceBinding = true;
            // The play intent doubles as the bind intent here.
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackState();
        }
    }

    /**
     * The pending fields are cleared at once. The dialog work is posted to handler, which was
     * created on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        gettingTrackInfo = null;
        trackInfoTask = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog rather than just hiding it, so the
                    // next request builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String ln = System.getProperty("line.separator");
                    StringBuilder sb = new StringBuilder();

                    // Without stream info, only the item title is shown and the stream section
                    // stays empty, which hides it.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        // The song title goes after two line separators. For example, "Radio X"
                        // with song "Song" gives "Radio X", a blank line, then "Song".
                        if (info.getSongTitle().length() > 0)
                            sb.append(ln).append(ln).append(info.getSongTitle());
                        trackInfoTitle = item.title +  sb.toString();
                        sb.setLength(0);
                        // Any non-zero status shows as online.
                        if (info.online != 0)
                            sb.append(getString(R.string.metadata_status_online)).append(ln);
                        else
                            sb.append(getString(R.string.metadata_status_offline)).append(ln);
                        // The listener lines are formatted string resources that take the counts
                        // as arguments. The bitrate line ends the block without a trailing
                        // separator.
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(ln);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(ln);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(ln);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description may be null, and onPrepareDialog then hides that section.
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog the first time, then
                    // onPrepareDialog fills it from the fields set just above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    // The track-info helpers Audio477263_MetadataListener and Audio477263_TrackInfoFallback call these three while they fill dialog 2.
    void resetTrackInfo()
    {
        // Cleared first, as in showTrackInfo, so onSaveInstanceState no longer stores the item.
        gettingTrackInfo = null;
        trackInfoTask = null;
    }

    void bindTrackInfo()
    {
        // A new dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        // Nothing to get ready: onPrepareDialog fills dialog 2 from the fields.
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores it under
     * REPEAT_MODE. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The order is service, local playlist, icon and stored preference. getRepeatMode reads
        // the preference back, so the menu checks and the icon agree with the service after this
        // call.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * This named file is separate from getPreferences, which savePreferences and refreshAdapter
     * use for list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bradador.ggeneration.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored preference wins. valueOf returns a constant or throws on an unknown stored name, so
     * the fallback chain runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            // Example: with nothing stored, the default name OFF is read and valueOf returns OFF.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, under the key PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Choosing SHUFFLE always reshuffles the local playlist. The service playlist is reshuffled
     * only when its order differs from the local one, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            // Choosing SEQUENTIAL only sets the mode. Nothing here changes the current order for
            // that choice.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // After onServiceConnected has adopted the service's playlist, this can be the same
        // instance as the local one.
        Playlist trackPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (trackPlaylist != null)
        {
            trackPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !trackPlaylist.hasSameOrder(playlist)))
            {
                trackPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing toasts.
     */
    private void showToast(String toastMessage)
    {
        // Blank messages return before the shared Toast is created or shown.
        if (toastMessage == null || toastMessage.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null){ toast.setText(toastMessage); toast.show(); }
    }

    /**
     * Callers pass the item uri. Returns false when the cache service is not bound, or for a
     * null or empty uri.
     */
    private boolean isCachedFile(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the last one whose info did not parse. Null gives
     * false.
     */
    private boolean isNewStreamUri(String uri)
    {
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    /**
     * Each id is created once until removeDialog. For DIALOG_TRACK_INFO, creation also replaces
     * trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent, so the layout's own root parameters are not
                // applied. The view is then handed to the builder.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                return trackInfoBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Both ways of closing clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            public void onClick(DialogInterface dialog, int whichButton)
                            { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            { showingTrackInfo = false; }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate ProgressDialog shows a spinner with no percentage while the
                // fetch runs.
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);

                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the running task and removing the dialog means the next
                        // showDialog builds a fresh one and fetches again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return gettingTrackInfoDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as positions with no row, are ignored.
        if (index < 0) return;
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the track index and group ids carry the action: 6 track info, 1 ringtone
     * (only with telephony), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Without an item, the header falls back to a generic title and the info entry is
                // left out, while the other entries still carry the index.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Devices without telephony get no ringtone entry, and setRingtone repeats that check
            // for the ringtone type.
            if (ringtoneMenuEnabled)
                if (hasTelephony())
                    menu.add(1, index, Menu.NONE,
                            R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item with id -1 is not a track row and goes to super.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        Intent i;
        int groupId = item.getGroupId();
        // The group id picks the action and the item id is the track index. Groups 11 to 19 handle
        // download, play, pause, stop, restart and delete for the same index.
        switch (groupId)
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // When system settings cannot be written, the write-settings screen comes
                    // first. Its result leads back to setRingtoneWithPermission with the same code
                    // and index.
                    if (canWriteSettings())
                        setRingtoneWithPermission(
                                PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(
                                PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(
                                PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                }
                break;
            case 4:
                if (shareMenuEnabled)
                {
                    Intent theIntent = null;
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // An empty formatted text falls back to the listening_to string with
                            // the app name resolved from appNameResId.
                            String sharePageLink = formatNowPlaying(selectedItem);
                            if (sharePageLink.length() == 0)
                            {
                                sharePageLink = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameResId));
                            }
                            theIntent = new Intent(Intent.ACTION_SEND);
                            theIntent.setType("text/plain");
                            theIntent.putExtra(Intent.EXTRA_TEXT, sharePageLink);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    if (theIntent != null)
                    {
                        startActivity(theIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads it
                        // from gettingTrackInfo.
                        gettingTrackInfo = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    // Only downloadable, non-live items qualify. Other items reach the break and
                    // the method still returns true.
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code. Intents that differ only
                        // in extras would otherwise resolve to the same PendingIntent and
                        // overwrite one another.
                        int cacheId = IdGenerator.next();

                        Playlist loadPl = this.playlist;
                        final String title = selectedItem.title;

                        // This play request waits inside a PendingIntent until the cache service
                        // finishes the download. It carries the playlist id and manager prefix so
                        // the service can find the playlist.
                        Intent playIntent = new Intent("com.bradador.ggeneration.audio.action.PLAY",
                                null, Audio477263.this, AudioService.class);
                        playIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
                        if (loadPl != null)
                            playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_ID", loadPl.id);
                        playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio477263_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.bradador.ggeneration.extra.TITLE", title);
                        }

                        // The load intent is wrapped in a second PendingIntent with its own
                        // request code, so the play request also carries a way to ask the manager
                        // to load PLAYLIST_NAME.
                        Intent loadIntent = Audio477263_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_NAME);
                        playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(
                                this, cacheId, playIntent, 0);
                        if (playPending != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true, playPending);
                            }
                            else
                            {
                                Intent theIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                theIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI",
                                        selectedItem.uri);
                                theIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", true);
                                theIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT", playPending);
                                startService(theIntent);
                            }
                        }
                        else
                        {
                            // A null PendingIntent stops here with a toast and starts no download.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Download only; AUTOPLAY is false, and no play intent is attached.
            case 12:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        { audioCacheService.queueDownload(selectedItem.uri); }
                        else
                        {
                            Intent theIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            theIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI",
                                    selectedItem.uri);
                            theIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
                            startService(theIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it the item falls through as
            // handled.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row, the same as a tap on it.
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, stop and restart act only when the row is the current item of the playlist
            // held by the service.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean refresh = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (refresh)
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean refresh = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (refresh)
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean refresh = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (refresh)
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        // Restart seeks the service to 0 for the current row. For any other row
                        // only the stored progress is zeroed, when the cache service is bound. The
                        // list is redrawn in both cases.
                        audioService.seekTo(0);
                        // The stored progress for the uri is reset, so a later play starts from
                        // the beginning.
                        if (audioCacheService != null){ audioCacheService.updateProgress(playlist.getUri(index), 0); }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    { audioCacheService.updateProgress(playlist.getUri(index), 0); refresh = true; }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); return true; }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent is
                            // sent.
                            audioCacheService.deleteCached(selectedItem.uri);
                            return true;
                        }
                        Intent theIntent = new Intent("com.bradador.ggeneration.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        theIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI",
                                selectedItem.uri);
                        startService(theIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups that break out of the switch are reported as consumed.
        return true;
    }

    /**
     * No tracks are added to the expander here. The resource array ids go in the intent, and the
     * manager fills its current playlist from them. The manager answers with PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.bradador.ggeneration.Audio477263.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio477263_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the path used in onCreate for the non-expandable build.
        expander.path = "Audio477263/playlist_907239_798737_477263";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Stored before startService, so the manager finds the playlist when it handles the
        // intent.
        Audio477263_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477263_track_files);
        expandIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477263_track_titles);
        expandIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477263_track_descriptions);
        expandIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477263_track_types);
        expandIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * The manager saves its current playlist, so that playlist must be set before the intent is
     * sent.
     */
    private void savePlaylist()
    {
        // Called after each load, when a loaded playlist is replaced, and from onStop. The manager
        // writes the file named PLAYLIST_NAME.
        Intent saveIntent = new Intent("com.bradador.ggeneration.Audio477263.PlaylistManager.action.SAVE", null,
                this, Audio477263_PlaylistManager.class);
        saveIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio477263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Without the menu item, the request is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress()
    {
        // Example: onCreate finds the manager expanding before the menu exists, so only the flag
        // is set. onCreateOptionsMenu later finds the item and calls this again, which expands it
        // and clears the flag.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else progressWhenReady = true;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The manager receives the max age in milliseconds. It answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.bradador.ggeneration.Audio477263.PlaylistManager.action.LOAD", null, this,
                Audio477263_PlaylistManager.class);
        // Both extras are read by the manager, which replies with a broadcast that
        // PlaylistManagerReceiver handles.
        loadIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Stores the first fully visible row, using 0 when there is none, in activity-private
     * preferences that refreshAdapter reads back.
     */
    private void savePreferences()
    {
        if (layoutManager == null) return;

        int index = 0;

        // Example: with rows 3 to 9 fully on screen, 3 is stored. An empty list gives NO_POSITION,
        // which is stored as 0.
        index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) { index = 0; }

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p == null) return;

        SharedPreferences.Editor editor = p.edit();
        if (editor == null) return;

        editor.putInt("listIndex", index);
        if (playlist != null)
        {
            // playbackState must be non-null, because name() is called on it.
            editor.putString("playerState", playlist.playbackState.name());
            // Stores the playlist's own current index, which is -1 when no track is selected.
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed for all three leading arguments and implements both
            // PlaylistAdapter listener interfaces, which is how rows reach onItemClick and
            // onCreateContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio477263));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null)
        {
            // Example: a saved listIndex of 12 scrolls row 12 into view. With nothing saved, the
            // list starts at row 0.
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(index); }
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play fires only when the service is stopped, or paused on another playlist. In
            // any other state the request is dropped, because the flags are cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean playingFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingFromThisPlaylist))
                { playTrack(autoPlayTrack); }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingFromThisPlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor(){ return false; }

    @Override
    protected void setContentView(){ setContentView(R.layout.audio_main); }

    /**
     * The scroll offset is read from the live dialog view. If the dialog is not showing, the last
     * stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending. A missing key reads back as null in
        // onCreate.
        if (gettingTrackInfo != null)
            outState.putParcelable(STATE_RETAIN_GETTING_TRACK_INFO_FRAGMENT, gettingTrackInfo);
        outState.putString(STATE_RETAIN_LAST_BAD_HTML, lastBadStreamUri);
        outState.putBoolean(STATE_RETAIN_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_RETAIN_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_RETAIN_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_RETAIN_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_RETAIN_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_RETAIN_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_RETAIN_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_TITLE_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    { super.onRestoreInstanceState(savedInstanceState); }

    /**
     * Binds with the START action unless a bind is already done or in flight, and binds the cache
     * service. Each receiver is registered once and cleared in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and a PLAYER_TYPE extra, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.bradador.ggeneration.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.bradador.ggeneration.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bradador.ggeneration.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bradador.ggeneration.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bradador.ggeneration.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            { localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter); }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.bradador.ggeneration.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            { localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter); }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            { localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter); }
        }

        // Shows the unbound state until the connection arrives.
        updatePlaybackState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable
                && !Audio477263_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) interrupts the worker, and a cancelled AsyncTask calls onCancelled instead
        // of onPostExecute, so no redraw follows.
        if (cacheSyncTask != null)
        { cacheSyncTask.cancel(true); cacheSyncTask = null; }

        if (serviceBound || serviceBinding)
        {
            // Flags are cleared together, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        { unbindService(cacheConnection); cacheBound = false; }

        if (audioServiceReceiver != null)
        { localBroadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }

        if (setRingtoneReceiver != null)
        { localBroadcastManager.unregisterReceiver(setRingtoneReceiver); setRingtoneReceiver = null; }

        if (playlistManagerReceiver != null)
        { localBroadcastManager.unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null; }

        // View references are dropped and looked up again on next use.
        trackTitleView = null;

        seekBar = null;

        // Also clears progressWhenReady, so a stale spinner is not shown when the menu is rebuilt.
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Audio"; }

    /**
     * Shuffle entries leave result false, so super also gets the item after the mode is applied.
     * Repeat entries need a playlist. Menu choices pass no toast text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        int itemId = item.getItemId();
        switch (itemId)
        {
            // Stop from the menu works whichever playlist the service holds, unlike previous and
            // next.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            Audio477263.this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild, so refreshAdapter can scroll
                // back to it when PLAYLIST_EXPANDED arrives.
                savePreferences();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            // Without a playlist the repeat choice is ignored, result stays false, and super
            // receives the item.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    result = true;
                }
                break;

            // The service's now-playing text and link come first. Otherwise the local current item
            // is used, and as a last resort the source name.
            case R.id.share:
            {
                String sharePageLink = "";

                // Example: service title "Song" with a remote current item gives the listening_to
                // text built around "Song", then a space and the item's uri.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingString = audioService.getTrackTitle();
                    if (nowPlayingString != null && nowPlayingString.length() > 0
                            && !nowPlayingString.equals(getString(R.string.no_track)))
                        sharePageLink = getString(R.string.listening_to, nowPlayingString);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (sharePageLink.length() > 0)
                            sharePageLink = sharePageLink + " ";
                        sharePageLink = sharePageLink + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    sharePageLink = formatNowPlaying(playlist.getCurrentItem());
                }

                if (sharePageLink.length() == 0)
                {
                    sharePageLink = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameResId));
                }

                Intent theIntent = new Intent(Intent.ACTION_SEND);
                theIntent.setType("text/plain");
                theIntent.putExtra(Intent.EXTRA_TEXT, sharePageLink);
                startActivity(theIntent);
                result = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        if (shuffleMode != null)
        { setShuffleMode(shuffleMode, null); }
        if (repeatMode != null)
        { setRepeatMode(repeatMode, null); }

        // Unhandled items, shuffle entries included, are passed to super, and its true result is
        // returned.
        if (!result)
        {
            boolean menuHandled = super.onOptionsItemSelected(item);
            if (menuHandled)
            {
                return true;
            }
        }

        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint(){ }

    /**
     * Runs only for expandable playlists. Status EXPANDED expands again; SAVED loads with a
     * 24-hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio477263_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * List position is saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Attaches the ad container again once the delayed ad is ready, as onCreate does.
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentLayout);
    }

    /**
     * Builds the share text. Title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B"
     * with year "Y" gives "T (B, Y)". A linked item adds a space and its uri. Without a title, the
     * uri alone is used. With neither, or a null item, the result is empty.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Example: artist "A", album "B" and year "Y" give "T (A, B, Y)", and artist alone
                // gives "T (A)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (haveArtist)
                    {
                        builder.append(artist);
                        if (haveAlbum)
                        {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (haveYear)
                        {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            builder.append(album);
                            if (haveYear)
                            {
                                builder.append(", ");
                                builder.append(year);
                            }
                        }
                        else
                        {
                            // Year alone gives "T (Y)".
                            if (haveYear)
                            { builder.append(year); }
                        }
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                if (item.isRemote())
                {
                    StringBuilder builder = new StringBuilder();
                    if (title.length() > 0)
                    {
                        builder.append(title).append(" ");
                    }

                    builder.append(item.uri);
                    title = builder.toString();
                }
                result = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                result = item.uri;
            }
        }

        // Non-empty results are wrapped in listening_to. Callers test for an empty string to
        // choose their own fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Starting value for accentColor, and through it secondaryColor, until applyThemeColors finds
     * a theme color.
     */
    private static final int DEFAULT_ACCENT_COLOR = 0xDFFFFFFF;

    /**
     * The file name that every load, save and expand request sends to the manager, and the one
     * createLoadIntent receives.
     */
    private static final String PLAYLIST_NAME = "Audio477263_playlist.json";

    @Override
    protected boolean isToolbarEnabled(){ return true; }

    @Override
    protected boolean isDetailActivity(){ return false; }

    @Override
    protected boolean isParentReachable()
    { return parentReachability.isReachable(this, "material"); }

    /**
     * A title color of -1 leaves the controls background alone. The body color is passed on, where
     * -1 again means taking it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor)
    {
        if (swatchTitleColor != -1)
        {
            this.toolbarColor = swatchTitleColor;
            LinearLayout musicControlsLayout =
                    findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(swatchBodyColor);
    }

    /**
     * With -1 and no toolbar theme, accentColor keeps its previous value, DEFAULT_ACCENT_COLOR on
     * first use. secondaryColor starts as the accent and is replaced by the theme's secondary
     * color when a toolbar theme exists.
     */
    private void applyThemeColors(int themeAccentColor)
    {
        if (themeAccentColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                themeAccentColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.accentColor = themeAccentColor;
            }
        }
        else
        {
            this.accentColor = themeAccentColor;
        }

        // Example: with no toolbar theme, secondaryColor equals accentColor, so shuffle and repeat
        // look the same whether they are on or off.
        this.secondaryColor = this.accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        { this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor); }

        // Play, pause, previous, next and the labels use the accent color. Shuffle and repeat
        // start with the secondary color until their update methods run.
        ImageView button = findViewById(R.id.play);
        if (button != null)
        { button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
        button = findViewById(R.id.pause);
        if (button != null)
        { button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }

        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null)
        { titleLabel.setTextColor(this.accentColor); }
        TextView timeCurrentLabel = findViewById(R.id.time_current);
        if (timeCurrentLabel != null)
        { timeCurrentLabel.setTextColor(this.accentColor); }

        ImageView indicator = findViewById(R.id.prev);
        if (indicator != null)
        { indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
        indicator = findViewById(R.id.next);
        if (indicator != null)
        { indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }

        indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        { indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN); }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        { indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN); }

        TextView timeTotalLabel = findViewById(R.id.time_total);
        if (timeTotalLabel != null)
        { timeTotalLabel.setTextColor(this.accentColor); }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray(R.array.activity_000_classes); }

}
