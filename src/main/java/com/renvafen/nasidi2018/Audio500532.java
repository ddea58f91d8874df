/*
 * Runs an audio player screen: a RecyclerView of playlist tracks, a player bar with play, pause,
 * previous, next, shuffle and repeat controls, and a long-press menu of actions for each track.
 * Playback runs in AudioService and downloads in AudioCacheService. The activity binds to both in
 * onStart and unbinds in onStop; in between it drives them through service intents or direct
 * calls, and four local broadcast receivers feed their changes back into the player bar and the
 * list. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved as a JSON file by Audio500532_PlaylistManager, which hands it back through
 * its static current-playlist slot plus a broadcast. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both the local and the service playlist, while ringtone,
 * notification and alarm requests wait in pendingPermissionType and pendingTrackIndex until the
 * permission flows finish.
 */
package com.renvafen.nasidi2018;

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
 * onClick serves the player-bar buttons, and the two PlaylistAdapter interfaces deliver row taps
 * and row context-menu creation back to this activity.
 */
public class Audio500532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistRowClickListener, PlaylistAdapter.PlaylistCallback {

	private static boolean enabled = true;
	/**
	 * Consulted only by isParentReachable, with the "material" key, to decide whether the parent
	 * screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	int themeStyle = -1;
	private int toolbarColor;

	/**
	 * Holds one of the PERMISSION_TYPE constants while a sound-setting request waits for a
	 * permission answer, or -1 when nothing is pending. The same value doubles as the request code
	 * passed to requestPermissions, which is how onRequestPermissionsResult knows which sound type
	 * to set.
	 */
	private int pendingPermissionType = -1;
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_TYPE_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the pending sound request.
	 */
	private static final int REQUEST_CANWRITE_SETTINGS = 50;

	/**
	 * Playlist index of the track whose sound request is waiting on a permission, or -1 when none;
	 * it is always set and cleared together with pendingPermissionType.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Context menu group ids. Each menu item's id carries the track index and the group carries
	 * the action, so onContextItemSelected switches on the group. This class adds only the
	 * ringtone, notification, alarm, share and track-info groups itself; the download, playback
	 * and delete groups are handled there as well.
	 */
	private static final int TRACK_CONTEXT_GROUP_RINGTONE = 1;
	private static final int TRACK_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int TRACK_CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int TRACK_CONTEXT_GROUP_SHARE = 4;
	private static final int TRACK_CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int TRACK_CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int TRACK_CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int TRACK_CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int TRACK_CONTEXT_GROUP_STREAM = 14;
	private static final int TRACK_CONTEXT_GROUP_PLAY_FROM_CACHE = 15;
	private static final int TRACK_CONTEXT_GROUP_PAUSE = 16;
	private static final int TRACK_CONTEXT_GROUP_STOP = 17;
	private static final int TRACK_CONTEXT_GROUP_REPLAY = 18;
	private static final int TRACK_CONTEXT_GROUP_DELETE = 19;

	/**
	 * Tint colours for the player bar, overwritten by applyThemeColor. Active is used for play
	 * controls and for shuffle or repeat when switched on; inactive for shuffle or repeat when
	 * off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private Playlist playlist;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioService audioService;
	/**
	 * serviceBinding turns true as soon as bindService is called and serviceBound when the
	 * connection arrives, so onStart binds only when both are false. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBinding;

	private AudioCacheController pendingPlaylistLoad;

	private boolean expandOnLoad;
	private boolean retainedForConfigChange;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when a refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner then. It is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * by the service connection or by refreshPlaylistAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private CacheSyncTask cacheTask;

	/**
	 * True while the track info dialog is up; both of its dismiss paths clear it, and it is saved
	 * and restored with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Track info texts and scroll offset: setTrackInfo fills them, onPrepareDialog shows them, and
	 * onSaveInstanceState and onCreate carry them across a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the context-menu choice until a
	 * result, a failure or a cancel arrives, and it is parcelled into the saved state so a
	 * recreation can resume the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared by isUrlChanged: a live stream whose uri equals this value skips the HTML fetch and
	 * shows fallback info. Being volatile, a write from another thread is seen by the main thread.
	 */
	volatile String lastFailedUrl;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private MenuItem refreshMenuItem;

