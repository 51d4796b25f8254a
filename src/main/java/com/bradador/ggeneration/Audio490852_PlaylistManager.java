/*
 * Runs playlist jobs on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent rebuilds the current playlist from string-array resources and
 * can then save it, and a SAVE intent writes the current playlist to a file. The current playlist
 * sits in a static field behind getPlaylist and setPlaylist. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so static helpers such as isLoading can
 * query it from any context. Results go out as local broadcasts, and failures send BROADCAST_ERROR
 * carrying the status name. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which flags and cancels the running loader or expander.
 */
package com.bradador.ggeneration;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio490852_PlaylistManager extends IntentService
{
	// Volatiles updated in multiple threads.
	private volatile PlaylistStatus      _status;
    /**
     * Replaced on each load and save; onStartCommand and onDestroy reach the running loader
     * through it to set its cancel mode.
     */
    private volatile Playlist.PlaylistLoader      _loader;
	/**
	 * Created per expansion and kept afterwards, so the cancel check after a later load also
	 * consults it.
	 */
	private volatile Playlist.PlaylistExpander    _expander;
	/**
	 * Set only by onStartCommand when a CANCEL intent arrives; the load and expand branches check
	 * it to report a cancelled result.
	 */
	private volatile boolean             _cancelled;
	
    // Playlist broadcast actions, extras, etc.
    public static String getActionPrefix()
    {
    	return "com.bradador.ggeneration.Audio490852.PlaylistManager.";
    }

    /**
     * Preference file holding the persisted status as the enum's name under
     * PREF_PLAYLIST_STATUS_KEY.
     */
    public static final String PREF_FILE_KEY = "com.bradador.ggeneration.Audio490852.PlaylistManager";
    public static final String PREF_PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Must stay declared above the constants that concatenate it, since static initializers run in
     * textual order.
     */
    private static String INTENT_ACTION_PREFIX = getActionPrefix();
    
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = "com.bradador.ggeneration.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Package-visible so receivers in this package can read the status name and playlist ID from
     * the broadcasts.
     */
    static final String EXTRA_STATUS = "com.bradador.ggeneration.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Current playlist, shared by every instance of the service; set after a successful load or
     * expansion and read by the SAVE and EXPAND jobs.
     */
    private static Playlist _playlist = null;
    
    // LocalBroadcastManager instance.
    private LocalBroadcastManager _broadcaster;

    public Audio490852_PlaylistManager() {
        // The name is given to the IntentService worker thread. The status starts as UNKNOWN in
        // memory only; the preferences keep whatever was last written until setStatus runs.
        super("Audio490852_PlaylistManager");
        _status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio490852_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off. The 24 h
        // default in onHandleIntent applies only when this extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. On cancel
     * the status is left as the caller set it; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        try {
	    	_loader = new Playlist.PlaylistLoader();
	    	
	        if (_loader != null) {
	        	// Taken before the read, so the age is measured from when the request started.
	        	long timeBefore = System.currentTimeMillis();
	        	_loader.load(this, filename);
	
	        	// A cancelled load leaves the status as LOADING, as onHandleIntent set it; only a
	        	// failure becomes ERROR_LOADING.
	        	if ((_loader.isCancelled() == true) || (_loader.hasFailed() == true)) {
	        		// If the load was cancelled or failed, then return a null playlist.
	        		if (_loader.hasFailed()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        	}
	        	else {
	        		long playlistAge = timeBefore - _loader.timestamp;
	
		            // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
		            // timeBefore, playlistAge is 90,000,000 and the result is STALE; a timestamp
		            // later than timeBefore gives a negative age, also STALE. A maxAge of 0 skips
		            // both checks.
		            if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
		                setStatus(PlaylistStatus.STALE);
		            }
		            else {
		                playlist = _loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);

		                // AudioService learns of the playlist here, before onHandleIntent stores
		                // it in _playlist and broadcasts it.
		                AudioService.onPlaylistLoaded(playlist);
		            }
	        	}
	        }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistPrefs = context.getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);

        // Get the current status from the prefs.
        if ((playlistPrefs != null) && playlistPrefs.contains(PREF_PLAYLIST_STATUS_KEY)) {
            String statusName = playlistPrefs.getString(PREF_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static void setPlaylist(Playlist playlist) {
        _playlist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Save only if the filename and playlist are valid.
    	boolean saved = false;
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING report
        // below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set here as well because the EXPAND path reaches this method without ACTION_SAVE
            // having set SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Wrap the playlist in a loader to write it out.
            _loader = new Playlist.PlaylistLoader(playlist);

            if (_loader != null) {
                try {
                    _loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver calling getStatus sees
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    // Broadcast that the playlist has been saved.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    _broadcaster.sendBroadcast(savedIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }

        // An IOException leaves saved false, so the status moves from SAVING to ERROR_SAVING and
        // the error broadcast carries the filename.
        if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        _status = status;

        // Write the playlist status to the prefs.
        SharedPreferences playlistPrefs = getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);

        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();

            if (editor != null) {
		    	editor.putString(PREF_PLAYLIST_STATUS_KEY, status.name());
		    	// commit writes synchronously, so the stored status is in place before the caller
		    	// broadcasts; the static getStatus reads only this stored value.
		    	editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads _status, so every caller sets the failure status first; after an empty filename on
        // LOAD, for example, the extra is "ERROR_LOADING".
        errorIntent.putExtra(EXTRA_STATUS, _status.name());
        // Filename and ID are added only when known; an expansion with no current playlist sends
        // neither.
        if (filename != null)
        {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getPlaylist() {
        return _playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) ==  PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving below, since an EXPAND job
        // can end by calling savePlaylist.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Called when the service is created.
    @Override
    public void onCreate() {
        // _broadcaster must be set before any intent is handled, as every result path sends
        // through it.
        super.onCreate();

        // Get the LocalBroadcastManager.
        _broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Called when the service is destroyed.
    @Override
    public void onDestroy() {
        // If loading or expanding, then try to cancel.
        if (_status != PlaylistStatus.SAVING) {
            if (_loader != null)
            {
            	// Unless we're saving, see if the loader is still working.
	        	if (_loader.isRunning() || _loader.isPending()) {
	        		_loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
	        	}
            }
        }
        // Cancel any in-progress expansions.
        if ((_expander != null) && (_expander.isRunning() || _expander.isPending())) {
            // The expander is cancelled whatever _status holds, unlike the loader above.
            _expander.cancel();
        }

        super.onDestroy();
    }


    // Called on the worker thread for each queued intent.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            boolean saveAfterExpand = false;
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                // First thing: set the status to loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null or empty filename fails at once with ERROR_LOADING; a null filename adds
                // no filename extra to the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets STALE, NOT_FOUND or ERROR_LOADING itself and returns null in
                // those cases, which the branches below turn into broadcasts.
                playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));

                // If the load was cancelled, report it.
                if (_cancelled || ((_loader != null) && _loader.isCancelled()) ||
                         ((_expander != null) && _expander.isCancelled())) {
                    // A cancel flag or a cancelled loader wins over any loaded playlist, which is
                    // then neither stored nor broadcast; a cancelled earlier expander also counts.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // Broadcast the loaded playlist.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver calling getPlaylist gets this playlist;
                    // LocalBroadcastManager delivers on the main thread after sendBroadcast
                    // returns.
                    setPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    _broadcaster.sendBroadcast(loadedIntent);
                }
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, _status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    _broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Fill in the expander track info with arrays from
                // the passed string array resource IDs.
                Resources res = getResources();
                String playlistId = null;
                // IDs default to 0 when absent; getStringArray throws Resources.NotFoundException
                // for an ID that names no array, such as 0.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                // Snapshot of the static playlist; the expanded result replaces it below.
                playlist = _playlist;

                if (playlist != null)
                {
                	playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean filenameIsEmpty = "".equals(filename);
                    boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // "".equals(null) is false, so a save request with no filename still sets
                    // saveAfterExpand, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpand = !filenameIsEmpty && saveRequested;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // If a cancel request arrived, report it.
                if (_cancelled) {
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else if (playlist != null) {
	                if (res == null) {
                		playlist = null;
                	}
	                else
	                {
		                // Build the expanded playlist from the resource arrays.
	                    _expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	
	                    if (_expander != null) {
			                String[] files = res.getStringArray(filesResId);
			                String[] titles = res.getStringArray(titlesResId);
			                String[] descriptions = res.getStringArray(descriptionsResId);
			                String[] trackTypes = res.getStringArray(trackTypesResId);
	                        // The expander takes origin, shuffle and repeat modes and folder from
	                        // the source playlist; only the track lists come from resources.
	                        _expander.origin = playlist.origin;
	                        _expander.shuffleMode = playlist.shuffleMode;
	                        _expander.repeatMode = playlist.repeatMode;
	                        _expander.folder = playlist.folder;
	                        playlist = _expander.expand(files, titles, descriptions, trackTypes).build();
	                    }
	                    else {
	                        playlist = null;
	                    }
	                }
	            }
            	
                // If the expander was cancelled, report it.
                if ((_expander != null) && _expander.isCancelled()) {
                    // Checked after expand returns, so a cancel during expansion discards any
                    // built playlist instead of storing it.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before it replaces _playlist and is
                    // broadcast, as on the load path.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast that the playlist has been expanded.
                    Intent expandedIntent = new Intent();
                    if (playlist != null)
                    {
	                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    setPlaylist(playlist);
	                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    _broadcaster.sendBroadcast(expandedIntent);
                    }
                    
                    // If we are to save the expanded playlist, then do so.
                    if (saveAfterExpand) {
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                        // then SAVED or an error.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
	                // Reached when res was null or the built playlist is null.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(_playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }

    }

    // Cancel requests are handled here, before the intent is queued.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
              ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while the worker handles one intent at a
            // time, so a queued CANCEL would be seen only after the current job; acting here
            // reaches the running loader or expander at once.
            _cancelled = true;

            // Cancel any loader or expander.
            if ((_loader != null))
            {
            	_loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if ((_expander != null))
            {
            	_expander.cancel();
            }

            // stopSelf asks the system to stop the service; when onDestroy runs it flags the
            // loader and cancels the expander as well.
            stopSelf();
        }

        // The superclass still queues the CANCEL intent, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
