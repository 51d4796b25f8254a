/*
 * Shows a bundled playlist as a list above a bar of playback controls. Playback runs through a
 * bound AudioService, and a bound AudioCacheService tracks downloads. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio477257_PlaylistManager, whose local broadcasts PlaylistManagerReceiver applies. Services
 * are bound and receivers registered from onStart to onStop. Service broadcasts reach the controls
 * only while the service plays this playlist, and the shuffle and repeat modes stored in
 * preferences outrank the playlist's own.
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
 * The audio stream list activity
 */
public class Audio477257 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate resolves it once, and share texts use it for the app
	 * name.
	 */
	int appNameResId = -1;
	/**
	 * One stateless helper is shared by every instance; isParentReachable asks it whether the
	 * first parent class name resolves to an activity.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	/**
	 * Taken in onCreate and used by onStart and onStop for every receiver, so the receivers only
	 * see broadcasts sent through the local manager inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Intent request codes
	private int permissionRequestCode = -1;							// Request code for permissions
	private int pendingTrackIndex = -1;							// Track index of item to be set as ring/notification/alarm sound
	private PlayerType playerType = PlayerType.STREAM;				// The current player type

	// Shared Display variables
	private AudioService audioService;
	/**
	 * Each view is cached on first lookup. setTrackTitle, setCurrentTime, setTotalTime and
	 * updatePlayPauseButtons look up a missing view again on every call. onStop clears
	 * trackTitleView and seekBar so they are found afresh after a restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;									// The currently displayed track title text
	/**
	 * Holds the last real toolbar background from onToolbarSwatchReady, which also paints it onto
	 * the control bar.
	 */
	private int toolbarColor;
	/**
	 * accentColor and tintColor start at the same fixed value until applyThemeColors replaces
	 * them. The play, pause, skip and time views use the accent. The shuffle and repeat indicators
	 * use the tint while idle and the accent while active.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	// The audio service handler
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * bindRequested is set whenever bindService is called and stays set until onStop, so onStart
	 * never issues a second bind while one is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// The audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache connection arrives and cleared on disconnect or in onStop; onStart binds
	 * again only while it is false.
	 */
	private boolean cacheServiceBound;
	private CacheEventSink pendingRequest;

	// Variables
	private Playlist playlist;
	/**
	 * Chooses how the playlist is obtained. When true, onCreate loads it or the manager expands
	 * it, onStop saves it and onRestart reloads or re-expands it. When false, onCreate builds it
	 * once from the resource arrays. The value survives recreation through the bundle.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Context menu options
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Ring/notification/alarm sound set handler
	private SetRingtoneReceiver setRingtoneReceiver;

	// Refresh indicator
	private MenuItem refreshMenuItem;
	/**
	 * progressWanted holds a spinner request made before the menu existed, and refreshNeeded
	 * decides whether onCreateOptionsMenu keeps the refresh item. Both are saved in the bundle, so
	 * a recreated screen keeps the refresh item and restores the spinner.
	 */
	private boolean progressWanted;
	private boolean refreshNeeded;

	// Current time blink
	private boolean blinkVisible = false;
	/**
	 * The runnable is the per-tick action handed to BlinkController. start is called whenever the
	 * service pauses this playlist, and stopBlink stops it and shows the time again.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick toggles the current time between visible and invisible; stopBlink
			// restores it.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Track info
	private View trackInfoView;
	AudioItem pendingInfoItem;							// The item that we are waiting for track info on
	boolean showingTrackInfo;							// True if we are presently showing the track info
	/**
	 * The lookup now in flight, if any. onPrepareDialog sets it when it starts a task.
	 * showTrackInfo or resetTrackInfo clears it when a result arrives, and it is also cleared when
	 * an asset cannot be opened. onDestroy, or cancelling the waiting dialog, cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The values dialog 2 shows. onPrepareDialog reads them, onSaveInstanceState writes them and
	 * onCreate restores them, so the text survives recreation. An empty or null field hides its
	 * section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackDescription;
	String trackShoutcast;
	/**
	 * Vertical scroll of the info text. It is written to the bundle only while dialog 2 shows, and
	 * onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Read by isNewStreamUri and saved under the key LastBad7Html. volatile makes a write from
	 * another thread visible to the next read on the main thread.
	 */
	volatile String lastBadStreamUri;

	// UI
	private final Handler mainHandler = new Handler();
	/**
	 * recyclerView comes from R.id.recycler in onCreate, and many handlers read its adapter, so
	 * the layout must contain that view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;							// Used to handle lifecycle
	private int lastRotation = -1;								// Used to handle lifecycle

	// Track management
	private Toast toast = null;
	/**
	 * -1 means none. Set from the launch intent and cleared once a play attempt has been made.
	 */
	private int autoPlayTrack = -1;								// Track to automatically play, if we can
	/**
	 * Asks for track 0 to play once both the playlist and the service are ready. onCreate sets it
	 * false, and onServiceConnected and refreshPlaylistView clear it after acting on it.
	 */
	private boolean autoPlayPending;							// We should automatically start playing as soon as we can

	/**
	 * Task to update cached items, based on new list
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection handler after construction and before execute;
		 * doInBackground reads the activity's playlist and services from the worker thread.
		 */
		Audio477257 activity;

		/**
		 * Performs work in the background
		 * @param params not used
		 * @return true if we changed something
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Stays false unless some entry's keep flag or status was changed; onPostExecute
			// redraws the list only when it is true.
			boolean changed = false;

			// Nothing is reconciled without both a playlist and a bound cache service; the result
			// is then false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both network answers are taken once, before any row is visited, so every row in
				// one pass is judged by the same state.
				boolean cacheAllowed = NetworkUtils.isCacheAllowed();
				boolean connected = NetworkUtils.isConnected();
				AudioCacheService service = activity.audioCacheService;
				String uri;
				AudioItem item;

				if (activity.audioService != null)
				{
					// When the service plays another playlist, rows are compared against the empty
					// item, so no row counts as the current track.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// The size is read once before the loop; rows are fetched by index, and a null
					// row is skipped.
					int count = activity.playlist.size();
					boolean isCurrentItem;

					// isCancelled is tested before each row, so cancel from onStop ends the pass
					// at the next row instead of finishing the list.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						item = activity.playlist.getItem(i);

						if (item != null)
						{
							uri = item.uri;
							isCurrentItem = item.isSameTrack(currentItem);

							if (service.hasEntry(uri))			// There is a cache item for this entry
							{
								CacheItem cacheItem = service.getCacheItem(uri);
								File cacheFile;

								// A kept entry stays kept only if its file is found. The file is
								// checked only while caching is allowed; otherwise every kept entry
								// is un-kept.
								if (cacheItem.keep)
								{
									cacheFile = (cacheAllowed && service != null && cacheItem.path != null && cacheItem.path.length() > 0)
											? new File(service.getCachePath(uri)) : null;

									if (!(cacheFile != null && cacheFile.exists()))
									{
										service.setKeep(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									cacheFile = (cacheAllowed && service != null && cacheItem.path != null && cacheItem.path.length() > 0)
											? new File(service.getCachePath(uri)) : null;

									// Example: an entry marked DOWNLOADED whose file exists
									// becomes kept. If the file is gone, or caching is not
									// allowed, its status drops to NONE. Either way the row counts
									// as changed.
									if (cacheFile != null && cacheFile.exists())
									{
										service.setKeep(uri, true);
									}
									else
									{
										service.updateStatus(uri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued downloads are resubmitted only while connected, and only
								// for playable items that are not live streams.
								if (connected && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// Resubmitting a queued download does not set changed, so
										// on its own it does not redraw the list.
										service.queueDownload(item.uri);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									// A PLAYING or STREAMING mark on any row other than the
									// current track of the playing playlist is turned into
									// STOPPED.
									if (!playingPlaylist || !isCurrentItem)
									{
										service.updateStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Other service states leave it as
							// it is.
							if (playingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service.updateStatus(uri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										service.updateStatus(uri, CacheItem.CacheStatus.PLAYING);
									}

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									service.updateStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the keep and download flags are reconciled;
					// play states are left untouched.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						item = activity.playlist.getItem(i);

						if (item != null)
						{
							uri = item.uri;

							if (service.hasEntry(uri))			// There is a cache item for this entry
							{
								CacheItem cacheItem = service.getCacheItem(uri);
								File cacheFile = null;

								if (cacheItem.keep)
								{
									cacheFile = (cacheAllowed && service != null && cacheItem.path != null && cacheItem.path.length() > 0)
											? new File(service.getCachePath(uri)) : null;

									if (!(cacheFile != null && cacheFile.exists()))
									{
										service.setKeep(uri, false);
									}
									else
									{
										// The kept file exists, so nothing changed for this entry.
										continue;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									cacheFile = (cacheAllowed && service != null && cacheItem.path != null && cacheItem.path.length() > 0)
											? new File(service.getCachePath(uri)) : null;

									if (cacheFile != null && cacheFile.exists())
									{
										service.setKeep(uri, true);
									}
									else
									{
										service.updateStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								else
								{
									// Entries that are neither kept nor downloaded need no change
									// here.
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return changed;
		}

		/**
		 * Called when job is cancelled
		 */
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Called when job is done
		 * @param result job result
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a boxed boolean, so the cast and the unboxing below
			// never meet null.
			Boolean changed = (Boolean)result;

			// A cancelled sync is discarded. The list is redrawn only when something changed and
			// an adapter exists.
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * A new task is made on each cache connection; onStop cancels it and clears this reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Updates the primary button panel to match current playback state
	 * @param usePlayingState true if we are using the "playing" track state regardless of actual state
	 */
	private void updatePlayPauseButtons(boolean usePlayingState)
	{
		// usePlayingState only permits the playing look: Pause shows when it is true and the
		// service is also on this playlist, otherwise Play shows. Example: the Paused broadcast
		// passes false, so Play appears while the service still holds the track. When both buttons
		// exist, exactly one is visible afterwards.
		boolean playing = usePlayingState && isPlayingPlaylist();

		// The "Play" button
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// The "Pause" button
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets playlist mode
	 * @param mode The playlist mode
	 * @param toastString If not null or empty, the string to toast
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString)
	{
		// The mode is applied to this activity's playlist and to the service's playlist so both
		// advance the same way. It is also persisted, because getShuffleMode reads preferences
		// first.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// If hasSameOrder reports the service's playlist to be this one, it was already
				// shuffled above; shuffling it again would reorder it a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// The indicator is repainted before the preferences write, so it changes even when no
		// preferences or editor is returned.
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				// Stored as the enum name under PLAYLIST_MODE. getShuffleMode parses it back with
				// valueOf, so the key and the constant names must not change. commit writes
				// synchronously.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		// Button taps pass a string and options-menu choices pass null, so only taps show a toast.
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Sets repeat mode
	 * @param mode The repeat mode
	 * @param toastString If not null or empty, the string to toast
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
	{
		// Applied to both the service and this playlist, then persisted for getRepeatMode.
		if (audioService != null)
		{
			// The service takes the repeat mode through its setter, while shuffle mode is written
			// straight into the service's playlist.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				// Stored as the enum name under REPEAT_MODE and parsed back by getRepeatMode.
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Plays the specified track
	 * @param index the index of the track
	 */
	private void playTrack(int index)
	{
		// The index is used both as the playlist cursor and as the adapter position, so both must
		// list the tracks in the same order.
		if (playlist != null)
		{
			// The cursor moves even when no adapter or service is available, so a later Play tap,
			// which sends the playlist's current index, starts from this track.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter at the same index. When it is null, or no service is
		// known, nothing is sent and only the cursor has moved.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			// Before the PLAY intent, the service is given this playlist with startIndex 0 and
			// autostart off; the intent carries the index to start.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
			// Starting the service, and not only binding to it, keeps the service running after
			// onStop unbinds.
			startService(playIntent);

			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;

			// audioService keeps its last reference after onStop unbinds, so the service can be
			// reachable while unbound. The play intent then doubles as the bind intent, and
			// onServiceConnected refreshes the UI.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Already bound: the controls are refreshed at once, and the service's later
				// broadcasts fill in the rest.
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Saves state of playback
	 */
	private void savePlaybackState()
	{
		// Nothing is saved without the layout manager that onCreate creates.
		if (layoutManager != null)
		{
			// The first fully visible row is remembered for refreshPlaylistView; with no fully
			// visible row, 0 is stored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			// This is the activity's own preferences file, separate from getPrefs where the modes
			// are kept. listIndex is read back in refreshPlaylistView.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause carries
					// on; refreshPlaylistView reads listIndex back later.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Tells if we are playing the current playlist
	 * @return true if current playlist is playing
	 */
	private boolean isPlayingPlaylist()
	{
		// True only with a bound service whose playlist matches this one. Most controls act on the
		// service only when this holds.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Sets the progress indicator
	 */
	private void showRefreshProgress()
	{
		// Before onCreateOptionsMenu has supplied the refresh item, the request is kept in
		// progressWanted and replayed there.
		if (refreshMenuItem != null)
		{
			// expandActionView shows the item's action view; collapseActionView in
			// hideRefreshProgress takes it down again.
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		}
		else
		{
			progressWanted = true;
		}
	}

	/**
	 * Clears the progress indicator
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Also drops a request that was still waiting for the menu.
		progressWanted = false;
	}

	/**
	 * The audio service connection handler
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection()
	{
		/**
		 * Called when connection established
		 * @param name component name
		 * @param binder binder object
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			// The audio service can still be null after this line; every use below checks it
			// first.
			audioService = (AudioService)sb.serviceRef.get();
			// Set before the UI refresh and any auto-play below, so playTrack sees the binding and
			// refreshes the controls instead of binding a second time.
			serviceBound = true;

			// The UI is refreshed first. If this playlist is paused in the service, the blinking
			// time is restarted too.
			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlayingPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks is given this playlist without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}
				else
				{
					// If the service already plays a matching playlist, its instance is adopted,
					// so the activity, the adapter and the service share one object.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending auto-play runs only after the playlists are reconciled, so the index
				// refers to the playlist the service now holds. A requested track wins over a
				// plain autoPlayPending, which starts at track 0.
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

			// The indicators are refreshed from preferences, which take precedence over the
			// service's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when connection breaks
		 * @param name component name
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService is left set and only the bound flag drops, so playTrack binds again on
			// the next play.
			serviceBound = false;
		}
	};

	/**
	 * The audio cache service connection handler
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		/**
		 * Called when connection established
		 * @param name component name
		 * @param binder binder object
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)sb.serviceRef.get();
			cacheServiceBound = true;
			// Both file calls finish before the sync task starts, so every query the task makes
			// comes after them.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Audio477257_cache.dat");
			// A fresh sync runs on every connection. onStart makes a new connection each time the
			// screen returns, so the cache rows are rechecked after each return.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio477257.this;
			cacheSyncTask.execute();
		}

		/**
		 * Called when connection breaks
		 * @param name component name
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingRequest = null;
		}
	};

	//region Utilities
	/**
	 * Gets preferences
	 * @return the preferences object
	 */
	private SharedPreferences getPrefs()
	{
		// This shared file holds REPEAT_MODE and PLAYLIST_MODE; it is distinct from
		// getPreferences, which holds the list position and track.
		return getSharedPreferences("com.bradador.ggeneration.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Tells if we can write settings
	 * @return true if we can write settings
	 */
	private boolean canWriteSettings()
	{
		boolean canAction = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// The user may grant the WRITE_SETTINGS permission after asking via Settings
			canAction = Settings.System.canWrite(this);
		}
		else
		{
			// Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is
			// needed.
			canAction = true;
		}

		return canAction;
	}

	/**
	 * Tells if we have telephone service
	 * @return true if telephone service
	 */
	private boolean hasPhoneService()
	{
		// A phone is assumed when the TelephonyManager is unavailable. Otherwise any phone type
		// other than NONE counts.
		boolean doesPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (tm != null)
		{
			doesPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return doesPhone;
	}

	/**
	 * Hands the playlist to the audio service, keeping the current track of the service playlist
	 * @param newPlaylist the playlist to hand over
	 */
	private void adoptServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. With no service playlist, the new
		// one is handed over as it is, keeping its own cursor and playback state.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkState();

				// When the service's playlist equals this activity's, the cursor search is skipped
				// and only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing an unrelated playlist is left alone, and the new playlist
					// is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Prefer the service playlist's own cursor, but only if it still points at the
					// track the service is on. Otherwise look that track up in the new playlist,
					// by item first and then by URI.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							// Example: the service is on item X and its own cursor is -1. If
							// newPlaylist holds X, that index is used. If not, X's URI is
							// searched, and a match at index 2 makes 2 the new cursor.
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that was not found (-1) or is out of range leaves the new
					// playlist's cursor unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so it reports the state the
				// service is actually in.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			// startIndex goes back to 0, as at every hand-over in this class; the cursor set above
			// is what the next Play tap sends.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets ring/notification/alarm sound
	 * Checks for external storage before trying to set the ringtone
	 * @param trackIndex The index of the track to set as ring/notification/alarm sound
	 * @param ringtoneType The type to set: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
	 */
	private void setAsRingtoneType(int trackIndex, int ringtoneType)
	{
		boolean extStorageAvailable;
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and, for ringtones, telephony. Each failure shows a toast and sets nothing.
		String extStorageState = Environment.getExternalStorageState();

		extStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState);

		if (extStorageAvailable)
		{
			if (playlist != null)
			{
				// An index out of range, such as the -1 of a cleared request, gives a null item
				// and ends in the could-not-get-selected-item toast.
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())							// Can't set ringtone from live stream
					{
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
								Toast.LENGTH_LONG
						).show();

						return;
					}

					// Only ringtones need telephony; notification and alarm sounds pass this check
					// on any device.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();

						return;
					}

					// The sound is set by SetRingtoneService; SetRingtoneReceiver listens for its
					// RINGTONE_SET and ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder goes along with the item; onPrepareDialog uses the same
					// folder as the prefix for asset paths.
					intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bradador.ggeneration.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Shows a toast
	 * @param message the text of the toast
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the one shown instead of queueing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Storage permission handler for setting a track as ring/notification/alarm sound
	 * @param requestCode the request ID
	 * @param trackIndex the track in question
	 */
	private void handleStoragePermission(final int requestCode, final int trackIndex)
	{
		// Save request info
		permissionRequestCode = requestCode;
		// Saved first because the answer arrives later, in the dialog listener or in
		// onRequestPermissionsResult, and both need the request code and track index.
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)			// We don't already have permission
		{
			// After an earlier refusal, the user sees an explanation first. Only the positive
			// button goes on to the system request; every other outcome clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Display message box immediately
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The saved permissionRequestCode is read when the button is
								// pressed, so onRequestPermissionsResult receives the code that
								// was stored above.
								ActivityCompat.requestPermissions(Audio477257.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);

								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
							{
								permissionRequestCode = -1;					// No request is pending now
								pendingTrackIndex = -1;

								break;
							}
						}
					}
				};

				showConfirmDialog(message,
						listener,
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;						// No request is pending now
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);

				// The callback method gets the result of the request.
			}
		}
		else								// We already have permission, carry on
		{
			// Request codes 1, 2 and 3 are the same numbers as the context menu groups and the
			// cases in onRequestPermissionsResult. Any other code does nothing.
			switch (requestCode)
			{
				case 1:					// ringtone
				{
					// The permission is already held, so the sound is set at once and
					// onRequestPermissionsResult takes no part.
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:					// notification
				{
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:					// alarm
				{
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			// No request is pending now
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	//endregion Utilities

	//region Listeners & Receivers
	/**
	 * The ring/notification/alarm sound set handler
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Called when broadcast received
		 * @param context The context
		 * @param intent The intent
		 */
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

	/**
	 * The Playlist manager event handler
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Called when broadcast received
		 * @param context the context
		 * @param intent the intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// changeTracks must be computed before playlist is replaced below. It tells
				// whether the service holds no playlist or the one this activity showed before the
				// load, and only then is the loaded playlist handed to the service.
				boolean changeTracks = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist comes from the manager's static accessor; the broadcast's
				// extras are not read.
				Playlist loadedPlaylist = Audio477257_PlaylistManager.getCurrentPlaylist();

				// A LOADED broadcast with no current playlist changes nothing, the spinner
				// included.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The repeat and shuffle modes stored in preferences override whatever modes
					// the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Called after playlist has been reassigned, so inside adoptServicePlaylist
					// the field and the argument are the same playlist.
					adoptServicePlaylist(playlist);

					// refreshPlaylistView also fires a pending auto-play, now against the loaded
					// playlist.
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED path saves here; the EXPAND request already asks the manager
					// to save after expanding.
					savePlaylist();

					if (changeTracks)			// Hand the loaded playlist to the audio service
					{
						// audioService is non-null here because changeTracks required it.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays; the
				// answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
				expandPlaylist();
			}
			else if ("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// As with LOADED, this is computed while playlist still refers to the playlist
				// shown before the expansion.
				boolean changeTracks = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio477257_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (changeTracks)			// Hand the newly expanded playlist to the audio service
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is cleared even when no playlist came back, so it does not stay on
				// after an expansion finishes.
				hideRefreshProgress();
			}
			else if ("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS");
				PlaylistStatus statusObj;

				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws
					// IllegalArgumentException. A missing extra is ignored.
					statusObj = PlaylistStatus.valueOf(status);

					switch (statusObj)
					{
						case ERROR_LOADING:
						// Load and save errors leave the screen unchanged.
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// Expansion is what shows the refresh spinner, so this error clears
							// it.
							hideRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Handles audio cache broadcast events
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Called when broadcast received
		 * @param context the context
		 * @param intent the intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles audio service broadcast events
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Called when broadcast received
		 * @param context the context
		 * @param intent the intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every service broadcast is dropped unless the service is playing this activity's
			// playlist, so another playlist's state never reaches these controls.
			if (!isPlayingPlaylist())						// We are not the current owner of the service
			{
				return;
			}

			if ("com.bradador.ggeneration.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.bradador.ggeneration.extra.STATE");
				AudioService.PlaybackState state;

				intent.getIntExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);

				// STATE must be present and name a PlaybackState constant. valueOf throws
				// NullPointerException for null and IllegalArgumentException for an unknown name.
				state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					case Preparing:
					{
						// Preparing resets the position to 0:00, shows Pause before playback
						// begins, and stops any blink left from a previous pause.
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}
					case Stopped:
					{
						// seekBar is cleared in onStop, so it is looked up again before being
						// reset.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// A stop clears the title, but the "no track" placeholder is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Playing:
					{
						// Playing repeats the full refresh, which also posts the one-second
						// progress update while the service plays.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						// Paused blinks the current time; Preparing, Stopped and Playing all stop
						// the blink.
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the list so each row can reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bradador.ggeneration.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until the seek bar has been found. The position is
				// in the same units as the seek bar maximum, which comes from getDuration.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.bradador.ggeneration.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.bradador.ggeneration.extra.NOW_PLAYING_TEXT");

				// Empty text shows the "no track" placeholder. While stopped, non-empty text is
				// blanked if a real title was showing; when the placeholder was showing, the new
				// text replaces it.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.bradador.ggeneration.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.bradador.ggeneration.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE");

				if (message != null)
				{
					// An error text replaces the title. A later Stopped state then finds it
					// differs from the placeholder and blanks it.
					setTrackTitle(message);
				}
			}
		}
	}
	//endregion Listeners & Receivers

	//region UI Manipulation
	/**
	 * Sets the total track time
	 * @param time the time to display for the track
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			// A missing view leaves the cache null, so the next call tries the lookup again; the
			// current time and title setters behave the same way.
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the current track time
	 * @param time the time to display for the track
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the current track title
	 * @param title the title to display for the track
	 */
	private void setTrackTitle(String title)
	{
		// statusText is kept even when the view is missing, because other handlers compare it with
		// the "no track" placeholder and onSaveInstanceState saves it.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Applies theme colors
	 * @param swatchColor the color of the active swatch or -1 for the theme color
	 */
	private void applyThemeColors(int swatchColor)
	{
		// -1 asks for the toolbar theme's accent. If there is no toolbar theme, accentColor keeps
		// its previous value.
		if (swatchColor == -1)
		{
			// resolveResourceId gives 0 when the toolbar_theme attribute is not set, and only a
			// non-zero id is used.
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				// The toolbar theme's primary text colour becomes the accent, so the controls take
				// that colour.
				swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));

				accentColor = swatchColor;
			}
		}
		else
		{
			accentColor = swatchColor;
		}

		// tintColor defaults to the accent and is replaced by the theme's tint when a toolbar
		// theme exists. The tint colours the idle shuffle and repeat indicators; the accent
		// colours the rest.
		tintColor = accentColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		ImageView imageView = findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}


		imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Updates the repeat mode Indicator
	 * @param mode the repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// The repeat mode indicator
		ImageView imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			// Active modes use the accent colour and OFF uses the tint, so the indicator reads as
			// on or off. ONE_TRACK also switches to the repeat-one icon.
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				}
				default:
				{
					// A mode not named above is drawn as OFF.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}

		}
	}

	/**
	 * Updates the shuffle mode indicator
	 * @param mode the shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// The playlist mode indicator
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					// SHUFFLE only recolours the button and keeps its current drawable.
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					// A mode not named above is drawn as SEQUENTIAL.
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Updates UI elements
	 */
	private void updatePlaybackUi()
	{
		// Looked up on every call because onStop clears seekBar.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())			// We are playing
			{
				seekBar.setEnabled(true);

				// Without a track, the title and times are left as they are and only the seek bar
				// goes back to 0.
				if (audioService.hasTrack())					// We have a track to play
				{
					// The seek bar range is the track duration, so positions from the service and
					// from the user are in the same units.
					seekBar.setMax(audioService.getDuration());

					// The service's title is used only when no title view is cached, no title is
					// set, or the placeholder is showing, so a title set by a broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getCurrentPosition();

					// A position or duration of -1 means unknown and is shown as 0:00.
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

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// The one-second progress loop starts only while playing. progressUpdater
					// re-posts itself only while playing, so the loop ends on pause or stop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is attached on each refresh and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist;
						// the time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The buttons follow the service's actual playing state here, so Pause appears
				// only while it plays.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else					// We are not playing
			{
				// Not the owner of the service: every control is reset to the idle state, and the
				// list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	//endregion UI Manipulation

	/**
	 * Expands the playlist from the internal resources
	 */
	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the playlist from the bundled resource arrays and
		// save it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status is received.
		Intent intent = new Intent("com.bradador.ggeneration.Audio477257.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio477257_PlaylistManager.class);

		Playlist.PlaylistExpander expander;
		// Unlike the direct build in onCreate, fromResources is not called here; the resource
		// array ids travel to the manager in the intent instead.
		expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio477257/playlist_907239_798737_477257";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;

		// The modes come from preferences, so an expanded playlist keeps the user's current
		// shuffle and repeat settings.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = expander.build();

		// Tell the Playlist Manager service what the current playlist is
		Audio477257_PlaylistManager.setCurrentPlaylist(newPlaylist);

		// The same file name is used by loadPlaylist, savePlaylist and the download-and-play load
		// intent, so all of them refer to one saved playlist.
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477257_track_files);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477257_track_titles);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477257_track_descriptions);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477257_track_types);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477257_playlist.json");
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The manager answers with a broadcast, which PlaylistManagerReceiver sees only while it
		// is registered, from onStart to onStop.
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Loads the playlist
	 * @param maxAge the maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAge)
	{
		// maxAge is in milliseconds: onCreate passes 24 hours, or 0 when track info was shown or
		// pending. PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.bradador.ggeneration.Audio477257.PlaylistManager.action.LOAD",
				null,
				this,
				Audio477257_PlaylistManager.class);

		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477257_playlist.json");
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Refreshes the playlist view
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			// Before onCreate has set up the list, nothing is done, auto-play included.
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)	// The adapter has not been set
		{
			// The activity fills three arguments: it is the context, and it implements both
			// PlaylistAdapter listener interfaces.
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio477257));
		}
		else										// The adapter is already set
		{
			// Replace the playlist
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			// Restores the position saved by savePlaybackState, or 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean match = playlist.isSamePlaylist(servicePlaylist);

				// Auto-play starts only if the service is stopped, or is paused on a different
				// playlist. Either way the request is consumed, so it never fires twice.
				if (audioService.isStopped() || (audioService.isPaused() && !match))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean match = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !match))
				{
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Gets the repeat mode from preferences
	 * @return the repeat mode
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode mode = null;
		String modeName;

		if (preferences != null)
		{
			// Preferences win. When a preferences object exists, mode is never null after valueOf,
			// which throws IllegalArgumentException for an unknown stored name. The fallbacks
			// below apply only without preferences.
			modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Gets the shuffle mode from preferences
	 * @return the shuffle mode
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode mode = null;
		String modeName = "";

		if (preferences != null)
		{
			// Same rule as getRepeatMode: a stored name must be a ShuffleMode constant, and the
			// fallbacks apply only without preferences.
			modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the playlist
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.bradador.ggeneration.Audio477257.PlaylistManager.action.SAVE", null, this, Audio477257_PlaylistManager.class);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477257_playlist.json");
		// The manager is given the playlist before the SAVE intent is started, so it saves this
		// activity's current playlist.
		Audio477257_PlaylistManager.setCurrentPlaylist(playlist);

		// The save happens in the manager service after this returns; onStop and the LOADED
		// broadcast are the callers.
		startService(intent);
	}

	//region Info Methods
	/**
	 * Tells if the specified stream uri is new to us
	 * @param uri the uri to test
	 * @return true if it is not the last uri known to be bad
	 */
	private boolean isNewStreamUri(String uri)
	{
		boolean result = false;

		// Null counts as not new. Any other value is new unless it equals lastBadStreamUri, which
		// onPrepareDialog compares with item URIs.
		if (uri != null)
		{
			if (!uri.equals(lastBadStreamUri))
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Shows the track info we got back
	 * @param item The item for which we are showing info
	 * @param info the stream info structure
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The lookup is over, so the task and the pending item are released before the dialog is
		// built.
		infoTask = null;
		pendingInfoItem = null;

		if (mainHandler != null)
		{
			// The dialog work is posted to a handler created on the main thread, so this method
			// may be called from any thread.
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the waiting dialog instead of only dismissing it.
					removeDialog(3);				// Remove the "waiting" dialog
					StringBuilder shoutcastString = new StringBuilder();

					// Stream details are added only for a real ShoutcastInfo. With the empty one,
					// the title is the item's title alone and the stream text stays empty, which
					// hides that section.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String lineSep = System.getProperty("line.separator");

						String title = info.getSongTitle();
						// getSongTitle must not return null, because its length is read directly.
						if (title.length() > 0)
						{
							// Example: item title "Jazz" and song title "Radio X" give "Jazz",
							// two line separators, then "Radio X".
							title = item.title + lineSep + lineSep + title;
						}
						else
						{
							title = item.title;
						}

						trackTitle = title;

						// Any non-zero online value is shown as online.
						int id = (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

						shoutcastString.append(getString(id));
						shoutcastString.append(lineSep);
						// Example: online 1, 12 current and 9 unique listeners, peak 40, max 100
						// and a bitrate of 128 give five lines: the online status, then one line
						// each from the listener, peak, max and bitrate strings filled with those
						// numbers.
						shoutcastString.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						shoutcastString.append(lineSep);
						shoutcastString.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						shoutcastString.append(lineSep);
						shoutcastString.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						shoutcastString.append(lineSep);
						shoutcastString.append(getString(R.string.metadata_bitrate, info.bitrate));

					}
					else
					{
						trackTitle = item.title;
					}

					trackShoutcast = shoutcastString.toString();
					// Artist, album and year are blanked so sections left from an earlier track
					// are hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog fills dialog 2 only
					// while it is true.
					showDialog(2);

					isNewStreamUri(item.uri);
				}
			});
		}
	}

	// The track-info helpers TrackInfoMetadataListener and TrackInfoFallback call these three while they
	// fill dialog 2.
	void resetTrackInfo()
	{
		// The lookup is over, as in showTrackInfo, so the task and the pending item are released.
		infoTask = null;
		pendingInfoItem = null;
	}

	void bindTrackInfo()
	{
		// The description starts at the top for each newly shown track.
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
		// Nothing to get ready: onPrepareDialog fills dialog 2 from the fields.
	}
	//endregion Info Methods

	//region Timer Methods

	// The update timer for the seek bar
	private Runnable progressUpdater = new Runnable()
	{
		/**
		 * Updates the seek bar
		 */
		@Override
		public void run()
		{
			// The loop stops quietly when the service or the seek bar is gone, as after onStop
			// clears seekBar.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// -1 means the position is unknown; the label then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Re-posts itself every 1000 ms only while playing, so the loop stops on its
					// own after a pause or stop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	//endregion Timer Methods

	/**
	 * Stops the current time blinking
	 */
	private void stopBlink()
	{
		// Visibility is forced back to VISIBLE because the blink may have stopped on its hidden
		// phase.
		if (blinkTimer != null && currentTimeView != null)
		{
			// Does nothing while the current time view has not been looked up, and the timer is
			// then not stopped either.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Called when the Toolbar is ready
	 * @param backgroundColor the toolbar background color, or -1 if none
	 * @param swatchColor the color of the active swatch
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchColor)
	{
		// -1 means no toolbar colour, so the controls keep their background; the theme colours are
		// applied either way.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The base's onPostCreate calls this with -1, which makes applyThemeColors take the
		// toolbar theme's colour.
		applyThemeColors(swatchColor);
	}

	/**
	 * Builds the context menu for the currently selected item
	 * @param menu the context menu
	 * @param itemIndex the index into the playlist from which to construct the menu
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		// Each entry uses the command as its group id and the track index as its item id, and
		// onContextItemSelected reads them back that way.
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemIndex))
			{
				AudioItem item = playlist.getItem(itemIndex);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the row holds an item; the other commands
					// are offered for any valid index.
					menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Set As Ringtone is offered only on devices with telephony, matching the check in
				// setAsRingtoneType.
				if (ringtoneMenuEnabled && hasPhoneService()) menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);				// Context menu command "Set As Ringtone"
				if (notificationMenuEnabled) menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);						// Context menu command "Set As Notification Sound"
				if (alarmMenuEnabled) menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);									// Context menu command "Set As Alarm Sound"
				if (shareMenuEnabled) menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);											// Context menu command "Share"
			}
		}
	}

	//region AndromoActivity Methods
	/**
	 * Called when activity is ready for content to be set
	 * This lets us adjust the content view if we need to
	 */
	@Override
	protected void setContentView()
	{
		// The base onCreate calls this first, so the lookups in this class's onCreate find the
		// layout's views.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Tells if the parent activity is reachable
	 * @return true if the parent is reachable
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Returns the class names of the parent activities
	 * @return the parent class names
	 */
	@SuppressWarnings("ReturnOfCollectionOrArrayField")
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	//endregion AndromoActivity Methods

	//region AndromoDroid Methods
	/**
	 * Tells if this activity is a detail activity
	 *
	 * Called from base class
	 *
	 * @return false (override)
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Tells if we are using a Toolbar
	 *
	 * Called from base class
	 *
	 * @return true (override)
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Gets the activity title to be used for analytics trapping
	 *
	 * Called from base class
	 *
	 * @return the activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio477257_activity_title);
	}

	/**
	 * Gets the activity type name to be used for analytics trapping
	 *
	 * Called from base class
	 *
	 * @return the activity type name
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	//endregion AndromoDroid Methods

	//region Lifecycle Methods
	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio477257_activity_title);

		// Create the play control icons on the bottom of the screen
		ViewStub viewStub = findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id it has in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			// The control bar is inflated in place of the stub, so the button lookups below find
			// its views.
			View v = viewStub.inflate();

			if (v == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		//region Event Handlers
		// The "play" button
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			// Every control shares this activity as its click listener; onClick tells them apart
			// by view id.
			playButton.setOnClickListener(this);
		}

		// The "pause" button
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// The "skip previous" button
		ImageButton button = findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The "skip next" button
		button = findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The "shuffle" button
		button = findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The "repeat" button
		button = findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}
		//endregion Event Handlers

		recyclerView = findViewById(R.id.recycler);
		// setHasFixedSize tells the list that changes to its rows do not change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppNameResolver.resolveId(this);
		}


		boolean gettingTrackInfo = false;

		// A recreated activity restores the track info state, the title and the refresh flags. A
		// pending info item marks a lookup that was interrupted.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			// getParcelable returns null when no lookup was pending, since onSaveInstanceState
			// writes this key only then.
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingInfoItem != null)
			{
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// The saved title is shown again before the service connects; updatePlaybackUi may
				// replace it later.
				setTrackTitle(statusText);
			}

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested. The request is consumed in onServiceConnected or
			// refreshPlaylistView.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A load or expansion already running is left to finish, and PlaylistManagerReceiver
		// handles its broadcasts once onStart registers it.
		if (!Audio477257_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable only when the track types and track files arrays exist. In that case the
			// refresh action is offered and a saved playlist is loaded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio477257_track_types, R.array.Audio477257_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = 86400000;				// The maximum age of the playlist file 24 * 60 * 60 * 1000

				// A track info dialog that was showing or being fetched lowers the allowed age to
				// 0.
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// Without expandable resources, the playlist is built here directly, with no round
				// trip through the playlist manager.
				Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio477257/playlist_907239_798737_477257";
				// fromResources returns the expander used from here on, replacing the one made
				// above.
				expander = expander.fromResources(this, R.array.Audio477257_track_files, R.array.Audio477257_track_titles, R.array.Audio477257_track_descriptions, R.array.Audio477257_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				// The playlist exists at once here, so refreshPlaylistView can attach the adapter
				// now.
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else					// It's being loaded or expanded
		{
			// The refresh flags are computed only on a fresh start; a recreated activity keeps the
			// values restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio477257_track_types, R.array.Audio477257_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio477257_PlaylistManager.isExpanding(this))
			{
				// A running expansion shows the spinner; a running load does not.
				showRefreshProgress();
			}
		}

		// The volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parentLayout = findViewById(R.id.contentAdLayout);
		// The ad is attached here and again in onDelayedAdLoad, which the base posts after
		// onPostCreate.
		AdManager.attach(this, parentLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// The theme colours are applied now; onToolbarSwatchReady applies them again after
		// onPostCreate.
		applyThemeColors(-1);		// Apply the theme colors
	}

	/**
	 * Called when a delayed ad load is requested
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.attach(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when activity is becoming active
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called then activity is becoming inactive
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are saved every time the activity leaves the
		// foreground.
		savePlaybackState();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, which runs after onPause
		// only when the activity is recreated for a configuration change.
		retainingInstance = false;
	}

	/**
	 * Called when the activity is restarted after being stopped
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// On return from the background, an expanded playlist is expanded again and a saved
			// one is reloaded if it is no older than 24 hours. Other statuses leave the playlist
			// as it is.
			PlaylistStatus status = Audio477257_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				// return skips the load, because the expansion answers with its own broadcast.
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				// DAY_IN_MILLIS is the same 24 hours that onCreate allows.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Called when the activity becomes visible
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind from starting while the first is still connecting,
		// since onServiceConnected arrives later.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.bradador.ggeneration.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 is the same value every play intent in this class carries.
			intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager and live from onStart to onStop; the
		// null checks keep them from being registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bradador.ggeneration.broadcast.STATE_CHANGED");
			filter.addAction("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradador.ggeneration.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradador.ggeneration.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradador.ggeneration.broadcast.ERROR");
			// With CATEGORY_DEFAULT in the filter, a broadcast matches when it carries no category
			// or only that one.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradador.ggeneration.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls before the service connects; onServiceConnected refreshes them
		// again.
		updatePlaybackUi();
	}

	/**
	 * Called when the activity is no longer visible
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio477257_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// A running cache sync is cancelled, and its onPostExecute ignores cancelled results.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)							// Detach from audio service
		{
			// bindRequested counts too, so a bind still waiting for its connection is undone.
			unbindService(playServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound)										// Detach from audio cache service
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)							// Release the audio service receiver
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)							// Release set ringtone handler
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)						// Release playlist manager receiver
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;

		// The spinner goes down when the screen leaves. onRestart shows it again through
		// expandPlaylist, and onCreate shows it while the manager is still expanding.
		hideRefreshProgress();
	}

	/**
	 * Perform any final cleanup before an activity is destroyed
	 * Cancels a pending track info request
	 */
	@Override
	protected void onDestroy()
	{
		// A running track info lookup is cancelled together with the activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		// The audio connection left audioService set after unbinding; this clears that last
		// reference.
		audioService = null;

		super.onDestroy();
	}
	//endregion Lifecycle Methods

	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
	 * @param savedInstanceState The array of saved values
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position of the track info text is written only while the dialog is showing.
		// Otherwise the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll view is looked up inside the inflated dialog content, not in the activity
			// layout.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Restores the saved instance state
	 * @param savedInstanceState SavedInstance Bundle
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called when the activity instance is retained across a configuration change
	 * @return the retained object
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Called when an activity launched for a result returns
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param data the result data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not used; the permission itself is checked again. If it is granted and a
		// request is still pending, the flow continues with the storage permission.
		if (requestCode == 50)				// Returning from the write settings screen
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					handleStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Still no WRITE_SETTINGS permission, so the request is dropped and the storage
				// step never runs.
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//region Action Events
	/**
	 * Called when a track in the list is clicked
	 * @param index The index of the item in the list that was clicked
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when a widget is clicked
	 * @param view the widget that was clicked
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service and starts the playlist's current
					// track, or track 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Example: with the cursor on 5, TRACK_INDEX 5 is sent; with no playlist, 0 is
					// sent.
					playIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and Stop go to the service whichever playlist it holds, unlike
					// Previous and Next below.
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					// audioService is non-null because isPlayingPlaylist required it.
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// When the service is not playing this playlist, Previous and Next only move
					// the playlist cursor and redraw the list; nothing starts playing.
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						// Next moves the cursor with the MANUAL reason, while Previous above calls
						// previous().
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the current state from
				// preferences.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * When context menu item is selected
	 * @param item the menu item that was selected
	 * @return bool result
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// Items built by onCreateContextMenu carry the track index as item id and the command as
		// group id; an item id of -1 goes to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		else            //  A playlist item context menu
		{
			/*
				1 = Ringtone
				2 = Notification
				3 = Alarm
				4 = Share
				6 = Track Info
				11 = Download Track And Play
				12 = Download Track
				13 = Cancel Download
				14 = Play Track
				15 = Play Track
				16 = Pause
				17 = Stop
				18 = Reset Position
				19 = Delete Cached Item
			 */
			switch (item.getGroupId())
			{
				case 1:               // Ringtone
				{
					// Setting a sound needs WRITE_SETTINGS first and then the storage permission.
					// requestWriteSettingsPermission resumes through onActivityResult.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}

					break;
				}
				case 2:               // Notification sound
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}

					break;
				}
				case 3:               // Alarm sound
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}

					break;
				}
				case 4:                // Share
				{
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);

							if (audioItem != null)
							{
								// An item with neither a title nor a URI gives empty text, which
								// falls back to the app name below.
								String messageText = buildNowPlayingText(audioItem);

								if (messageText.length() == 0)
								{
									messageText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Begin the share activity, if there was no error
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				}
				case 6:             // Show track info
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// The lookup itself starts in onPrepareDialog when dialog 3 is shown.
							pendingInfoItem = audioItem;
							showDialog(3);							// Show "waiting for track info" dialog

						}
					}
					break;
				}
				case 11:                // Download the track and play it when done
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code. With flags 0, a
							// PendingIntent that differs from an existing one only in its extras
							// returns the existing one unchanged, so a reused code would replay an
							// earlier track's play request.
							int playRequest = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.bradador.ggeneration.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);

							if (playlist != null)
							{
								playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_MANAGER_PREFIX", Audio477257_PlaylistManager.getActionPrefix());

							// An empty title is left out of the extras.
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.bradador.ggeneration.extra.TITLE", title);
							}

							Intent loadIntent = Audio477257_PlaylistManager.createLoadIntent(this, "Audio477257_playlist.json");
							// The service is given a way to reload this activity's saved playlist,
							// from the same file used by loadPlaylist.
							playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent action = PendingIntent.getService(this, playRequest, playIntent, 0);
							if (action != null)
							{
								// With the cache service bound, the download is requested
								// directly. Otherwise the same request goes out as a DOWNLOAD
								// intent that starts the service.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, action);
								}
								else
								{
									Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", true);
									intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT", action);

									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case 12:				// Download the file
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
								// AUTOPLAY false asks for the download only; group 11 sends true
								// together with a play intent.
								intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}

					break;
				}
				case 13:				// Cancel download
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);

							if (audioItem != null)
							{
								// Cancelling needs the bound cache service; without it, nothing is
								// sent.
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}

					break;
				}
				case 14:				// Play the track
				case 15:
				{
					playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case 16:				// Pause
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

							// Pause, stop and reset act on the service only when it plays this
							// playlist and the index is playable.
							if (isLoadedPlaylist && playlist.isCurrentIndex(itemId))
							{
								audioService.startIndex = 0;
								audioService.setPlayWhenReady(false);

								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}

					break;
				}
				case 17:				// Stop
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

							if (isLoadedPlaylist && playlist.isCurrentIndex(itemId))
							{
								audioService.startIndex = 0;
								audioService.setPlayWhenReady(false);

								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}

					break;
				}
				case 18:				// Reset the playback position
				{
					if (audioService != null && playlist != null)
					{
						boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Example: the service is on this playlist and isCurrentIndex holds for
						// row 3. Resetting row 3 seeks to 0 and zeroes its cached progress. For
						// any other row, only the cached progress is zeroed, and only with the
						// cache service bound.
						boolean isLoadedTrack = isLoadedPlaylist && playlist.isCurrentIndex(itemId);

						boolean updateUI = false;

						if (isLoadedPlaylist && isLoadedTrack)
						{
							audioService.startIndex = 0;
							audioService.setPlayWhenReady(false);

							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(itemId), 0);
							}

							updateUI = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(itemId), 0);
							updateUI = true;
						}

						if (updateUI)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				case 19:				// Delete cached file
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// Without the cache service, the deletion goes out as a DELETE
								// intent, the same pattern as downloads.
								audioCacheService.deleteCached(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}
				default:
				{
					// Unknown groups go to the base class; every handled group returns true even
					// if nothing was done.
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}
	}

	/**
	 * Called when the menu button is pressed or an option button is clicked by the user.
	 * @param item the item that was selected by the user.
	 * @return True to consume the selection, false to propagate it to the next handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first, so refreshPlaylistView scrolls back to it
				// after the expansion arrives.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case R.id.share:
			{
				String messageText = "";

				// Share text uses the service's track when there is one, then the playlist's
				// current item, and finally the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();

					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							messageText = getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (messageText.length() > 0)
						{
							messageText += " ";
						}

						// Remote tracks append their URI, after a space when text comes before it.
						messageText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// buildNowPlayingText already wraps its text in listening_to, so it is not
					// wrapped again.
					messageText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (messageText.length() == 0)
				{
					messageText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);

				// The share always goes out, because the text falls back to the app name and is
				// never empty.
				startActivity(shareIntent);

				processed = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					// Repeat items need a playlist; without one they are not consumed and go to
					// the base class.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}

				break;
			}
			case R.id.shuffle_mode_on:
			{
				// Shuffle items are not marked processed, so they are also passed to the base
				// class.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				processed = true;
				break;
			}
			default:
			{
				break;
			}
		}

		if (!processed)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Initialize the contents of the Activity's standard options menu
	 * @param menu the options menu in which you place your items
	 * @return true if you want the menu to be displayed, else false
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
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
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. refreshMenuItem is kept so later
		// progress calls can reach it, and a spinner requested earlier is shown now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWanted)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Prepare the Screen's Standard Options Menu to be displayed
	 * @param menu the options menu as last shown or first initialized by onCreateOptionsMenu()
	 * @return true for the menu to be displayed; if you return false it will not be shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update playlist mode sub-menu
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				// The checked radio entries follow the preferences; a repeat mode with no entry
				// leaves OFF checked.
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		// Update repeat mode sub-menu
		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{

				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						menuId = R.id.repeat_mode_all;
						break;
					}
				}

				menuItem = subMenu.findItem(menuId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an audio item, returns the "listening to" text to share
	 * @param item The audio item
	 * @return the text
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		// Example: title "Intro", artist "Band", no album or year, and remote URI u give
		// listening_to applied to "Intro (Band) u". With no title the URI alone is used; with
		// neither, the result is empty.
		if (item != null)
		{
			String text = item.title;

			// First part is the title
			if (text != null && text.length() > 0)
			{
				// Metadata fields
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					// Example: album A and year 1999 with no artist append " (A, 1999)" to the
					// title.
					text += " (";

					// Metadata order is album, artist, year, joined with ", ".
					if (hasAlbum)						// We have album
					{
						text += album;

						if (hasArtist)
						{
							text += ", " + artist;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)					// We have artist
					{
						text += artist;

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				// Add the URL if it's anything other than a local file track
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}

				nowPlayingText = text;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}

		// listening_to is applied here, so callers get either the full sentence or an empty
		// string.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Creates the dialog with the given ID
	 * @param id the ID of the dialog to create
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		Dialog.OnCancelListener onCancelListener;
		DialogInterface.OnClickListener onClickListener;

		switch (id)
		{
			case 2:                     // The track info dialog
			{
				// Inflated on each dialog creation and kept in trackInfoView, which
				// onPrepareDialog fills and onSaveInstanceState reads.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						// Any button or cancel ends the track info display, so it is not restored
						// after recreation.
						showingTrackInfo = false;
					}
				};

				onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, onClickListener)
					.setOnCancelListener(onCancelListener)
					.create();

				break;
			}
			case 3:						// The track info progress dialog that lets user cancel
			{
				String message;
				// A ProgressDialog can be cancelled by default, so the back key cancels it and
				// reaches cancelListener.
				ProgressDialog progressDialog = new ProgressDialog(this);
				DialogInterface.OnCancelListener cancelListener;

				message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);

				cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the wait cancels the lookup and removes the dialog, so the
						// next request creates it anew.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				};

				progressDialog.setOnCancelListener(cancelListener);

				dialog = progressDialog;

				break;
			}
			default:
			{
				// Ids other than 2 and 3 are built by the base class.
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Called when we have a dialog to prepare for presenting
	 * @param id the ID of the dialog to prepare
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:                     // The track info dialog
			{
				// Each optional section, with its heading and divider, is shown only when its
				// field is non-empty.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView;
						View heading;

						// The title row is always shown, with the track_has_no_title string when
						// the title is empty; only the sections below can be hidden.
						textView = trackInfoView.findViewById(R.id.title_text);

						if (textView != null)
						{
							String text = trackTitle;

							if (text == null || text.length() <= 0)
							{
								text = getString(R.string.track_has_no_title);
							}

							textView.setText(text);
						}

						// Artist
						heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);

						textView = trackInfoView.findViewById(R.id.artist_text);

						if (trackArtist != null && trackArtist.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// Album
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);

						textView = trackInfoView.findViewById(R.id.album_text);

						if (trackAlbum != null && trackAlbum.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// Year
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);

						textView = trackInfoView.findViewById(R.id.year_text);

						if (trackYear != null && trackYear.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// Shoutcast additional info
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);

						textView = trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackShoutcast != null && trackShoutcast.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// Description
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = trackInfoView.findViewById(R.id.description_text);

						if (trackDescription != null && trackDescription.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackDescription);
								textView.setVisibility(View.VISIBLE);

								// Scroll the description region
								ScrollView scrollView;

								// Restore scroll position
								scrollView = trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									// Posted so the scroll runs after the new text has been laid
									// out.
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											// trackInfoScrollY is read when the runnable runs, not
											// when it is posted.
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

					}
				}

				break;
			}
			case 3:						// "Getting info" waiting dialog
			{
				// onPrepareDialog runs every time dialog 3 is shown, so each showDialog(3) starts
				// a fresh lookup for pendingInfoItem.
				if (pendingInfoItem != null)
				{
					if (pendingInfoItem.type.isLiveStream())
					{
						// A live stream whose URI equals lastBadStreamUri skips the network lookup and
						// shows the basic info at once.
						if (isNewStreamUri(pendingInfoItem.uri))		// This URL is not the last one known to be bad
						{
							AudioItem item = pendingInfoItem;

							TrackInfoAudioCallback listener;
							listener = new TrackInfoAudioCallback(this, item);
							StreamInfoTask task;
							task = new StreamInfoTask(listener);
							infoTask = task;
							// The item's URI is the task's only argument; the callback keeps the
							// item for when the result arrives.
							task.execute(item.uri);
						}
						else
						{
							// showTrackInfo posts its work to the main handler, so the dialog
							// change happens after this prepare returns.
							showTrackInfo(pendingInfoItem, ShoutcastInfo.empty());
						}
					}
					else				// The item is not a live stream
					{
						AudioItem item = pendingInfoItem;
						TrackInfoMetadataListener listener;
						// One listener serves both the asset task and the file task.
						listener = new TrackInfoMetadataListener(this, item);

						if (item.isAsset())
						{
							AssetMetadataTask task;
							task = new AssetMetadataTask(listener);
							infoTask = task;

							try
							{
								String uri = item.uri;
								// Asset tracks are resolved relative to the playlist folder when
								// one is set.
								String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder))
								{
									// Example: folder music and uri a.mp3 open the asset
									// music/a.mp3.
									uri = playlistFolder + "/" + uri;
								}

								AssetFileDescriptor fd;
								// openFd throws an IOException for a missing or compressed asset,
								// and the fallback below then runs.
								fd = getAssets().openFd(uri);

								// AssetMetadataTask closes this descriptor when it finishes.
								task.execute(fd);
							}
							catch (IOException e)
							{
								// An unreadable asset ends the lookup, and the info dialog shows
								// the item's title and description only.
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;

								if (mainHandler != null)
								{
									// Posted rather than run, so it takes effect after this
									// prepare returns.
									mainHandler.post(new TrackInfoFallback(this, item));
								}
							}
						}
						else				// The track is not an asset
						{
							FileMetadataTask task;
							task = new FileMetadataTask(listener);
							infoTask = task;
							// Tracks that are not assets pass their URI string straight to the
							// file task.
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item to look up, the waiting dialog is removed and a toast says so, on
					// the main thread.
					if (mainHandler != null)
					{
						mainHandler.post(new TrackInfoErrorToast(this));
					}
				}
			}
		}
	}

	/**
	 * Callback to reply to Android system for the result of a permission check request
	 * @param requestCode The request code we created
	 * @param permissions An Array of permissions that were requested
	 * @param grantResults An array of the permission results
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Denied or empty results do nothing. The pending request is cleared after every result,
		// including codes passed to the base class.
		switch (requestCode)
		{
			case 1:					// Ring tone,
			{
				// Only the first result is checked, since each request asks for a single
				// permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The permission callback carries no track index, so the one saved by
					// handleStoragePermission is used.
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:					// Notification sound,
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:					// Alarm sound,
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// No request is pending now
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns the activity's event name for the current activity
	 * @return the event name
	 */
	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Requests the WRITE_SETTINGS permission via the system settings screen
	 * @param requestCode the request code
	 * @param trackIndex the track index
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// Save request info
		permissionRequestCode = requestCode;
		// Saved so onActivityResult can continue the same request after the settings screen.
		pendingTrackIndex = trackIndex;

		// Display message box
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the WRITE_SETTINGS page for this package; request code 50 routes
						// the return to onActivityResult.
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS,
								Uri.parse("package:com.bradador.ggeneration"));

						startActivityForResult(intent, 50);

						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					case DialogInterface.BUTTON_NEUTRAL:
					default:
					{
						permissionRequestCode = -1;				// No request is pending now
						pendingTrackIndex = -1;

						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;						// No request is pending now
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message,
				listener,
				cancelListener);
	}

	/**
	 * Gets name for ring/notification/alarm
	 * @param ringtoneType the type to get the name for
	 * @return the name for displaying
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameResID;

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:			// ringtone
			{
				nameResID = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:		// notification sound
			{
				nameResID = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:			// alarm sound
			{
				nameResID = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(nameResID);
	}

	/**
	 * Shows a confirmation dialog
	 * @param message the message to display in the dialog
	 * @param onClickListener the action to perform when a button is clicked
	 * @param onCancelListener the action to perform when canceled
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// One click listener serves both buttons and tells them apart by the button code it
		// receives; cancelling goes to the separate cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);

		builder.create().show();
	}
	//endregion Action Events
}