	/**
	 * One Toast reused by showToast, so each new message updates the same toast object instead of
	 * making another.
	 */
	private Toast toast = null;

	/**
	 * Last text put into the track title view; restored in onCreate and compared against the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created during construction on the main thread, so every runnable posted here (dialog steps,
	 * the fetch timeout) runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onTrackClick(int index) {
		// A negative index means no track row, so nothing is played.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Show context menu for playlist item.

		if (playlist == null) {
			return;
		}
		// Guards a stale index, for example after the playlist was replaced while the list still
		// showed older rows.
		if (!playlist.isValidIndex(index)) {
			return;
		}

		// With an item, its title becomes the menu header and Track info is offered; without one,
		// only a generic header is used.
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// Ringtone is offered only when the device reports a phone type other than NONE,
			// because startSetRingtoneService refuses ringtones on such devices anyway.
			if (isCellularDevice()) {
				menu.add(TRACK_CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundEnabled) {
			menu.add(TRACK_CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(TRACK_CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(TRACK_CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
		// The first flag is true only when the service plays this playlist, this row is its
		// current index and the service holds a track. isPlayingCurrentPlaylist checks
		// audioService for null before hasTrack is reached, thanks to short-circuit evaluation;
		// the second flag is whether the service is paused.
		if (item != null) {
			PlaylistAdapter.addRowActions(menu, index, item, cacheService,
					isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index) && audioService.hasTrack(), audioService != null && audioService.isPaused());
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio500532_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. The result code does not say whether access
		// was granted, so canWriteSettings is checked again; on success the pending request moves
		// on to the storage permission step, otherwise it is dropped.
		if (requestCode == REQUEST_CANWRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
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
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands the local playlist to the service, resets the start position and sends the
		// play action with the current index, or 0 when there is no playlist, together with player
		// type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", index);
				intent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it moves to the previous track itself;
			// otherwise only the local cursor moves and the list is redrawn so the highlighted row
			// follows.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two playback orders, showing a toast for the new state.
			Playlist.PlaybackOrder playbackOrder = getShuffleMode();
			if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track index; -1 marks a menu item that is not tied to a track and
		// goes to the superclass.
		int itemId  = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);

		} else {
			int group = item.getGroupId();
			switch (group) {
			// Setting a sound needs write-settings access first (requested through the system
			// screen) and storage permission second (inside setSoundWithPermission). The item is
			// reported as handled even when the feature is disabled.
			case TRACK_CONTEXT_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_TYPE_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, itemId);
					}
				}
				return true;

			case TRACK_CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_TYPE_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION_SOUND, itemId);
					}
				}
				return true;

			case TRACK_CONTEXT_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_TYPE_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_TYPE_ALARM_SOUND, itemId);
					}
				}
				return true;

			// Shares text from buildNowPlayingText for the chosen item; a toast explains a missing
			// playlist or item instead.
			case TRACK_CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppConfig.getAppName(this, themeStyle));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case TRACK_CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Downloads the track and plays it afterwards. The play intent carries the index,
			// playlist id, manager action prefix, optional title, and a PendingIntent that loads
			// the saved playlist file; it travels to the cache service as the autoplay
			// PendingIntent. Each PendingIntent gets its own request code from
			// NotificationIds.nextId(), because PendingIntents that differ only in extras would
			// otherwise match one another.
			case TRACK_CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						int requestCode = NotificationIds.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.renvafen.nasidi2018.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_MANAGER_PREFIX", Audio500532_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.renvafen.nasidi2018.extra.TITLE", title);
						}
						Intent loadIntent = Audio500532_PlaylistManager.createLoadIntent(this, "Audio500532_playlist.json");
						playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// starts it with the same uri and autoplay intent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
						} else {
							Intent intent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", true);
							intent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;

			// Plain download with autoplay off, again preferring the bound service over a start
			// intent.
			case TRACK_CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it the choice is consumed and
			// nothing happens.
			case TRACK_CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			// Streaming and playing from cache both go through playTrack here.
			case TRACK_CONTEXT_GROUP_STREAM:
			case TRACK_CONTEXT_GROUP_PLAY_FROM_CACHE:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause only acts when this row is the service's current track in the same playlist.
			// Resume playback is turned off and the start position reset before the pause action
			// is sent.
			case TRACK_CONTEXT_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			case TRACK_CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			// Replay rewinds the current track to 0 in the player. For any row, the cache
			// service's stored progress for that uri is reset to 0 when it is bound, and the list
			// is redrawn so the row shows the reset.
			case TRACK_CONTEXT_GROUP_REPLAY:
				if (audioService != null && playlist != null) {
					boolean resetPosition = false;
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
						}
						resetPosition = true;
					} else {
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
							resetPosition = true;
						}
					}
					if (resetPosition) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// Removes the track's cache entry, through the bound service or with a DELETE intent
			// when it is not bound.
			case TRACK_CONTEXT_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCacheEntry(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered with this LocalBroadcastManager in onStart, so they only hear
		// broadcasts sent inside this process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio500532_activity_title);

		// Inflates the player controls into the stub; with an inflated id of NO_ID the inflated
		// view keeps the id from its own layout. The stub is hidden when nothing was inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need this activity as their click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not change its own size, so it can skip a
		// relayout on each change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme index is resolved once and later used to pick the app name for share text.
		if (themeStyle == -1) {
			themeStyle = AppConfig.getThemeIndex(this);
		}

		boolean refreshList = false;

		// Restoring state: a visible info dialog or an unfinished fetch sets refreshList, which
		// forces the playlist to be reloaded from scratch below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			refreshList = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				refreshList = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		expandOnLoad = false;
		// A load starts only when the playlist manager is not already loading or expanding;
		// otherwise its broadcast will deliver the playlist to the receiver registered in onStart.
		if (!Audio500532_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio500532_track_types, R.array.Audio500532_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist older than a day is rebuilt. The maximum age is set to
				// 0 when restoring track info, so the list is reloaded.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || refreshList) {
					maxAge = 0l;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, using
				// the persisted shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio500532/playlist_922829_367906_500532";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio500532_track_files, R.array.Audio500532_track_titles,
						R.array.Audio500532_track_descriptions, R.array.Audio500532_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is busy. The flags are derived again only on a fresh start, since a
			// saved state already carries them, and the spinner restarts when the busy work is an
			// expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio500532_track_types, R.array.Audio500532_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio500532_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the hardware buttons to control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdLoader.load();

		// Check rotation.

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Ensure user interface is correctly styled.

		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
		// dialog is shown. Both OK and cancel clear showingTrackInfo.
		case DIALOG_TYPE_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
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
			return dialog;

		case DIALOG_TYPE_GETTING_TRACK_INFO:
			// Cancelling stops the fetch, forgets the item and removes the managed dialog so a
			// later showDialog builds a new one; the timeout is removed in every case.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
					}
					handler.removeCallbacks(trackInfoTimeout);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is pinned as an action with its own icon; otherwise it is removed
		// from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. Keeping it in refreshMenuItem
		// lets a spinner requested earlier start now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override
	protected void onDestroy() {
		// The timeout is removed so it cannot run against a destroyed activity, and a fetch still
		// running is cancelled.
		handler.removeCallbacks(trackInfoTimeout);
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
		boolean handled = false;
		switch (item.getItemId()) {
		// Share text prefers the service's now-playing text, skipped when it equals no_track, with
		// a remote item's uri appended after a space. Without a service track it falls back to the
		// local current item, and finally to the app name.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppConfig.getAppName(this, themeStyle));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The shuffle choices leave handled false, so after changing the mode the item still goes
		// to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// The list position and playback state are saved before the playlist is rebuilt by
		// expansion.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each info section shows its heading, divider and text only when the text is non-empty;
		// otherwise all three are hidden. The timeout is removed because the result has arrived.
		case DIALOG_TYPE_TRACK_INFO:
			handler.removeCallbacks(trackInfoTimeout);
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted to the view so it runs after the new
							// description has been laid out; scrolling earlier would be limited by
							// the old content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case DIALOG_TYPE_GETTING_TRACK_INFO:
			// The timeout is posted first, so any path that does not finish in time leads to the
			// error runnable. Live streams get an HTML metadata fetch unless the same uri failed
			// before; otherwise the fallback is posted at once.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Without a result in time, the failure is reported and the progress dialog closed.
				handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
				if (item.trackType.isLiveStream()) {
					if (isUrlChanged(item.uri)) {
						pendingTrackInfoItem = item;
						WebFetcher.LoadListener loadedHandler = new Audio500532_MetadataListener(this, item);
						HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(loadedHandler);
						trackInfoTask = loader;
						loader.execute(item.uri);
					} else {
						pendingTrackInfoItem = null;
						handler.post(new Audio500532_TrackInfoFallback(this, item));
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener loadedHandler = new Audio500532_TrackInfoListener(this, item);
					// Asset tracks are opened as file descriptors, with the playlist folder
					// prefixed when set: folder "music" and uri "a.mp3" give "music/a.mp3". If
					// opening fails, the dialog is shown with empty metadata.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(loadedHandler);
						trackInfoTask = task;
						try {
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							task.execute(this.getAssets().openFd(filePath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
										setTrackInfo(item, ShoutcastMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TYPE_TRACK_INFO);
									}
								});
							}
						}
					} else {
						ItemInfoTask task = new ItemInfoTask(loadedHandler);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Without an item, for example after a restore with no fetch pending, the progress
				// dialog is removed on the next loop, after this method has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the shuffle and repeat submenu entries that match the persisted modes; repeat
		// falls back to the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				MenuItem menuItem = shuffleMenu.findItem(playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // The request code is the PERMISSION_TYPE value given to requestPermissions. A grant
	    // starts the ringtone service for the pending index with the matching RingtoneManager
	    // type.
	    switch (requestCode) {
        case PERMISSION_TYPE_RINGTONE:
	        if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
	            startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case PERMISSION_TYPE_NOTIFICATION_SOUND:
	        if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
	            startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case PERMISSION_TYPE_ALARM_SOUND:
	        if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
	            startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
    	// The pending request is cleared whatever the answer, including codes passed on to the
    	// superclass.
    	pendingPermissionType = -1;
    	pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to the screen: an EXPANDED status triggers a new expansion, and a SAVED status
		// a load that accepts a file up to one day old.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio500532_PlaylistManager.getStatus(this);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the same keys onCreate reads back.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no offset is written and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the audio service if it is not running. serviceBinding is set
		// first, so a second onStart before the connection arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.renvafen.nasidi2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts cover state, now-playing text, position, track change and error.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.broadcast.STATE_CHANGED");
			filter.addAction("com.renvafen.nasidi2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renvafen.nasidi2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.renvafen.nasidi2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.renvafen.nasidi2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Binds the cache service under the same guard scheme as the audio service.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.renvafen.nasidi2018.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = AudioCacheService.cacheChangeFilter();
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renvafen.nasidi2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the player bar with whatever service reference is present now; onServiceConnected
		// redraws once the binding completes.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio500532_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled, since it reads fields of services that are about to
		// be unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its connection is undone too. serviceBinding is cleared here,
		// so the next onStart will bind again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		// Every receiver registered in onStart is unregistered and its field cleared, so the next
		// onStart registers a fresh one.
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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

		// Cleared so the next refresh looks the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int titleColor) {
		// -1 means no window colour was found; the player bar then keeps its background and only
		// the tints are reapplied.
		if (windowColor != -1) {
			toolbarColor = windowColor;
			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ids of the two managed dialogs: the info dialog and the progress dialog shown while info is
	 * fetched.
	 */
	static final int DIALOG_TYPE_TRACK_INFO = 2;
	static final int DIALOG_TYPE_GETTING_TRACK_INFO = 3;

