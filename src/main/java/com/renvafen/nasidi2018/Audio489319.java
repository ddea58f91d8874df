/*
 * Runs a screen that lists a playlist of audio tracks in a RecyclerView, with play, pause,
 * previous, next, shuffle and repeat controls, a per-track context menu and a track-info dialog.
 * Playback is delegated to a bound AudioService and downloads to a bound AudioCacheService; both
 * report back through local broadcasts that inner receivers turn into UI updates. Playlists are
 * loaded, expanded from resource arrays and saved by Audio489319_PlaylistManager, which exchanges
 * the Playlist object through a static shared slot and announces results with broadcasts. onStart
 * binds the services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so every callback that touches audioService or audioCacheService must allow
 * for either being null. Setting a track as a system sound chains the write-settings screen, the
 * storage permission request and SetRingtoneService, carrying the request through
 * pendingRequestCode and pendingTrackIndex.
 */
package com.renvafen.nasidi2018;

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
 * Acts as the click listener for the control buttons and as the row-click listener and callback
 * for the PlaylistAdapter it creates in refreshAdapter, so taps on rows and buttons come back
 * here.
 */
public class Audio489319 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistRowClickListener, PlaylistAdapter.PlaylistCallback {
	private static boolean enabled = true;

	////////////////////////////////////////////////////////////////////////////
	// Ringtone management...
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Registered with the local broadcast manager in onStart for the SetRingtoneService
	 * RINGTONE_SET and ERROR actions, and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renvafen.nasidi2018.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * type is a RingtoneManager TYPE_* constant.
	 * getSoundTypeName throws for any other type.
	 */
	private void setAsSound(int trackIndex, int type) {
		// External storage must be mounted before anything else is checked; otherwise the toast
		// names the sound type through getSoundTypeName, so an unknown type throws here rather
		// than silently failing.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			// A null playlist ends the call with its own toast; a non-null playlist with an
			// out-of-range index leaves audioItem null and ends in the could-not-get-item toast
			// further down.
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
			} else {
				Toast.makeText(Audio489319.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem != null) {
				// Live streams have no file to copy, so they are refused for every sound type.
				if (audioItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone type needs telephony; a device without a phone can still set
				// notification and alarm sounds from the same track.
				if (!hasPhone()) {
					if (type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				}

				// Build and start an intent to set as ringtone...
				Intent intent = new Intent(Audio489319.this, SetRingtoneService.class);
				// The item, the playlist's folder and the RingtoneManager type go to
				// SetRingtoneService together; the work runs there, and the activity only listens
				// for that service's RINGTONE_SET and ERROR actions through SetRingtoneReceiver.
				intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(Audio489319.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio489319.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 marks the theme index as not read yet; onCreate fills it from AppConfig, and the share
	 * paths pass it to AppConfig.getAppName.
	 */
	int themeIndex = -1;

	/**
	 * Each request code maps to one sound type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// The three custom request codes are the ones requestStorageAndSet passes to
		// requestPermissions, so a grant goes straight on to setAsSound for the matching type; a
		// denial does nothing beyond clearing the pending request.
		switch (requestCode) {
			case CUSTOM_REQUEST_RINGTONE: {
				// Android delivers an empty grantResults array when the request is interrupted, so
				// the length check treats that case the same as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission result arrives asynchronously, so the position was stored in
					// pendingTrackIndex before the request was sent.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CUSTOM_REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CUSTOM_REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including codes handled by the
		// superclass, so a stale track index can never be reused by a later permission answer.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	////////////////////////////////////////////////////////////////////////////
	// Playlist management...
	protected RecyclerView recyclerView;
	/**
	 * Used by savePreferences to record the first fully visible row and by refreshAdapter to
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set only in onCreateOptionsMenu, and only when the refresh action is kept; null means no
	 * menu item exists to animate.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once the item is available; it is also saved across
	 * rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; it decides whether the refresh item stays in the options
	 * menu.
	 */
	private boolean needRefreshAction;

	/**
	 * If the menu item does not exist yet, the request is remembered instead of dropped, and
	 * onCreateOptionsMenu calls this method again once the item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag even without a menu item cancels any animation that was still waiting for
	 * the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	////////////////////////////////////////////////////////////////////////////
	// Current playlist and player...
	private Playlist playlist;

	////////////////////////////////////////////////////////////////////////////
	// Audio player and playback controls.
	private boolean cacheServiceBound;
	/**
	 * Set as soon as bindService is called, before onServiceConnected runs, so a second onStart
	 * cannot bind twice; onStop unbinds when either this or cacheServiceBound is set.
	 */
	private boolean cacheBindRequested;
	private AudioCacheController cacheHandle;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is reached through the binder's serviceRef; from here on the context
			// menu, the cache sync task and isCachedFileAvailable can call the cache directly
			// instead of sending intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected before the per-activity file is merged into it, so
			// the merged entries land in the selected cache; the sync then runs with the service
			// available.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio489319_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Brings the cache entries in line with the playlist and the player in the background.
	 */
	private void startCacheSync() {
		// Only one sync runs at a time: a running task is cancelled with interruption, and its
		// loop stops at the next row because it checks isCancelled for each item. A fresh task is
		// built each time because an AsyncTask can execute only once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connection the UI is refreshed first, then the playlists of activity and service
			// are reconciled, then any pending playback is started, and finally indicators and
			// cache states are brought up to date.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service that is paused on this screen's playlist makes the elapsed time blink, the
			// same as when a Paused broadcast arrives.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					final Playlist p = audioService.getPlaylist();
					// A service with no playlist, or an empty one, simply takes this screen's
					// playlist, starting from position zero without resuming.
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
					} else {
						// When the service already holds a matching playlist, the activity adopts
						// the service's instance, so current index and shuffle order are shared by
						// one object, and the adapter is switched to that instance.
						final boolean isSame = playlist.matches(p);
						if (isSame) {
							playlist = p;
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(p);
							}
						}
					}

					// A track requested through the AutoPlayTrack intent extra takes precedence
					// over a plain pending start; both are cleared after use so the connection
					// does not start playback again on a later rebind.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					} else if (startPlaybackPending) {
						playTrack(0);
						startPlaybackPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Every broadcast is ignored unless this screen's playlist matches the one the service is
	 * playing, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.renvafen.nasidi2018.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.renvafen.nasidi2018.extra.STATE");
				intent.getIntExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);

				// The STATE extra must carry the exact name of a PlaybackState constant;
				// Enum.valueOf throws for null or any other text.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// While a track prepares the controls already show pause and the time resets
					// to zero, so the UI reacts before playback actually starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before resetting
						// progress.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// The title is cleared only when it holds something other than the
						// no_track text; a null title or the no_track text is left as it is.
						if (statusText == null
								|| statusText.equals(getString(R.string.no_track))) {
							// do nothing - we want to keep text set by error.
						} else {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Every row is redrawn so the playing, paused or stopped state appears on the
				// right row, then the cache sync updates the stored playback states of the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.renvafen.nasidi2018.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is in milliseconds, like the seek bar's maximum set from
					// getDuration, so it can be used as progress directly.
					final int seekPosition = intent.getIntExtra("com.renvafen.nasidi2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(getShortTimeText(seekPosition));
				}
			} else if ("com.renvafen.nasidi2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.renvafen.nasidi2018.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; when the service is stopped and the
				// title shows anything else, the new text is replaced by an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText == null
									|| statusText.equals(getString(R.string.no_track))) {
							} else {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.renvafen.nasidi2018.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renvafen.nasidi2018.broadcast.ERROR".equals(action)) {
				// A null error message leaves the current title unchanged.
				String errorText = intent.getStringExtra("com.renvafen.nasidi2018.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Playlist manager service...
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is computed against the old playlist before it is replaced: it is
				// true when the service has no playlist or holds one matching the old one.
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Repeat and shuffle are read from preferences before the swap and written onto
				// the new playlist, so the stored file never overrides the user's choice.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				// The manager leaves its result in a static slot; a null there means nothing new
				// to show, and the current playlist stays.
				final Playlist p = Audio489319_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A playlist that came from loading is saved again at once, with the current
					// repeat and shuffle modes.
					savePlaylist();

					// The service is pointed at the new instance when it had no playlist or held
					// the old one, even if syncServicePlaylist returned early because the contents
					// no longer match.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startTimeBlink();
							}
						}
					}
				}
			} else if ("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that nothing was loaded, the playlist is rebuilt from
				// the resource arrays through expandPlaylist.
				expandPlaylist();
			} else if ("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				final Playlist p = Audio489319_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					// Expansion follows the same swap steps as loading, without the extra save,
					// because expandPlaylist asks the manager to save after expanding.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation stops after every expansion result, including one that
				// delivered no playlist.
				stopRefreshAnimation();
			} else if ("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra(
						"com.renvafen.nasidi2018.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// Only an expansion error has a visible effect: it stops the refresh animation
					// that expandPlaylist started; saving and loading errors are ignored here.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

	// Hands a newly loaded playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist; if the service has no
		// playlist, the new one is handed over directly with no index transfer.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepareComparison();
				// The field 'playlist' already holds newPlaylist here. If the service already plays
				// identical content at the same current track, the current index is left alone.
				if (!audioPlaylist.sameAs(playlist)) {
					// When the service's playlist no longer matches the new one in content, the
					// service keeps its own playlist and nothing is handed over.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's current index is trusted only when its item is the
					// item the service is actually playing; otherwise the playing item is searched
					// in the new playlist, first as an item and then by uri. For example, index -1
					// with the playing item's uri found at row 7 gives index 7.
					int playlistTrackIndex = audioPlaylist.getCurrentIndex();
					if (playlistTrackIndex == -1
							|| !AudioItem.isSameItem(
							audioPlaylist.getItem(playlistTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							playlistTrackIndex = newPlaylist.indexOf(ai);
							if (playlistTrackIndex == -1) {
								playlistTrackIndex = newPlaylist.indexOfUri(ai.uri);
							}
						} else {
							playlistTrackIndex = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's own
					// current index untouched.
					if (newPlaylist.isValidIndex(playlistTrackIndex)) {
						newPlaylist.setCurrentIndex(playlistTrackIndex);
					}
				}
				// The player's state is copied onto the playlist, so savePreferences stores the
				// state the player really has.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Shuffle, shuffle mode, repeat mode.
	private ImageButton playButton, pauseButton;

	/**
	 * Both views are found lazily by setCurrentTimeText and setTotalTimeText.
	 */
	private TextView currentTimeView, totalTimeView;
	/**
	 * Row index to start once the service connects or the adapter is refreshed; -1 means none, and
	 * each path that uses it resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean startPlaybackPending;

	/**
	 * Scroll offset of the track-info description, saved with the instance state and restored when
	 * dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its child views.
	 */
	private View trackInfoView;
	/**
	 * These texts fill the sections of dialog 2; an empty or null value hides the whole section,
	 * and all of them are saved across rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 should be visible; the dialog's OK button and cancel clear it, and
	 * onCreate reads it to choose an immediate playlist refresh.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose information is being fetched under progress dialog 3; a non-null value
	 * survives rotation and makes onCreate treat track info as showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running loader for track information, cancelled when dialog 3 is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Declared volatile, so a write from any thread is seen by the UI thread; it is saved and
	 * restored under the LastBad7Html key.
	 */
	volatile String lastBadUrl;

	////////////////////////////////////////////////////////////////////////////
	// Playlist refresh status and management.
	private boolean retainingInstance;
	/**
	 * Values 1 to 3 serve both as runtime-permission request codes and, through
	 * pendingRequestCode, to pick the sound type; 50 is the activity-result code for the system
	 * write-settings screen.
	 */
	private static final int CUSTOM_REQUEST_RINGTONE = 1;
	private static final int CUSTOM_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int CUSTOM_REQUEST_ALARM_SOUND = 3;
	private static final int ANDROID_SETTINGS_WRITE_SYSTEM = 50;

	private boolean playlistExpandable;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	static private AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio489319_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		AudioItem audioItem;

		if (playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}
		audioItem = playlist.getItem(pos);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both its flag and telephony, matching the check setAsSound
		// makes later.
		if (ringtoneMenuEnabled && hasPhone()) {
			menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
		if (audioItem != null) {
			// isPlayingCurrentPlaylist is evaluated first, so audioService is known to be non-null
			// before hasTrack is called; the last argument checks audioService separately for the
			// same reason.
			PlaylistAdapter.addRowActions(menu, pos, audioItem, audioCacheService,
					isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos) && audioService.hasTrack(), audioService != null && audioService.isPaused());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row position arrives as the item id; -1 marks an item not created by this screen's
		// context menu and goes to the superclass.
		final int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();

		// Track info only records the item and shows progress dialog 3; the actual fetch starts in
		// onPrepareDialog for that dialog, and the group is consumed even when no item exists.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;
		// Only the reset-progress action sets this, to know whether rows must be redrawn.
		int refreshed = 0;

		switch (groupId) {
			// Each sound type first needs permission to write system settings; without it the user
			// is sent to the system screen, and onActivityResult resumes the chain with the stored
			// request code and position.
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(CUSTOM_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(CUSTOM_REQUEST_RINGTONE, position);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(CUSTOM_REQUEST_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(CUSTOM_REQUEST_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(CUSTOM_REQUEST_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(CUSTOM_REQUEST_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			}
			case 4: {
				// Sharing sends plain text through ACTION_SEND, falling back to the app-name text
				// when the now-playing text is empty.
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							String nowPlaying = getNowPlayingText(audioItem);
							String shareText = nowPlaying.length() == 0
									? getString(R.string.listening_to, AppConfig.getAppName(this, themeIndex))
									: nowPlaying;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Download-and-play builds a PendingIntent that later starts AudioService with this
			// row's index, playlist id, manager prefix and title, plus a nested PendingIntent that
			// reloads the saved playlist file first.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from
						// NotificationIds.nextId, because Android treats intents that differ only
						// in extras as equal and would otherwise hand back an earlier
						// PendingIntent.
						final int requestCode = NotificationIds.nextId();
						final Playlist currentPlaylist = playlist;
						final String itemTitle = audioItem.title;

						// Generate a pending intent for later to autoplay
						// the item...
						Intent playIntent = new Intent(
								"com.renvafen.nasidi2018.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX",
								position);
						playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.renvafen.nasidi2018.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.renvafen.nasidi2018.extra.PLAYLIST_MANAGER_PREFIX",
								Audio489319_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra(
									"com.renvafen.nasidi2018.extra.TITLE", itemTitle);
						}

						Intent playlistLoadIntent =
								Audio489319_PlaylistManager.createLoadIntent(
										this, "Audio489319_playlist.json");
						playIntent.putExtra(
								"com.renvafen.nasidi2018.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										NotificationIds.nextId(),
										playlistLoadIntent,
										0));

						PendingIntent autoplayIntent = PendingIntent.getService(this,
								requestCode,
								playIntent,
								0);

						// A bound cache service starts the download directly; otherwise the same
						// request goes to AudioCacheService as a DOWNLOAD intent carrying the uri
						// and the autoplay PendingIntent.
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(
										"com.renvafen.nasidi2018.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.renvafen.nasidi2018.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			// A plain download uses the same two routes as download-and-play, without an autoplay
			// intent.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent(
								"com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY",
								false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the action is consumed with no
			// effect.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			// Groups 14 and 15 both start the tapped row.
			case 14:
			case 15: {
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause is sent only when the row is the current track of the playlist the service is
			// playing.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			// Stop follows the same rule as pause, sending the service's stop action instead.
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			// Resetting progress seeks the player to zero only for the current track of the
			// playing playlist; for any other row only the stored cache progress is set to zero,
			// and without a cache service nothing is reset.
			case 18: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.updateProgress(
									playlist.getUri(position), 0);
						}

						refreshed = 1;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(
								playlist.getUri(position), 0);
						refreshed = 1;
					}
					if (refreshed != 0) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deleting a cache entry calls the bound service directly, or sends a DELETE intent
			// with the uri when the service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCacheEntry(audioItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent(
								"com.renvafen.nasidi2018.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI",
								audioItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Known groups whose action did not apply end here and are still reported as handled.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is always shown in the toolbar with its own icon; otherwise
		// it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh item; keeping the reference lets the refresh
		// animation run, and a request made before the menu existed is started here.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as handled; cases that return it to false let the superclass see the item as
		// well.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expansion, so refreshAdapter can scroll back
				// once the new playlist arrives.
				savePreferences();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.share: {
				// With a loaded track the text is the service's now-playing text, followed by the
				// uri for remote items; for example, text "Song" and a remote uri u give the
				// listening_to text for "Song", then a space and u.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0
							&& !text.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = nowPlaying.length() == 0
						? getString(R.string.listening_to, AppConfig.getAppName(this, themeIndex))
						: nowPlaying;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off: {
				// Shuffle menu items change the mode here and then still pass the item on to the
				// superclass.
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				handled = false;
				break;
		}

		// Unhandled items go to the superclass so its own menu entries keep working.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem off_or_on = shuffleSubMenu.findItem(
						getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (off_or_on != null) {
					off_or_on.setChecked(true);
				}
			}
		}

		// Repeat mode.
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatModeValue = getRepeatMode();

				// OFF is the default; for example, ONE_TRACK checks repeat_mode_single and
				// ALL_TRACKS checks repeat_mode_all.
				int checkedId = R.id.repeat_mode_off;

				switch (repeatModeValue) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
					} break;
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
					} break;
					default:
						break;
				}

				MenuItem off_or_all_or_single = repeatSubMenu.findItem(checkedId);
				if (off_or_all_or_single != null) {
					off_or_all_or_single.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each flag gates one context-menu entry or the toolbar share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager has to exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio489319_activity_title);

		// The controls stub is replaced by the music_controls layout; setting the inflated id to
		// NO_ID keeps the inflated view's own id, so lookups such as R.id.music_controls in
		// onToolbarSwatchReady find it.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsInflated = controlsStub.inflate();
			if (controlsInflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Every control button reports to onClick, which tells them apart by view id.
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
		ImageButton iButton;
		iButton = (ImageButton) findViewById(R.id.prev);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.next);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}

		// use a linear layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme index is read only once; a value other than -1 is kept.
		if (themeIndex == -1) {
			themeIndex = AppConfig.getThemeIndex(
					this);
		}

		boolean showing;
		// The restored flags mean the track-info dialog was open or its information was still
		// being fetched, and they feed the refresh age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showing = showingTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title also restores statusText through setTrackTitle, which decides
			// later whether playback updates may overwrite it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showing = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra defaults to -1, meaning no track should start by itself.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

		// New load or expansion requests are sent only while the manager is idle, so recreating
		// the activity during a running request does not start a duplicate.
		if (!Audio489319_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio489319_track_types,
					R.array.Audio489319_track_files);

			// An expandable playlist is loaded from its saved file through the manager and arrives
			// later in PlaylistManagerReceiver.
			if (playlistExpandable) {
				needRefreshAction = true;

				final boolean shouldRefreshImmediately =
						showingTrackInfo || showing;

				// maxAgeMillis is 0 when track info is showing or about to be shown, so the stored
				// playlist counts as stale and is rebuilt at once. Otherwise a saved playlist up to
				// one day old is reused.
				final long maxAgeMillis = shouldRefreshImmediately
						? 0 /* refresh now if displaying track info */
						: DateUtils.DAY_IN_MILLIS; /* otherwise, refresh it within 24 hours. */

				// Try to load the playlist.
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed playlist is built at once from the resource arrays, with the stored
				// shuffle and repeat modes, and shown without any service round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio489319/playlist_922829_367906_489319";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio489319_track_files,
						R.array.Audio489319_track_titles,
						R.array.Audio489319_track_descriptions,
						R.array.Audio489319_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		} else {
			// If not orientation changing, then we can expand now...( No need to
			// create a duplicate expand request)
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio489319_track_types, R.array
								.Audio489319_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion restarts the refresh animation; the menu item may not exist yet,
			// in which case the request waits for onCreateOptionsMenu.
			if (Audio489319_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdLoader.load();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's colours; onToolbarSwatchReady calls again later with a colour
		// taken from the toolbar image.
		applyColorScheme(-1);
	}

	private int displayRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service is bound and playing this screen's playlist;
			// otherwise every control is reset and the title shows no_track.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The seek bar's range is the track duration, so positions from the service
					// and from POSITION_CHANGED broadcasts map onto it directly.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view has been found yet, the title
					// is null, or it shows no_track, so other text such as an error stays visible.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int playbackProgress = audioService.getCurrentPosition();
					// -1 from the service means no position, which shows as zero.
					if (playbackProgress != -1) {
						seekBar.setProgress(playbackProgress);
						// Update time items...
						setCurrentTimeText(getShortTimeText(playbackProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(getShortTimeText(total));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// While playing, progressRunnable is posted on the seek bar; it reposts
						// itself each second until the service stops playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only drags by the user seek; progress set by the code also
								// triggers this callback with fromUser false and is ignored.
								// Seeking also requires that the service plays this playlist.
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(getShortTimeText(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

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

				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean showingPauseButton) {
		// The pause button appears only when asked for and the service is playing this screen's
		// playlist; exactly one of play and pause is visible whenever both views exist.
		showingPauseButton = showingPauseButton && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A uri equal to the last one remembered as bad is not fetched again. The showTrackInfo call
	 * leaves lastBadUrl unchanged.
	 */
	private boolean isNewUrl(String url) {
		// A null url is never new; for example, with lastBadUrl "a" the url "a" returns false and
		// "b" returns true.
		return url != null && !url.equals(lastBadUrl);
	}

	private String statusText;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it, such as the
	 * track-info timeout and dialog updates, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called for AudioService, so onStop unbinds even if the
	 * connection never completed.
	 */
	private boolean serviceStartRequested = false;

	/**
	 * Runs on the UI thread through the seek bar; it stops rescheduling itself as soon as the
	 * service reports it is not playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playbackProgress = audioService.getCurrentPosition();
					if (playbackProgress != -1) {
						seekBar.setProgress(playbackProgress);
						setCurrentTimeText(getShortTimeText(playbackProgress));
					} else {
						seekBar.setProgress(playbackProgress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
	 * reports no phone.
	 */
	private boolean hasPhone() {
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The request and row are stored before the dialog opens, because the answer arrives later
	 * through onActivityResult; declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								// Ignore request and clear out pending request info.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								final Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this package, and its return
								// is recognised by the ANDROID_SETTINGS_WRITE_SYSTEM request code.
								intent.setData(Uri.parse("package:com.renvafen.nasidi2018"));
								startActivityForResult(intent, ANDROID_SETTINGS_WRITE_SYSTEM);
								break;
							}
							default: {
								// Ignore request and clear out pending request info.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Ignore request and clear out pending request info.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The request is stored first, since the permission answer comes back asynchronously. With
	 * storage already granted the sound is set at once; otherwise the request code sent to
	 * requestPermissions is the sound-type code. For example, a ringtone request without
	 * permission and without a rationale leads to requestPermissions with code 1, and a grant then
	 * reaches setAsSound with TYPE_RINGTONE.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int storageWritePermissionStatus = ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (storageWritePermissionStatus != PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			// When Android advises explaining the permission, the user confirms first, and only
			// the OK button goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Audio489319.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// Ignore request and clear out pending request info.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
									default: {
										// Ignore request and clear out pending request info.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Ignore request and clear out pending request info.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingRequestCode);
			}
		} else {
			// Codes other than the three sound types set nothing; in every case the pending
			// request is cleared afterwards.
			switch (requestCode) {
				case CUSTOM_REQUEST_RINGTONE: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CUSTOM_REQUEST_NOTIFICATION_SOUND: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CUSTOM_REQUEST_ALARM_SOUND: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated runs by BlinkTimer
	 * make the paused time flash.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
						timeBlinkOn = !timeBlinkOn;
					}
				}
			});

	private boolean timeBlinkOn = false;

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * The time view is made visible when blinking stops, so it never stays hidden halfway through
	 * a blink.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private String getShortTimeText(int milliSeconds) {
		return TimeFormatter.format(milliSeconds);
	}

	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * -1 takes the active colour from the toolbar theme's primary colour, and any other value is
	 * used as is; the inactive colour comes from the theme's secondary colour with the active one
	 * as fallback. Play, pause, previous, next and the texts get the active colour, the shuffle
	 * and repeat indicators the inactive one.
	 */
	private void applyColorScheme(int colors) {
		if (colors == -1) {
			int styleId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, styleId));
			}
		} else {
			activeColor = colors;
		}
		inactiveColor = activeColor;
		int styleId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, styleId), activeColor);
		}
		ImageView button;
		button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved state lets onCreate restore the track-info dialog, its scroll position, the
		// refresh flags and the title after a configuration change.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog's view only while it shows; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View content = trackInfoView.findViewById(R.id.scrollview);
			if (content != null) {
				trackInfoScrollY = content.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int whichDialog) {
		switch (whichDialog) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field, so onPrepareDialog fills it each time the dialog
				// opens and onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing by OK or by cancel clears the flag, so a later rotation
								// does not reopen the dialog.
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
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops the fetch, forgets the item
								// and removes the dialog, so the next showDialog(3) starts from a
								// fresh one; the timeout is cancelled in every case.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
								cancelTrackInfoDialogTimeout();
							}
						});

				return progress;
			}
		}
		return super.onCreateDialog(whichDialog);
	}

	@Override
	protected void onPrepareDialog(int whichDialog, Dialog dialog) {
		super.onPrepareDialog(whichDialog, dialog);
		switch (whichDialog) {
			case 2: {
				// Each section's heading, separator line and text are shown only when the value is
				// non-empty; for example, an empty artist hides all three artist views.
				if (showingTrackInfo && trackInfoView != null) {
					setTrackInfoArt();
					TextView titleView = (TextView) trackInfoView.findViewById(
							R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView;
					View separatorView;
					TextView textView;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					separatorView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					separatorView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(
							R.id.year_heading);
					separatorView = trackInfoView.findViewById(
							R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					separatorView = trackInfoView.findViewById(
							R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(
							R.id.description_heading);
					separatorView = trackInfoView.findViewById(
							R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to where the user was the last time they viewed it...
							ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								final ScrollView scrollview = sv;
								// The scroll is posted so it runs after the dialog's layout, when
								// the ScrollView knows the height of its content.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// The fetch is chosen by item kind: live streams load their status page, assets
				// are read through a file descriptor, and any other item is read from its uri. A
				// null item means nothing to fetch, and the dialog is removed.
				final AudioItem ai = pendingTrackItem;
				if (ai != null) {
					// Without a result in time, the failure is reported and dialog 3 closed.
					handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
					if (ai.trackType.isLiveStream()) {
						// A live stream whose status page failed before is not fetched again; its
						// own text is shown through the fallback instead.
						if (isNewUrl(ai.uri)) {
							pendingTrackItem = ai;
							WebFetcher.LoadListener trackInfoListener = new Audio489319_MetadataListener(this, ai);
							HtmlTrackInfoLoader task
									= new HtmlTrackInfoLoader(trackInfoListener);
							trackInfoTask = task;
							task.execute(ai.uri);
						} else {
							// The status page failed before: the item's own text is shown.
							pendingTrackItem = null;
							handler.post(new Audio489319_TrackInfoFallback(this, ai));
						}
					} else {
						pendingTrackItem = ai;
						TrackInfoListener trackInfoListener = new Audio489319_TrackInfoListener(this, ai);
						if (ai.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(trackInfoListener);
							trackInfoTask = task;
							try {
								String assetPath = ai.uri;
								if (playlist != null && playlist.folder != null
										&& !"".equals(playlist.folder)) {
									// Asset paths are relative to the playlist's folder when it
									// has one; for example, folder "audio" and uri "a.mp3" open
									// "audio/a.mp3".
									assetPath = playlist.folder + "/" + assetPath;
								}
								task.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									// The failure is posted instead of reported here, because it
									// removes dialog 3 and this runs inside onPrepareDialog for it.
									cancelTrackInfoDialogTimeout();
									handler.post(new Audio489319_TrackInfoError(this));
								}
							}
						} else {
							ItemInfoTask task = new ItemInfoTask(trackInfoListener);
							trackInfoTask = task;
							task.execute(ai.uri);
						}
					}
				} else if (handler != null) {
					// The removal is posted because this code runs while dialog 3 is being
					// prepared.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Called when fetched stream metadata arrives; all UI work is posted to the handler, so it
	 * runs on the UI thread after the current callback returns.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					cancelTrackInfoDialogTimeout();
					String trackDetails = "";
					// The empty metadata is compared by identity, so only the instance returned by
					// ShoutcastMetadata.empty() counts as empty.
					if (metadata == null || metadata == ShoutcastMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String endl = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0) {
							// A stream title is added below the item title after two line breaks;
							// for example, item "Radio" and stream title "Song" give "Radio", a
							// blank line and "Song".
							trackInfoTitle = item.title
									+ endl + endl + metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream's status, then the listener counts and bitrate, one per
						// line.
						trackDetails = getString(metadata.online
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ endl
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ endl
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ endl
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ endl
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					trackInfoShoutcast = trackDetails;
					// Artist, album and year are cleared, so values from a previously shown track
					// do not appear for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The description opens at its top for every newly fetched track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Reports the failure of the track-info fetch when dialog 3 has shown this long.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;
	/**
	 * One instance is kept, so cancelTrackInfoDialogTimeout can remove exactly the runnable that
	 * was posted.
	 */
	private final Runnable trackInfoTimeout = new Audio489319_TrackInfoError(this);

	void cancelTrackInfoDialogTimeout() {
		handler.removeCallbacks(trackInfoTimeout);
	}

	/**
	 * Shows the app's art in the track-info dialog, once its view exists.
	 */
	void setTrackInfoArt() {
		if (trackInfoView != null) {
			ImageView art = (ImageView) trackInfoView.findViewById(R.id.track_art);
			art.setImageResource(R.drawable.track_art);
			art.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * New track info opens at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * The placeholder built here carries the path, load mode, shuffle and repeat settings into the
	 * manager's shared slot, and the intent names the resource arrays to expand from; the manager
	 * saves the result and announces it with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.renvafen.nasidi2018.Audio489319.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio489319_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio489319/playlist_922829_367906_489319";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio489319_PlaylistManager.setSharedPlaylist(builder.build());

		expandIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio489319_track_files);
		expandIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio489319_track_titles);
		expandIntent.putExtra(
				"com.renvafen.nasidi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio489319_track_descriptions);
		expandIntent.putExtra(
				"com.renvafen.nasidi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio489319_track_types);
		expandIntent.putExtra(
				"com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME",
				"Audio489319_playlist.json");

		expandIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The settings screen gives no useful result code, so the permission is checked again; if
		// granted and a request is pending, the chain continues with the storage check, otherwise
		// the request is dropped.
		switch (requestCode) {
			case ANDROID_SETTINGS_WRITE_SYSTEM: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// The list position and current track are stored on every pause.
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After coming back, an expandable playlist is refreshed by the manager's last status:
		// EXPANDED expands again, SAVED reloads a file up to one day old, and any other status
		// does nothing.
		if (playlistExpandable) {

			AdLoader.reset();

			PlaylistStatus status = Audio489319_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private TextView trackTitleView;

	/**
	 * Any change reported by the cache redraws every row, so download and cache states appear
	 * without a reload.
	 */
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

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private AudioCacheService audioCacheService;

	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
		// -1 means no colour was extracted, and the controls bar keeps its background; the light
		// colour still goes to applyColorScheme, where -1 again selects the theme colours.
		if (vibrant != -1) {
			toolbarColor = vibrant;
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}
		applyColorScheme(lightVibrant);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates AudioService if needed; the flag stops a second
		// bind before onServiceConnected has run.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.renvafen.nasidi2018.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when null, and onStop unregisters and nulls
		// them, so each registration is matched by exactly one removal.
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

		// The cache service is bound the same way, guarded by its own pair of flags.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.renvafen.nasidi2018.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter(
					"com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The controls are drawn once before either service connects, showing the disconnected
		// state until onServiceConnected refreshes them.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio489319_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens when a bind was merely requested as well, because bindService was
		// called in either case.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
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

		// The cached views are dropped, so the next lookups find the current views again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	////////////////////////////////////////////////////////////////////////////
	// Audio player and playback controls.

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		final int buttonId = v.getId();

		if (buttonId == R.id.play) {
			if (audioService != null) {
				// Play hands this screen's playlist to the service and starts at the playlist's
				// current index, or at index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.prev) {
			// While the service plays this playlist it moves to the previous track itself;
			// otherwise only the playlist's own cursor moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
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
		} else if (buttonId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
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
		} else if (buttonId == R.id.indicator_shuffle) {
			Playlist.PlaybackOrder mode = getShuffleMode();
			if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(
						Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Gets the appropriate shared preferences file used for audio.
	 * @return {SharedPreferences} holding our audio settings or null if there
	 * was an error.
	 */
	private SharedPreferences getAppPreferences() {
		// A fixed preferences file name, so repeat and shuffle settings do not depend on the
		// activity class; savePreferences uses getPreferences, which belongs to this activity
		// alone.
		return getSharedPreferences(
				"com.renvafen.nasidi2018.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode value = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Enum.valueOf never returns null, so the fallbacks below are reached only when no
			// preferences object is returned; a stored text that is not a RepeatMode name throws.
			value = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}

		return value;
	}

	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder value = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// The same rules as getRepeatMode apply, with SEQUENTIAL as the default.
			value = Playlist.PlaybackOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}

		if (value == null) {
			if (playlist != null) {
				value = playlist.playbackOrder;
			} else if (audioService != null) {
				value = audioService.getPlaybackOrder();
			} else {
				value = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return value;
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, which is stored as row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						// The playlist's playback state and current index are stored next to the
						// list position.
						edit.putString("playerState", playlist.playbackState.name());
						index = playlist.getCurrentIndex();
						edit.putInt("currentTrack", index);
					}
					edit.commit();
				}
			}
		}
	}

	private void setTrackTitle(String titleString) {
		// statusText mirrors the shown title, so other code can test it against no_track and save
		// it across rotation.
		statusText = titleString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				// Shuffle on keeps the button's current drawable and only changes its tint to the
				// active colour.
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
		// Turning shuffle on shuffles this screen's playlist at once; turning it off only changes
		// the playback order.
		if (playlist != null) {
			playlist.playbackOrder = shuffleMode;

			// If shuffling - seed with current order as base.
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.playbackOrder = shuffleMode;
			// If shuffling - check to see if we need to seed with current order as base.
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				// The service's playlist is shuffled too, except when it already has the same
				// order as this screen's playlist, so one order is not shuffled twice.
				boolean needToCheckHistory = true;
				if (playlist != null) {
					if (audioPlaylist.hasSameOrder(playlist)) { // already shuffled.
						needToCheckHistory = false;
					}
				}
				// Reset shuffle history - if we need to.
				if (needToCheckHistory) {
					audioPlaylist.shuffle();
				}
			}
		}

		// Update UI indicator...
		updateShuffleIndicator(shuffleMode);

		// The mode is stored in the shared preferences file that getShuffleMode reads.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			// ONE_TRACK swaps to the repeat-one icon; ONE_TRACK and ALL_TRACKS get the active tint
			// and OFF the inactive one.
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service and to this screen's playlist, then to the indicator and
		// the preferences that getRepeatMode reads.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queueing a toast for
			// each tap.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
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

	private SeekBar seekBar;

	private void showConfirmDialog(String message,
						   DialogInterface.OnClickListener dialogClickListener,
						   DialogInterface.OnCancelListener dialogCancelListener) {
		// The same click listener serves OK and Cancel and tells them apart by the button id; back
		// or an outside touch goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(dialogCancelListener)
				.create()
				.show();
	}

	private void savePlaylist() {
		// Start the intent-service to save the playlist.

		Intent saveIntent = new Intent(
				"com.renvafen.nasidi2018.Audio489319.PlaylistManager.action.SAVE", null,
				this, Audio489319_PlaylistManager.class);
		saveIntent.putExtra(
				"com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME",
				"Audio489319_playlist.json");

		// The playlist is placed in the shared slot before the service is started, because the
		// manager reads the playlist to save from there.
		Audio489319_PlaylistManager.setSharedPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Load playlist for list view.
	 * @param maxAgeMillis maximum age of playlist represented in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a maximum age of 0 is
		// passed when the playlist should be rebuilt right away.
		Intent intent = new Intent(
				"com.renvafen.nasidi2018.Audio489319.PlaylistManager.action.LOAD", null,
				this, Audio489319_PlaylistManager.class);
		intent.putExtra(
				"com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME",
				"Audio489319_playlist.json");
		intent.putExtra(
				"com.renvafen.nasidi2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private String getSoundTypeName(int itemType) {
		int itemResId;
		switch (itemType) {
			case RingtoneManager.TYPE_ALARM: {
				itemResId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				itemResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				itemResId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + itemType);
			}
		}
		return getString(itemResId);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The cursor moves even when playback cannot start, so the chosen row becomes current
			// either way.
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}

		// Playback needs both an item at that row and a bound service; the service gets this
		// playlist and starts the row from the beginning.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", position);
			startService(intent);

			// The title view is looked up again on the next update.
			trackTitleView = null;
			// Without a live connection the service is bound again with the same intent, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Builds the title with any artist, composer and genre in parentheses, followed by the uri for
	 * remote items, or only the uri when there is no title; for example, title "T", artist "A" and
	 * genre "G" give "T (A, G)". The result is always wrapped in the listening_to text.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String itemName = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String composer = audioItem.composer;
				String genre = audioItem.genre;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;

				if (hasArtist || hasComposer || hasGenre) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasComposer) {
							title += ", " + composer;
						}
						if (hasGenre) {
							title += ", " + genre;
						}
					} else if (hasComposer) {
						title += composer;
						if (hasGenre) {
							title += ", " + genre;
						}
					} else if (hasGenre) {
						title += genre;
					}
					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				itemName = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					itemName = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemName);
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as listener and callback; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio489319));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The list scrolls back to the row stored by savePreferences, or to row 0 when none
			// was stored.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Handle any pending track playback start here...
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				// The && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist; a paused service on this playlist is
				// left as it is.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending start the method returns here, leaving startPlaybackPending
				// untouched.
				if (!startPlaybackPending) {
					return;
				}
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onDestroy() {
		// The timeout is cancelled first, so a posted error cannot run after the activity is gone.
		cancelTrackInfoDialogTimeout();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when a service is bound and its playlist matches this screen's playlist; most
		// control updates depend on it.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String path) {
		// Runs on the cache task's background thread; a file counts as available only when it
		// exists at the path the cache service reports for the uri.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	private CacheSyncTask cacheSyncTask;

	// Brings the cache entries' states in line with the playlist and the player.
	final class CacheSyncTask extends AsyncTask {
		Audio489319 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Storage and network availability are checked once per run and used for every
				// row.
				boolean storageAvailable = NetworkPolicy.isStorageAvailable();
				boolean networkAvailable = NetworkPolicy.isAvailable();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Rows of another playlist are compared with the empty item instead of the
					// player's current item, so no row of this playlist counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A row marked cached loses the mark when storage is unavailable
								// or its file is gone; a DOWNLOADED row that is not marked becomes
								// cached when its file exists and returns to NONE otherwise.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With a network, queued downloadable items that are not live
								// streams start downloading; a row stored as PLAYING or STREAMING
								// that is not the player's current track becomes STOPPED.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused; in any other player state the row is
							// left unchanged.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState playbackStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playbackStatus = CacheItem.CacheState.STREAMING;
									} else {
										playbackStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playbackStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, playbackStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the cached marks are reconciled, by the same rules as
					// above.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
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
			// Runs on the UI thread; rows are redrawn only when the task was not cancelled and
			// something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
