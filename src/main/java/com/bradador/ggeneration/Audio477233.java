/*
 * Shows a fixed audio playlist in a RecyclerView, drives playback through a bound AudioService,
 * and keeps the per-track status of a bound AudioCacheService in step with what the player is
 * doing. The playlist is either built at once from resource arrays or, when expandable, obtained
 * from the Audio477233_PlaylistManager service. That service answers LOAD, EXPAND and SAVE
 * commands with local broadcasts handled by PlaylistManagerReceiver. Playback commands go out as
 * startService intents, and state, position and title changes come back through
 * AudioServiceReceiver to update the controls bar. Service bindings and receivers are set up in
 * onStart and released in onStop. Ringtone, notification and alarm actions first pass a
 * write-settings check and then a storage-permission check, with the pending request carried in
 * two fields between callbacks.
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
 * The activity is its own listener three times over: for the control buttons, and as both the
 * item-click and context-menu listener that refreshPlaylistAdapter hands to the PlaylistAdapter.
 * The context menu encodes the track index as the item id and the action as the group id.
 */
public class Audio477233 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Stays -1 until onCreate resolves it, and is then passed to AppNameResolver.getAppName when a
	 * share message has nothing better to say.
	 */
	int appNameResId = -1;
	private String statusText;
	private int toolbarColor;

	/**
	 * Request code and playlist index of a ringtone, notification or alarm action that is waiting
	 * on a dialog, the system write-settings screen or a permission result. Both are -1 when
	 * nothing is pending, and every path that ends the wait resets both together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * When the service already holds the same playlist, this field is replaced by the service's
	 * instance, so the activity and the service then share one current index and playback state.
	 */
	private Playlist playlist;
	private CacheEventSink pendingCacheTask;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	/**
	 * Both start with the same value. applyToolbarTheme replaces activeColor when it gets a colour
	 * or can resolve the toolbar theme, and it derives inactiveColor from activeColor. activeColor
	 * tints the transport buttons and time texts, and inactiveColor tints shuffle and repeat when
	 * they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean startPlaybackPending;
	/**
	 * Restored from the saved state. It decides whether onCreate asks the playlist manager or
	 * builds the playlist locally, whether onStop saves the playlist, and whether onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Both are kept across recreation through the saved-state bundle. The scroll offset is only
	 * refreshed from the live dialog in onSaveInstanceState, and it is reapplied after layout in
	 * onPrepareDialog.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Text shown by DLG_TRACK_INFO. showTrackInfo or the track-info helper classes fill these
	 * fields, onPrepareDialog copies them into the dialog, and an empty or null value hides that
	 * section of the dialog.
	 */
	String  trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * The metadata lookup now running, if any. Cancelling the progress dialog and onDestroy both
	 * cancel it, and showTrackInfo and resetTrackInfo clear it when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It must be set before
	 * showDialog(DLG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start the
	 * lookup. It is saved across recreation, and a restored value counts as restoring track info
	 * in onCreate.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Compared by isNewStreamUri and saved under the key "LastBad7Html".
	 */
	volatile String lastBadStreamUri;
	/**
	 * serviceBound becomes true only once the connection callback runs. bindRequested covers the
	 * gap between bindService and that callback, so onStart and playTrack do not bind twice, and
	 * onStop unbinds when either flag is set.
	 */
	private boolean cacheServiceBound;
	private boolean retainingConfiguration;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * These flags start true. They decide which entries onCreateContextMenu adds and whether the
	 * matching onContextItemSelected branches act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareMenuEnabled = true;
	private AudioService audioService;
	/**
	 * Runs each time the player service binds. It adopts or hands over a playlist, resumes the
	 * paused-time blink and starts any playback requested through the launching intent.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls first, so the bar shows the service's current track before
			// any new track is started below.
			updatePlaybackUi();

			// Picks the blink back up when the activity returns while the service is paused on
			// this same playlist. Otherwise the elapsed time would stay solid.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// If the service already holds the same playlist, use its instance
				// so the current index is preserved.
				Playlist target = audioService.getPlaylist();
				// With a non-empty service playlist that matches, the service's instance is
				// adopted, so its current index wins. A non-empty service playlist that does not
				// match is left alone. Only a null or empty service playlist gets this activity's
				// playlist handed to it.
				if (target != null && target.size() != 0) {
					if (playlist.isSamePlaylist(target)) {
						playlist = target;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(target);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}

				// autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra. It is reset to
				// -1 after use so a later reconnection does not start the same track again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// Both indicators are read from the shared preferences rather than from the service,
			// so they show the user's stored choice.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Looked up lazily by id. updatePlayPauseButtons keeps one of the two visible and the other
	 * gone.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * Sends a play command for the given track index to the audio service.
	 *
	 * @param index Index of the item to be played.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the playlist is handed to the service, so the playlist the
			// service receives already points at the chosen track.
			playlist.setCurrentIndex(index);
		}

		// The adapter lookup doubles as a bounds check. An index that maps to no item, or a
		// missing adapter or service, makes the call do nothing beyond the index change above.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);
			// The play intent addresses the service's own class and action, with the chosen index
			// in the TRACK_INDEX extra. startService keeps the service running past this
			// activity's binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);

			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;

			// If the service is not bound yet, the same intent is used to bind it.
			// onServiceConnected then refreshes the UI, so updatePlaybackUi is only called
			// directly when already bound.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * On connect, points the cache service at its data files and starts a CacheSyncTask that
	 * reconciles every playlist item's cache entry with storage and with the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Audio477233_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The activity reference must be set before execute, because doInBackground reads the
			// playlist and both service references through it.
			cacheSyncTask.activity = Audio477233.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Forgets the cache binding. CacheSyncTask and the context-menu actions then fall back
			// to their paths for a missing cache service.
			pendingCacheTask = null;
		}
	};
	/**
	 * Views cached on first use by the setters below. onStop and playTrack null some of them so
	 * they are found again in the current layout.
	 */
	private TextView currentTimeView;
	private TextView durationView;
	private TextView titleView;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Created on the thread that builds the activity, so runnables posted from the track-info
	 * lookups run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private SeekBar seekBar;
	private int autoPlayTrackIndex = -1; // set by intent. If >=0, start playing this track.
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int displayRotation = -1;
	/**
	 * Set when a refresh animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is created, and it is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. Only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	// Blinks the elapsed time while playback is paused.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Flips the elapsed-time view on each tick. blinkVisible starts false, so the first tick
		// hides the text and the second shows it again. stopBlink forces it back to visible.
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Refreshes the seek bar and elapsed time from the service once a second. It re-posts itself
	 * only while the service reports playing, so pausing or stopping ends the loop after one more
	 * tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the time text then reads
					// "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int index) {
		// A negative index, such as RecyclerView's no-position value of -1, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio477233_activity_title);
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
		// Delegates to one ParentReachability shared by all instances of this activity, checked
		// for the "material" style.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen launched by
		// requestWriteSettingsPermission. If the permission is now granted, the remembered action
		// continues with the storage check. If not, the remembered request is dropped. super still
		// receives every result.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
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
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play needs a bound service. It hands over this playlist and resumes at the
			// playlist's current index, or 0 without a playlist, with player type 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is playing this playlist, prev and next go to the service.
			// Otherwise they only move the local selection and redraw the list, and a missing
			// playlist gets an error toast.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// An invalid index or missing playlist leaves the menu empty. Every entry uses the track
		// index as its item id so onContextItemSelected can recover the track.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report a phone radio; see
		// isCellularPhone.
		if (ringtoneEnabled && isCellularPhone()) {
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateContextMenu, and -1 marks items that did
		// not come from that menu. Most branches return true at once; only PLAY_NOW/RESUME and a
		// successful DOWNLOAD_AND_PLAY fall through to the code after the switch.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
			case MENU_GROUP_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// pendingTrackInfoItem is set before showDialog, because onPrepareDialog
						// reads it to pick the stream, asset or file lookup.
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Ringtone, notification and alarm each need write-settings access first. When
					// it is already granted, the storage-permission step runs at once; otherwise
					// the user is sent through the settings screen and onActivityResult resumes
					// the flow.
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
					}
				}
				return true;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					}
				}
				return true;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					}
				}
				return true;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns an empty string for an item with neither
							// title nor uri, and the app name stands in.
							if (message.length() == 0) {
								String appName = AppNameResolver.getAppName(this, appNameResId);
								message = getString(R.string.listening_to, appName);
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
					}
				}
				return true;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items qualify. The cache service receives a
					// PendingIntent that starts AudioService on this track, so playback can begin
					// once the download finishes.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so that
						// PendingIntents built from otherwise equal intents are not matched to one
						// another.
						int requestId = IdGenerator.next();

						Playlist restorePlaylist = playlist;
						String streamTitle = audioItem.title;

						// Prepare PendingIntent to start the audio player
						Intent playIntent = new Intent("com.bradador.ggeneration.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.bradador.ggeneration.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
						if (restorePlaylist != null) {
							playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_ID", restorePlaylist.id);
						}

						playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_MANAGER_PREFIX", Audio477233_PlaylistManager.getPrefix());
						if (streamTitle != null && !streamTitle.isEmpty()) {
							playIntent.putExtra("com.bradador.ggeneration.extra.TITLE", streamTitle);
						}

						// Prepare PendingIntent to reload our playlist
						Intent restoreIntent =
								Audio477233_PlaylistManager.newLoadIntent(
										this,
										"Audio477233_playlist.json");

						PendingIntent restorePendingIntent;
						restorePendingIntent = PendingIntent.getService(
								Audio477233.this,
								IdGenerator.next(),
								restoreIntent,
								0);
						playIntent.putExtra("com.bradador.ggeneration.extra.PLAYLIST_LOAD_INTENT", restorePendingIntent);
						PendingIntent playPendingIntent = PendingIntent.getService(
								this, requestId, playIntent, 0);
						// When the cache service is bound it gets the call directly. Otherwise a
						// DOWNLOAD command with the autoplay PendingIntent is sent to it through
						// startService.
						if (playPendingIntent != null) {
							AudioCacheService service = audioCacheService;
							if (service != null) {
								service.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								// the cache service is not bound, so send the download as a command
								Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", true);
								intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							break;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						AudioCacheService service = audioCacheService;
						// Queues the download without autoplay, through the bound service or a
						// DOWNLOAD command when unbound.
						if (service != null) {
							service.queueDownload(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case MENU_GROUP_PLAY_NOW:
			case MENU_GROUP_RESUME:
				playTrack(index);
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the service holds this same playlist and the chosen
				// row is its current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case MENU_GROUP_RESET:
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					// For the service's current track the player also seeks to 0. Either way the
					// cache service's stored progress for that uri is reset, provided it is bound,
					// and the list is redrawn only if something was reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						progressReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						progressReset = true;
					}

					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case MENU_GROUP_DELETE_DOWNLOADED_CONTENT:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						AudioCacheService service = audioCacheService;
						// Deletes the cached copy, directly or through a DELETE command when the
						// cache service is not bound.
						if (service != null) {
							service.deleteCached(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.bradador.ggeneration.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bradador.ggeneration.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager is kept for registering and unregistering the three receivers in onStart and
		// onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		Intent intent;

		setToolbarTitle(R.string.Audio477233_activity_title);

		{	ViewStub stub = findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				// NO_ID makes the inflated root keep the id from its own layout instead of taking
				// one from the stub. onToolbarSwatchReady looks the controls up by that id.
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				// When inflation yields no view, the stub is hidden so no empty space remains for
				// the controls.
				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}
		}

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

		ImageButton imageButton;
		imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true); // item change doesn't affect RecyclerView size
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not resolved yet. The id is later passed to AppNameResolver when sharing.
		if (appNameResId == -1) {
			appNameResId = AppNameResolver.resolveId(this);
		}

		// True when the track-info dialog was showing or a lookup was pending at recreation.
		// loadPlaylist then gets a max age of 0 instead of a day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {

			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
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
			// Puts the last status line back into the title view right away rather than waiting
			// for the service to reconnect.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		intent = getIntent();
		if (intent != null) {
			// A track index passed by the launching intent. It is consumed by onServiceConnected
			// or refreshPlaylistAdapter, whichever sees a playlist and service first.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		if (!Audio477233_PlaylistManager.isLoading(this)) {
			// If the playlist needs expansion, we will wait for the PlaylistManager service
			// to load it. Otherwise, start now.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio477233_track_types, R.array.Audio477233_track_files);
			if (playlistExpandable) {
				// Only expandable playlists get the refresh menu item. The max age is one
				// day; while the track-info dialog is shown or being restored, 0 is passed instead.
				needRefreshAction = true;
				// Always get a new playlist after 24 hours.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A non-expandable playlist is built at once from the file, title, description and
				// type resource arrays, with the stored shuffle and repeat modes, and the adapter
				// is attached immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio477233/playlist_907239_798737_477233";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this,
						R.array.Audio477233_track_files,
						R.array.Audio477233_track_titles,
						R.array.Audio477233_track_descriptions,
						R.array.Audio477233_track_types);
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// If we're loading and this is the first activity creation, set needRefreshAction
			// so we will refresh the content after the state is updated.
			if (savedInstanceState == null) {
				// On a first creation while the manager is still loading, the flags are computed
				// here. On a recreation they were already restored from the bundle above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio477233_track_types, R.array.Audio477233_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio477233_PlaylistManager.isExpanding(this)) {
				// startRefreshAnimation queues the animation through startProgressWhenReady if the
				// menu item does not exist yet.
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarTheme derive the colours from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarTheme(-1); // default toolbar
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case DLG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset. Both OK and cancel clear
				// showingTrackInfo, so the dialog is not restored after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DLG_GETTING_TRACK_INFO: {
				// An indeterminate progress dialog shown while the lookup runs. Cancelling it
				// cancels the task and removes the dialog, so the next request builds a fresh one.
				// That happens only while a task exists.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}

			default:
				return super.onCreateDialog(dialogId);
		} // switch (dialogId)
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;

		// The share item is pinned to the toolbar with a share icon; when sharing is off it is
		// removed.
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) { item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); item.setIcon(R.drawable.ic_share_black_24dp); }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and a queued refresh
		// animation starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running lookup is cancelled so its result does not reach a destroyed activity, and
		// both references are dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean done = false;
		switch (id) {
			case R.id.refresh:
				// Refresh first saves the list position, then asks the manager to expand the
				// playlist again. The result arrives as a PLAYLIST_EXPANDED broadcast.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				done = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				done = true;
				break;
			case R.id.share:
				String message = "";
				// The share text prefers the service's now-playing title, unless it is the
				// no-track text, and adds the uri for remote items. Otherwise it describes this
				// playlist's current item. As a last resort it names the app.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					String appName = AppNameResolver.getAppName(this, appNameResId);
					message = getString(R.string.listening_to, appName);
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(share);
				done = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			// The shuffle cases leave done false, so the item is also passed to super and its
			// result is returned. The repeat cases are handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); done = true; }
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); done = true; }
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); done = true; }
				break;
			default:
				break;
		}

		if (!done) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state whenever the activity leaves the foreground,
		// so refreshPlaylistAdapter can scroll back later.
		savePlaylistState();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DLG_TRACK_INFO) {
			// Each optional section, artist, album, year, shoutcast and description, shows its
			// heading, divider and text together only when its field is non-empty, and hides all
			// three otherwise. An empty title falls back to the track_has_no_title text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;
				titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading, artistLine;
				TextView artistText;
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}

				View albumHeading, albumLine;
				TextView albumText;
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}

				View yearHeading, yearLine;
				TextView yearText;
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}

				View shoutcastHeading, shoutcastLine;
				TextView shoutcastText;
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}

				View descriptionHeading, descriptionLine;
				TextView descriptionText;
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
					}
					else {
						// Without a description text view there is nothing to scroll, so the
						// scroll restoration below is skipped.
						return;
					}

					// Set the scroll position once the ScrollView has been laid out.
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
				else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		}
		else if (dialogId == DLG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams use StreamInfoTask, other items a metadata task. An asset is opened
				// through the asset manager, and a file is read by its uri.
				if (audioItem.type.isLiveStream()) {
					// lastBadStreamUri holds the last stream URI whose info came back null. A request
					// for that URI skips the network and shows empty info.
					if (isNewStreamUri(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio477233_StreamInfoListener(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = audioItem;
					MetadataListener retriever = new Audio477233_MetadataListener(this, audioItem);

					if (audioItem.isAsset()) {
						AssetMetadataTask retrievalTask = new AssetMetadataTask(retriever);
						trackInfoTask = retrievalTask;
						try {
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes asset names. For example, folder
							// "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
							// folder leaves "a.mp3".
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							retrievalTask.execute(getAssets().openFd(assetName));
						}
						catch (IOException ioe) {
							// If the asset cannot be opened, the lookup state is cleared and the
							// info dialog shows the item's title and description only.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio477233_TrackInfoFallback(this, audioItem));
							}
						}
					}
					else {
						FileMetadataTask retrievalTask = new FileMetadataTask(retriever);
						trackInfoTask = retrievalTask;
						retrievalTask.execute(audioItem.uri);
					}
				}
			}
			else {
				// Get back on the UI thread
				if (uiHandler != null) {
					// With no pending item there is nothing to look up, and an error toast is
					// posted instead.
					uiHandler.post(new Audio477233_TrackInfoErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Each time the menu is shown, the checked shuffle and repeat sub-items are set
				// from the stored modes, so they follow changes made with the indicator buttons.
				MenuItem submenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedItemId;
				switch (repeatMode) {
					case ONE_TRACK:	selectedItemId = R.id.repeat_mode_single;	break;
					case ALL_TRACKS:selectedItemId = R.id.repeat_mode_all;		break;
					default:		selectedItemId = R.id.repeat_mode_off;		break;
				}

				MenuItem submenuItem = subMenu.findItem(selectedItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}


		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				// Request codes 1 to 3 map to the three RingtoneManager types, and the track comes
				// from the index remembered before asking. A denial does nothing, and the pending
				// fields are cleared after every result.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. EXPANDED status triggers a new
		// expansion, SAVED status a load with a one-day max age, and other statuses nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio477233_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start; the intents below still pass player type 0.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the player with a START action. bindRequested stops a second bind before the
		// connection callback arrives, and onStop releases it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.bradador.ggeneration.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are registered with LocalBroadcastManager, so only broadcasts from inside
		// this app reach them. Each is created once per start and cleared in onStop, so starting
		// again does not register it twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradador.ggeneration.broadcast.STATE_CHANGED");
			filter.addAction("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradador.ggeneration.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradador.ggeneration.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradador.ggeneration.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradador.ggeneration.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradador.ggeneration.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Uses whatever audioService reference is held now; onServiceConnected refreshes the
		// controls again once the binding completes.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio477233_PlaylistManager.isSaving(this))
			savePlaylist();

		// The sync task is cancelled before the cache service is unbound, so its loop stops
		// between items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// The views are dropped so the next lookup finds them again in the current layout.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int widgetColor) {
		// A background of -1 means no swatch colour. The controls bar is found by
		// R.id.music_controls only because onCreate kept the inflated root's own id.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(widgetColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean isNewStreamUri(String uri) {
		// A null uri counts as not new, as does the stored uri. For example, if lastBadStreamUri
		// is "s1", then "s1" returns false and "s2" returns true.
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's events do not alter these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.bradador.ggeneration.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bradador.ggeneration.extra.STATE");
				intent.getIntExtra("com.bradador.ggeneration.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name. A null or unknown name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and resets progress to zero. Stopped also
					// clears a status line that is not the no-track text. Playing refreshes
					// everything. Paused shows the play button and starts the blink. Every state
					// change then redraws the list so row icons follow.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// clear the status line
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
						updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bradador.ggeneration.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.bradador.ggeneration.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.bradador.ggeneration.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bradador.ggeneration.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no-track text. A non-empty text that arrives
				// while the service is stopped clears the line instead, unless it already shows
				// no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Clear the status line when playback is stopped.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.bradador.ggeneration.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing so far
			}
			else if ("com.bradador.ggeneration.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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

	private String getSetTypeLabel(int type) {
		// Gives the user-facing label used in error toasts for the three RingtoneManager types;
		// any other type throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setRingtoneForItem(int index, int type) {
		// Checks, in order, that external storage is mounted, a playlist exists, the index is
		// valid, the item is not a live stream, and, for ringtones, that the device has a phone
		// radio. Each failed check ends in a toast. Only when all pass does SetRingtoneService
		// receive the item, the folder and the type.
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						CharSequence text = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else {
						boolean skipSetter = false;
						if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							skipSetter = true;
						}

						if (skipSetter) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.bradador.ggeneration.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.bradador.ggeneration.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void stopBlink() {
		// Does nothing until the time view has been looked up, and it leaves the view visible
		// after stopping.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is, in the activity's private
			// preferences. refreshPlaylistAdapter scrolls back to it. commit writes synchronously
			// before returning.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences != null ? sharedPreferences.edit() : null;
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putInt("listIndex", index);

				if (playlist != null) {
					sharedPreferencesEditor.putString("playerState", playlist.playbackState.name());
					sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				sharedPreferencesEditor.commit();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both references exist and the service's playlist is the same playlist as
		// this one; most UI updates and controls depend on this check.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	void showTrackInfo(AudioItem audioItem, ShoutcastInfo currentInfo) {
		// The lookup state is cleared at once; the dialog work is posted to the UI thread because
		// callers may run elsewhere.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			final ShoutcastInfo info = currentInfo;
			final AudioItem item = audioItem;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					String shoutcastString;
					// With stream info the title gains the current song after a blank line: title
					// "Radio" and song "Live" give "Radio", an empty line, then "Live". The
					// listener counts and bitrate are joined line by line. The empty marker is
					// compared by reference.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						shoutcastString =
                                getString(info.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcastString = "";
					}
					trackInfoShoutcast = shoutcastString;
					// Streams carry no artist, album or year, so those sections are cleared and
					// hidden, and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	// The track-info helpers Audio477233_MetadataListener and Audio477233_TrackInfoFallback call these three while they fill DLG_TRACK_INFO.
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void bindTrackInfo() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		// Nothing to get ready: onPrepareDialog fills DLG_TRACK_INFO from the fields.
	}

	private void loadPlaylist(long maxAgeMs) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no usable
		// file exists, in which case the receiver expands instead. A max age of 0 is passed while
		// track info is being restored.
		Intent intent = new Intent("com.bradador.ggeneration.Audio477233.PlaylistManager.action.LOAD", null, this, Audio477233_PlaylistManager.class);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477233_playlist.json");
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the local playlist, the indicator and the "REPEAT_MODE"
		// preference. A null or empty message shows no toast, which is how the menu path stays
		// silent.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor preferencesEditor = preferences != null ? preferences.edit() : null;
		if (preferencesEditor != null) {
			preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
			preferencesEditor.commit();
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Always set the mode to the current playlist;
		// shuffle the service's playlist only if its tracks differ.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor preferencesEditor = preferences != null ? preferences.edit() : null;
		if (preferencesEditor != null) {
			// Stored under "PLAYLIST_MODE" in the same named preferences file as the repeat mode.
			preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
			preferencesEditor.commit();
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private SharedPreferences getPrefs() {
		// A named file, separate from the activity-private preferences that hold the list
		// position.
		return getSharedPreferences("com.bradador.ggeneration.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		// The stored name is parsed with valueOf, defaulting to OFF, and an unknown stored name
		// throws. The playlist, service and OFF fallbacks are used only when no preferences object
		// is returned.
		Playlist.RepeatMode mode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		// Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode mode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// True when the cached file of the given uri exists on storage.
	private boolean isCachedFileAvailable(String uri) {
		// False when the cache service is not set or the uri is null or empty.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getCachePath(uri)).exists();
	}

	/**
	 * Runs on a background thread and returns whether any cache entry changed, so onPostExecute
	 * knows to redraw the list. It reads the activity's fields through the activity reference,
	 * which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio477233 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updateUI = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = NetworkUtils.isCacheAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// With the player bound, each entry's keep flag is reconciled with whether caching
				// is allowed and the file exists. Queued downloads are re-queued, stale PLAYING or
				// STREAMING marks become STOPPED, and the item the player is on gets its live
				// status.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItemInService = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						boolean currentlyPlaying = audioItem.isSameTrack(currentItemInService);
						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.keep) {
								if (!(cacheAllowed && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setKeep(uri, false);
									updateUI = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (cacheAllowed && activity.isCachedFileAvailable(uri)) {
									activity.audioCacheService.setKeep(uri, true);
								}
								else {
									activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
								}

								updateUI = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!isCurrentPlaylist || !currentlyPlaying)) {
								activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STOPPED);
								updateUI = true;
							}
						}

						// Reflect the player's state on the item it is currently playing.
						if (isCurrentPlaylist && currentlyPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STREAMING);
								}
								else {
									activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								updateUI = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.PAUSED);
								updateUI = true;
							}
						}

					} // for
				}
				else {
					// Without the player, only the keep flag and finished downloads are
					// reconciled; playback marks are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.keep) {
								if (cacheAllowed && activity.isCachedFileAvailable(uri)) {
									continue;
								}
								activity.audioCacheService.setKeep(uri, false);
							}
							else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (cacheAllowed && activity.isCachedFileAvailable(uri)) {
									activity.audioCacheService.setKeep(uri, true);
								}
								else {
									activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
								}
							}
							updateUI = true;
						}
					} // for
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return updateUI;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean updateUI = (Boolean)o;
			// Redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && updateUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter and later calls swap its playlist. The list then
		// scrolls back to the row saved by savePlaylistState.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio477233));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// so a paused track of this playlist is not restarted. The requested index is consumed
			// either way.
			if (autoPlayTrackIndex >= 0) {
				boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (startPlaybackPending) {
				boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			startPlaybackPending = false;
		}
	}

	private void expandPlaylist() {
		// The playlist placed in the manager is built from the path, origin and stored modes only.
		// The resource array ids in the intent let the manager expand it, and it saves the result
		// to the playlist file afterwards.
		Intent intent = new Intent("com.bradador.ggeneration.Audio477233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477233_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio477233/playlist_907239_798737_477233";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio477233_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477233_track_files);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477233_track_titles);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477233_track_descriptions);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477233_track_types);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477233_playlist.json");
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent); // This returns immediately.
		// The animation stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.bradador.ggeneration.Audio477233.PlaylistManager.action.SAVE", null, this, Audio477233_PlaylistManager.class);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", "Audio477233_playlist.json");
		// Ensure the playlist service has the current playlist before saving it.
		Audio477233_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent); // This returns immediately.
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
		// does.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		boolean refreshItemNotReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshItemNotReady = false;
		}
		else {
			refreshItemNotReady = true;
		}

		// startProgressWhenReady ends up true only when the menu item was missing, so
		// onCreateOptionsMenu can start the animation later.
		startProgressWhenReady = refreshItemNotReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		// For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote
		// item appends a space and its uri. With no title the uri alone is used. Any non-empty
		// result is wrapped in the listening_to text, and an empty result stays empty.
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (track.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					nowPlaying = title + track.uri;
				}
				else {
					nowPlaying = title;
				}
			}
			else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = track.uri;
				}
			}
		}

		nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
		return nowPlaying;
	}

	private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionIndex) {
		// Remembers the action, then asks for confirmation. OK opens the system write-settings
		// screen for this package with request code 50, which onActivityResult handles. Cancel or
		// back clears the remembered action.
		this.pendingPermissionRequest = pendingPermissionRequest;
		this.pendingPermissionIndex = pendingPermissionIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.bradador.ggeneration"));
						startActivityForResult(intent, 50);
						break;
					default:
						Audio477233.this.pendingPermissionRequest = -1;
						Audio477233.this.pendingPermissionIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio477233.this.pendingPermissionRequest = -1;
				Audio477233.this.pendingPermissionIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 this permission is granted at install time, so the check passes.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
        }
        return true;
    }

	private void ensureStoragePermission(int requestCode, int index) {
		// Remembers the action first, because a permission result returns only the request code.
		// Without the permission, a rationale dialog or a direct request follows and
		// onRequestPermissionsResult finishes the job. With it, the action runs now and the
		// pending fields are cleared.
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field at click time, which still holds the code stored
							// above unless another path has reset it.
							ActivityCompat.requestPermissions(Audio477233.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;

						default:
							Audio477233.this.pendingPermissionRequest = -1;
							Audio477233.this.pendingPermissionIndex = -1;
							break;
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio477233.this.pendingPermissionRequest = -1;
					Audio477233.this.pendingPermissionIndex = -1;
				}
			};

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}

		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	private void showConfirmDialog(String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		// One Toast instance is reused, so quick repeated toggles replace its text instead of
		// queueing several toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTrackTitle(String message) {
		// statusText is kept even when the view is missing, because it is saved in the bundle and
		// compared against the no-track text elsewhere.
		statusText = message;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(message);
		}
	}

	private void applyToolbarTheme(int color) {
		// With -1, the active colour comes from the toolbar theme's primary text colour. If that
		// theme attribute does not resolve, activeColor keeps its previous value. The inactive
		// colour is the theme's secondary text colour derived from it, or the active colour when
		// there is no theme.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	private void updatePlaybackUi() {
		// Looks the seek bar up on every call, because onStop drops it.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With the service on this playlist, the bar spans the track's duration, and the title
			// is replaced only when it is unset or shows no-track. Position and total time are
			// filled in, and the once-a-second updater starts if playing. Otherwise every control
			// is reset to its idle state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					String durationText = duration != -1 ?
							TimeFormatter.format(duration) : "0:00";

					setTotalTimeText(durationText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service is on this
						// playlist; programmatic progress updates do not seek.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			// SHUFFLE keeps the current icon and uses the active colour; SEQUENTIAL resets the
			// icon and uses the inactive colour.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			// ONE_TRACK switches to the repeat-one icon. The final tint is the active colour for
			// ONE_TRACK and ALL_TRACKS and the inactive colour for OFF.
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	// Aligns a newly loaded playlist with the one held by the audio service
	// and hands it over to the service.
	private void syncWithServicePlaylist(Playlist target) {
		if (audioService != null && target != null) {
			// If the service holds a different playlist, it is left untouched. If it holds an
			// equal-but-distinct copy of the same playlist, the target takes over the service's
			// index when that index still points at the playing item, or otherwise the playing
			// item's index found by item and then by uri. The target also takes the service's
			// playback state before being handed over.
			Playlist source = audioService.getPlaylist();
			if (source != null) {
				Playlist.checkState();
				if (!source.isEqualTo(playlist)) {
					if (!source.isSamePlaylist(target)) {
						return;
					}

					int newIndex = source.getCurrentIndex();
					if (newIndex == -1 ||
							!AudioItem.areSameTrack(source.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							newIndex = target.indexOf(playingItem);
							if (newIndex == -1) {
								newIndex = target.indexOf(playingItem.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}

					if (target.isValidIndex(newIndex)) {
						target.setCurrentIndex(newIndex);
					}
				}

				target.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(target);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED replace the playlist with the manager's, reapply the stored
			// modes, sync it with the service and rebuild the list. NOT_LOADED starts an
			// expansion. Among error statuses, only ERROR_EXPANDING stops the refresh animation.
			String action = intent.getAction();

			if ("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service only if it has none or the same one.
				boolean activateNow = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the settings when refreshing the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistToLoad = Audio477233_PlaylistManager.getCurrentPlaylist();
				if (playlistToLoad != null) {
					playlist = playlistToLoad;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back through the manager, so the file matches
					// the modes just applied.
					savePlaylist();

					if (activateNow) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean activateNow = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistToLoad = Audio477233_PlaylistManager.getCurrentPlaylist();
				if (playlistToLoad != null) {
					playlist = playlistToLoad;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Update UI
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (activateNow) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.bradador.ggeneration.Audio477233.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String statusName = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status arrives as an enum name, and an unknown name makes valueOf throw.
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Group ids for the context menu, whose item id is the track index. They are a separate
	 * namespace from the dialog ids and permission request codes below, which reuse some of the
	 * same numbers.
	 */
	static final int MENU_GROUP_INFO = 6;
	static final int MENU_GROUP_RINGTONE = 1;
	static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	static final int MENU_GROUP_ALARM_SOUND = 3;
	static final int MENU_GROUP_SHARE = 4;
	static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int MENU_GROUP_DOWNLOAD = 12;
	static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	static final int MENU_GROUP_PLAY_NOW = 14;
	static final int MENU_GROUP_RESUME = 15;
	static final int MENU_GROUP_PAUSE = 16;
	static final int MENU_GROUP_STOP = 17;
	static final int MENU_GROUP_RESET = 18;
	static final int MENU_GROUP_DELETE_DOWNLOADED_CONTENT = 19;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DLG_TRACK_INFO = 2;
	static final int DLG_GETTING_TRACK_INFO = 3;

	/**
	 * Passed to the permission request and matched in onRequestPermissionsResult and
	 * ensureStoragePermission.
	 */
	static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	private void setTotalTimeText(String time) {
		if (durationView == null) {
			durationView = findViewById(R.id.time_total);
		}

		if (durationView != null) {
			durationView.setText(time);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing this activity's playlist; otherwise play
		// shows. Exactly one of the two is visible whenever both views exist.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