	/**
	 * Builds "listening to" text. With a title, the artist, album and year that are present go in
	 * parentheses, separated by commas: title "Song", artist "A", year "1999" give "Song (A,
	 * 1999)". A remote item has its uri appended after a space. Without a title the uri alone is
	 * used, and a null item gives the format with empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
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
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install time, so only newer
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
		return true;
	}

	/**
	 * Reports a cellular device unless the TelephonyManager says the phone type is NONE; a missing
	 * TelephonyManager counts as cellular.
	 */
	private boolean isCellularDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean isCellular = true;
		if (telephonyManager != null) {
			isCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isCellular;
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * True only for a non-null url that differs from the last failed one; a null url therefore
	 * leads to the fallback info.
	 */
	private boolean isUrlChanged(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Checks that the file really exists at the cache service's path for this uri, so a cache
	 * entry whose file was deleted counts as absent.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	private void setTrackInfo(AudioItem item, ShoutcastMetadata result) {
		String shoutcastText;
		// ShoutcastMetadata.empty() is compared by identity, as the sentinel for "no metadata".
		if (result != null && result != ShoutcastMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// With a stream title, the info title becomes the item title, two line separators and
			// the stream title; otherwise just the item title.
			trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + newline + newline + result.getStreamTitle() : item.title;

			shoutcastText = getString(result.online ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newline + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
				+ newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
				+ newline + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
				+ newline + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;

		// Artist, album and year are always set empty here, so onPrepareDialog hides those
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Called with a fetch result. The task and pending item are cleared at once, and the dialog
	 * switch is posted to the main thread, since the caller may run elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);

					setTrackInfo(item, result);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TYPE_TRACK_INFO);

					isUrlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Reports the failure of the track-info fetch when the progress dialog has shown this long.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;
	/**
	 * A single Runnable instance, so removeCallbacks can cancel exactly the timeout that was
	 * posted.
	 */
	private final Runnable trackInfoTimeout = new Audio500532_TrackInfoError(this);

	private void applyThemeColor(int color) {
		// -1 asks for the primary colour of the toolbar theme, used only when that theme attribute
		// resolves to a non-zero resource.
		if (color == -1) {
			int toolbarThemeRef = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRef != 0) {
				color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, toolbarThemeRef));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		// Inactive falls back to the active colour, and is replaced by the toolbar theme's
		// secondary colour when that theme resolves.
		inactiveColor = activeColor;
		int toolbarThemeRef = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRef != 0) {
			inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, toolbarThemeRef), activeColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView playerTitleTextView = (TextView) findViewById(R.id.track_title);
		if (playerTitleTextView != null) {
			playerTitleTextView.setTextColor(activeColor);
		}

		TextView playerTimeTextView = (TextView) findViewById(R.id.time_current);
		if (playerTimeTextView != null) {
			playerTimeTextView.setTextColor(activeColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView playerLengthView = (TextView) findViewById(R.id.time_total);
		if (playerLengthView != null) {
			playerLengthView.setTextColor(activeColor);
		}
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sends the EXPAND action with the resource ids of the track arrays and the JSON file name,
	 * asking for a save afterwards. Before that it publishes a playlist built from the path, modes
	 * and owner class as the manager's current playlist; the result arrives as PLAYLIST_EXPANDED
	 * or ERROR.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.renvafen.nasidi2018.Audio500532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500532_PlaylistManager.class);

		// Uses the same playlist path as the resource-built playlist in onCreate.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio500532/playlist_922829_367906_500532";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio500532_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500532_track_files);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500532_track_titles);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500532_track_descriptions);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500532_track_types);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", "Audio500532_playlist.json");
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps in the new playlist afterwards, then scrolls
	 * to the "listIndex" row saved by savePlaybackState in this activity's private preferences.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio500532));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = Audio500532.this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play needs both a playlist and a bound service; without them the pending request
		// waits for a later call.
		if (playlist == null || audioService == null) {
			return;
		}

		// Auto-play fires only when the service is stopped, or paused on some other playlist.
		// This way a playlist already paused in the service is not restarted.
		if (autoPlayTrack >= 0) {
			// Example: the service is paused on the same playlist, so the condition is false and
			// the paused track is kept instead of being restarted.
			boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
			// With && binding tighter than ||, this reads: stopped, or (paused and not the same
			// playlist).
			if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
				playTrack(autoPlayTrack);
			}
			// Cleared whether or not playback started, so the launch request fires at most once.
			autoPlayTrack = -1;
			expandOnLoad = false;

		} else if (expandOnLoad) {
			boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
				playTrack(0);
			}
			expandOnLoad = false;
		}
	}

	/**
	 * The local current index moves first so the list highlights the chosen row. The item is read
	 * through the adapter, so nothing plays before an adapter exists.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				// Resume playback is turned off and the start position reset before the play
				// action, so the track starts from the beginning.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", index);
				startService(intent);

				titleView = null;
				// When the service is not bound yet, the same play intent is used to bind;
				// otherwise the player bar is redrawn at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.renvafen.nasidi2018.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with OFF as default; valueOf throws IllegalArgumentException for a
	 * name that is not a RepeatMode constant. Playlist and service values are consulted only when
	 * no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default order.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder playbackOrder = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index. commit writes synchronously, so the values are on disk
	 * before the screen goes away.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = Audio500532.this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * With the menu item present its action view is expanded as the spinner; otherwise
	 * startProgressWhenReady asks onCreateOptionsMenu to do it later.
	 */
	void startRefreshAnimation() {
		boolean needProgressBar = true;
		if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needProgressBar = false;
		}
		startProgressWhenReady = needProgressBar;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists it, and
	 * shows the toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Switching to SHUFFLE reorders the local list. The service list is reshuffled only when
	 * hasSameOrder reports that it does not share the local list's order.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String toastMessage) {
		Playlist serviceList = null;
		if (playlist != null) {
			playlist.playbackOrder = order;
			if (order == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.playbackOrder = order;
			if (order == Playlist.PlaybackOrder.SHUFFLE) {
				boolean isSameSource = playlist != null ? serviceList.hasSameOrder(playlist) : false;
				if (!isSameSource) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(order);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * True only when a service exists, a playlist exists and the service's playlist matches it;
	 * most player-bar updates depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved JSON file, accepting it up to maxAge milliseconds old.
	 * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.renvafen.nasidi2018.Audio500532.PlaylistManager.action.LOAD", null, this, Audio500532_PlaylistManager.class);

		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", "Audio500532_playlist.json");
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is published to the manager's static slot before the SAVE action starts, so the
	 * service finds it there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renvafen.nasidi2018.Audio500532.PlaylistManager.action.SAVE", null, this, Audio500532_PlaylistManager.class);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", "Audio500532_playlist.json");
		Audio500532_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist found) {
		if (audioService != null && found != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				// When the service holds a different playlist that still matches the new one, the
				// service's current track is located in the new list, first by item and then by
				// uri, so playback position in the list is kept.
				if (!serviceList.sameAs(playlist)) {
					if (!serviceList.matches(found)) {
						return;
					}

					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
						// Restore current item index based on the currently-playing track.
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							index = found.indexOf(currentServiceItem);
							if (index == -1) {
								index = found.indexOfUri(currentServiceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (found.isValidIndex(index)) {
						found.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's playlist.
				found.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(found);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this app, whose result returns through onActivityResult; cancel, dismissal or the
	 * negative button drop the request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            case DialogInterface.BUTTON_POSITIVE:
            		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                	intent.setData(Uri.parse("package:com.renvafen.nasidi2018"));
                	startActivityForResult(intent, REQUEST_CANWRITE_SETTINGS);
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	            	pendingPermissionType = -1;
	            	pendingTrackIndex = -1;
	            	break;
	            default:
	            	pendingPermissionType = -1;
	            	pendingTrackIndex = -1;
	                break;
	            }
	        }
	    };
	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
                	pendingPermissionType = -1;
                	pendingTrackIndex = -1;
	            }
        };
	    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping also forces the time view visible, so it is not left hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Second stage of setting a sound: storage permission. When it is already granted, the service
	 * starts and the pending request is cleared. Otherwise a rationale dialog or a direct request
	 * follows, with the sound type as request code so onRequestPermissionsResult can resume it.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
            case PERMISSION_TYPE_RINGTONE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_TYPE_NOTIFICATION_SOUND:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_TYPE_ALARM_SOUND:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType still holds the type set above, unless the
                            // dialog cleared it.
                            ActivityCompat.requestPermissions(Audio500532.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream, and cellular ability when a ringtone is wanted. Each failure shows its own
	 * toast; success sends the item, folder and type to SetRingtoneService.
	 */
	private void startSetRingtoneService(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; a missing view makes the update a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the title view cannot be found, so the text survives
		// into the saved state.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call, since onStop clears it. It is enabled only
	 * while the service plays this playlist; otherwise the bar resets to 0:00 with the no_track
	 * title and the list is redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar range equals the track duration, so progress values are
					// playback positions taken straight from the service.
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when there is no title view
					// yet, no status, or the status is no_track.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// -1 marks an unknown position or duration, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second position polling only while playing;
					// positionUpdater reposts itself after that.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// time label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist, so another playlist playing in the service still
		// shows the play button. Exactly one of play and pause is visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.PlaybackOrder order) {
		ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			int color;
			switch (order) {
			case SEQUENTIAL:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				// SHUFFLE keeps the current drawable and only switches to the active tint.
				color = activeColor;
				break;
			default:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			}
			shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				// ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS uses the plain repeat icon
				// with the active tint.
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

   /**
    * Adopts the service once bound and reconciles playlists: an empty service receives the local
    * playlist, and a matching service playlist replaces the local one, so both sides and the
    * adapter share one object.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the audio service; get its instance from the binder.
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the service through serviceRef, whose get may yield null, hence
			// the null checks that follow.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
                    }
                }

				// A pending auto-play track starts here once, as soon as the service is available.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					expandOnLoad = false;
				} else if (expandOnLoad) {
					playTrack(0);
					expandOnLoad = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			startCacheSync();
		}
		// Only the bound flag is cleared; the service reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Brings the cache entries in line with the playlist and the player in the background.
	 */
	private void startCacheSync() {
		// Any earlier sync is cancelled first, so at most one runs at a time.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The cache file is selected before the merge and the sync, so both act on
			// audio_cache.dat.
			cacheService.selectCache("audio_cache.dat");

			cacheService.mergeAndDeleteFile("Audio500532_cache.dat");
			startCacheSync();
		}
		// The cache service reference is kept; only the flags and the pending load are cleared.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingPlaylistLoad = null;
		}
	};

	/**
	 * Runs off the main thread and reads the activity's playlist and services through the activity
	 * field. The result is a Boolean telling onPostExecute whether any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio500532 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean allowCache = NetworkPolicy.isStorageAvailable();
				boolean allowDownloads = NetworkPolicy.isAvailable();
				AudioItem currentItem = null;
				boolean isCurrent;
				if (activity.audioService != null) {
					isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in, so no
					// row counts as the current track.
					currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						// Cancellation is checked before each item, so cancel stops the loop
						// between items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							CacheItem.CacheState cacheState;
							boolean isCurrentUri = item.isSameTrack(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached entry whose file is gone, or whose storage is
								// unavailable, loses its cached flag. Example: the file was
								// deleted, so setCached(uri, false) runs, changed becomes true,
								// and the list is redrawn afterwards.
								if (cacheItem.cached) {
									boolean canPlay = allowCache && activity.isCachedFilePresent(uri);
									if (!canPlay) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canPlay = allowCache && activity.isCachedFilePresent(uri);
									if (canPlay) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								cacheState = cacheItem.state;
								// Queued downloads are restarted when the network allows it, only
								// for downloadable tracks that are not live streams.
								if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrent || !isCurrentUri) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isCurrent && isCurrentUri) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file-presence checks are done.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean canPlay = allowCache && activity.isCachedFilePresent(uri);
									if (!canPlay) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canPlay = allowCache && activity.isCachedFilePresent(uri);
									if (canPlay) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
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

	/**
	 * Each tick flips the current-time view between visible and invisible; the tick rate is
	 * BlinkTimer's.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	private boolean blinkVisible = false;

	/**
	 * Moves the seek bar and time label to the service position, rescheduling itself every 1000 ms
	 * while playing; refreshPlayerUi starts it again after a pause.
	 */
	private Runnable positionUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
		    if ("com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

		    } else if ("com.renvafen.nasidi2018.SetRingtoneService.ERROR".equals(action)) {

		    }
	    }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        // Broadcasts are ignored unless the service plays this playlist, so another playlist's
	        // events never touch this player bar.
	        if (!isPlayingCurrentPlaylist()) {
	        	return;
	        }

	        if ("com.renvafen.nasidi2018.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateName = intent.getStringExtra("com.renvafen.nasidi2018.extra.STATE");
	        	intent.getIntExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
	        	// The state arrives as its enum name; a missing or unknown name makes valueOf
	        	// throw.
	        	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	        	switch (state) {
	        		// Preparing shows the title and the pause button and resets the progress
	        		// before audio begins.
	        		case Preparing:
	        			if (audioService != null)
	        				setTrackTitle(audioService.getNowPlayingText());
	        			updatePlayPauseButtons(true);
	        			stopBlinking();
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTimeText("0:00");
	        			break;
	        		case Playing:
	        			refreshPlayerUi();
	        			updatePlayPauseButtons(true);
	        			stopBlinking();
	        			break;
	        		case Paused:
	        			updatePlayPauseButtons(false);
	        			startBlinking();
	        			break;
	        		// Stopped resets the bar and clears a shown title, except when it is already
	        		// no_track.
	        		case Stopped:
	        			if (seekBar == null) {
	        				seekBar = (SeekBar) findViewById(R.id.seekbar);
	        			}
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTimeText("0:00");
	        			updatePlayPauseButtons(false);
	        			stopBlinking();
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        				setTrackTitle("");
	        			}
	        			break;
	        		default:
	        			break;
	        	}
	        	// Every state change redraws the rows and syncs the cache states with the new
	        	// playback state.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
	        	startCacheSync();

	        } else if ("com.renvafen.nasidi2018.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	        		int position = intent.getIntExtra("com.renvafen.nasidi2018.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setCurrentTimeText(TimeFormatter.format(position));
	        	}

	        } else if ("com.renvafen.nasidi2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// Empty text becomes no_track. Non-empty text is blanked while the service is
	        	// stopped and a real title is showing.
	        	String text = intent.getStringExtra("com.renvafen.nasidi2018.extra.NOW_PLAYING_TEXT");
	        	if (text != null && text.length() != 0) {
	        		if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        			text = "";
	        		}
	        	} else {
	        		text = getString(R.string.no_track);
	        	}
	        	setTrackTitle(text);

	        } else if ("com.renvafen.nasidi2018.broadcast.TRACK_CHANGED".equals(action)) {

	        } else if ("com.renvafen.nasidi2018.broadcast.ERROR".equals(action)) {
	        	// Error messages are shown in the title line.
	        	String message = intent.getStringExtra("com.renvafen.nasidi2018.extra.ERROR_MESSAGE");
	        	if (message != null) {
	        		setTrackTitle(message);
	        	}
	        }
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(Context context, Intent intent) {
	        // A download or cache entry changed: the rows show the new states.
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.notifyDataSetChanged();
	        }
	    }
	}

	/**
	 * Registered in onStart and unregistered in onStop, like the other receivers.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean equalPlaylists = true;
				// && binds tighter than ||, so this reads: no service, or (a service playlist
				// exists and differs from the old local one). A service with no playlist therefore
				// counts as equal and receives the new list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					equalPlaylists = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist found = Audio500532_PlaylistManager.getCurrentPlaylist();
				if (found != null) {
					// The loaded playlist takes the persisted modes, is synced into the service,
					// shown, and saved back through the manager.
					playlist = found;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (equalPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
	        } else if ("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	expandPlaylist();
	        } else if ("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same handling as PLAYLIST_LOADED without the save, since the expansion was asked
	        	// to save its result; the spinner stops either way.
	        	boolean equalPlaylists = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					equalPlaylists = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist found = Audio500532_PlaylistManager.getCurrentPlaylist();
				if (found != null) {
					playlist = found;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (equalPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
	        } else if ("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

	        } else if ("com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// ERROR carries a PlaylistStatus name; only an expansion error needs the spinner
	        	// stopped.
	        	String statusName = intent.getStringExtra("com.renvafen.nasidi2018.PlaylistManager.extra.STATUS");
	        	if (statusName != null) {
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	        		switch (status) {
	        		case ERROR_SAVING:
	        		case ERROR_LOADING:
	        			break;
	        		case ERROR_EXPANDING:
	        			stopRefreshAnimation();
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	        }
	    }
	}
}
