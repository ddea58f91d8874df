/*
 * Shows a list of audio tracks with player controls and drives a separately bound AudioService,
 * which holds the playback state: taps become start intents for that service, and its local
 * broadcasts come back through AudioServiceReceiver to update the title, seek bar and buttons. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio500694_PlaylistManager, whose result broadcasts PlaylistManagerReceiver adopts and hands to
 * the service. A bound AudioCacheService and CacheSyncTask keep each row's download and playback
 * state in line with the stored files and the player. onStart binds both services and registers
 * the receivers, and onStop undoes all of it, so the service fields can be null at many points and
 * most code checks them first. Row context menus set a track as ringtone, notification or alarm
 * sound through a two-step permission chain, share it, manage its download, and open a track info
 * dialog filled by background loaders.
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

/*
Activity that plays a playlist of audio items.
*/

public class Audio500694 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.PlaylistRowClickListener,
		PlaylistAdapter.PlaylistCallback {
	//
	// static variables
	//
	// dialog ids
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Shown while track info is being fetched; onPrepareDialog starts the fetch for this id, and
	 * showTrackInfo removes it before opening TRACK_INFO_DIALOG_ID.
	 */
	static final int PROGRESS_DIALOG_ID = 3;

	// request code used when asking the user to allow writing system settings
	private static final int SET_RINGTONE_SETTINGS_REQUEST = 50;

	// request codes used when asking for the storage permission
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	/**
	 * The three request codes are also stored as pendingRequestCode and pick the sound type: 1
	 * ringtone, 2 notification sound, 3 alarm sound, both in setSoundWithPermission and in
	 * onRequestPermissionsResult.
	 */
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;

	private static boolean sessionActive = true;

	//
	// helper class
	//
	private static final AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

	//
	// non-member variables
	//
	private int swatchColor;
	/**
	 * -1 means not read yet; onCreate fills it from AppConfig, and it selects the app name used in
	 * share text when no track text exists.
	 */
	int themeIndex = -1;
	/**
	 * Last text passed to setTrackTitle, even when no view was found; it is saved across
	 * recreation and compared with the no_track string to decide whether a title may be
	 * overwritten or cleared.
	 */
	private String statusText;

	// context menu options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls the toolbar share action, while shareEnabled controls the share entry in the row
	 * context menu.
	 */
	private boolean shareMenuEnabled = true;

	//
	// member variables
	//
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Views above are looked up lazily on first use; onStop clears titleView and seekBar so they
	 * are found again, and updatePlaybackUi looks the seek bar up on every call.
	 */
	private SeekBar seekBar;

	// maintain a pending request code and track index for permissions
	private int pendingRequestCode = -1;
	/**
	 * -1 means no pending request; both are set before a permission prompt so the result callbacks
	 * know which sound type and track to apply, and every end of that flow resets them.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on the first showToast call and reused, so each new message replaces the text of the
	 * same toast.
	 */
	private Toast toast = null;

	// UI colors
	private int activeColor = 0xdfffffff;
	/**
	 * Both colors start equal and are replaced by applyThemeColors; activeColor tints enabled
	 * controls, inactiveColor the shuffle and repeat indicators in their off state.
	 */
	private int inactiveColor = 0xdfffffff;

	// AudioService connection
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called, so onStart and playTrack do not bind twice and onStop unbinds
	 * even when the connection has not arrived yet.
	 */
	private boolean serviceBindRequested = false;

	// AudioCacheService connection
	private AudioCacheService cacheService;
	private boolean cacheBound; // is the cache service connected/bound?
	/**
	 * Same bound/requested pair as for the audio service, used by onStart and onStop for the cache
	 * service connection.
	 */
	private boolean cacheBindRequested;
	private AudioCacheController cacheHelper;

	// Receivers
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * At most one sync task is kept; startCacheSync cancels the previous one and onStop cancels
	 * and clears it.
	 */
	private CacheSyncTask syncTask;

	// track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved with the instance state and reset to 0 when a
	 * new result is shown so it opens at its top.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is wanted or running; it is saved as a Parcelable so a
	 * recreated activity can show the progress dialog and fetch again.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running loader; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared once a result is shown.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * isNewBadUrl compares a stream URL with this value; it is saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays describe a playlist the playlist manager must load or expand;
	 * it decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean playlistLoadPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean progressPendingStart;
	/**
	 * Decides whether the refresh action stays in the options menu; it is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is on screen; set in showTrackInfo, cleared by its OK
	 * button or cancel, and used to refill the dialog after recreation.
	 */
	boolean showingTrackInfo;

	// playlist
	private Playlist playlist;

	/**
	 * State for the next toggle: true means the next tick shows the label again.
	 */
	private boolean timeBlinkOn = false;

	// handler used to post UI updates
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1; // previous device rotation
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; consumed once by
	 * onServiceConnected or refreshTrackList, whichever finds both playlist and service.
	 */
	private int autoPlayTrack = -1;

	// Service connection for the audio service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service object; audioService may still be null
			// after this, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshing before the playlists are reconciled shows the service's current state at
			// once; updatePlaybackUi shows the idle state when the service plays some other list.
			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused service that plays this activity's playlist makes the current time
				// label blink.
				startBlinkingTime();
			}

			// share the playlist with the service, or take over the service's
			// playlist when it holds the same tracks
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty list matching ours, the activity
				// takes over the service's object so both share one current index and order; a
				// non-matching non-empty list stays with the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or absent service playlist is replaced by this activity's list,
					// with playback reset to start from the beginning without resuming.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// A requested track wins over a pending first-track start; both markers are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistLoadPending = false;
				} else if (playlistLoadPending) {
					playTrack(0);
					playlistLoadPending = false;
				}
			}

			// Indicators follow the stored modes, and a cache sync runs now that the player state
			// is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// Service connection for the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The service switches to the shared cache file, then folds in and deletes this
			// activity's own cache file before the sync compares entries with the playlist.
			cacheService.selectCache("audio_cache.dat");

			// merge any delta info from the activity's cache file
			cacheService.mergeAndDeleteFile("Audio500694_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Brings the cache entries in line with the playlist and the player in the background.
	 */
	private void startCacheSync() {
		// cancel(true) stops the old task; its loop checks isCancelled and its onPostExecute skips
		// the row refresh, so only the newest sync updates the list.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	// timer used for blinking the current time while paused
	private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each timer tick flips the visibility of the current time label.
			toggleTimeBlink();
		}
	});

	// update the seekbar when playback is active
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs on the seek bar's handler and reschedules itself every second while the service
			// reports playing, so it stops by itself on pause or stop; updatePlaybackUi starts it.
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			final int position = audioService.getCurrentPosition();

			if (position != -1) {
				seekBar.setProgress(position);

				// update position label
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				// A position of -1 means no position is known; the seek bar clamps the value into
				// its range and the label shows 0:00.
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				// sync the seekbar again while still playing
				seekBar.postDelayed(progressUpdater, 1 * 1000);
			}
		}
	};

	// Progress dialog handling
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
		// Task references are dropped at once, on the calling thread, so a cancel of the progress
		// dialog no longer targets the finished loader; the dialog work is posted to the main
		// thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG_ID);

					String shoutcastInfo = "";

					// info is compared by identity with ShoutcastMetadata.empty(), the value used
					// when no stream metadata exists; only real metadata adds the listener lines.
					if (info != null && info != ShoutcastMetadata.empty()) {
						final String newline = System.getProperty("line.separator");

						// With a stream title the dialog title gets two line breaks and that text,
						// e.g. a track titled Radio playing Song X becomes Radio, blank line, Song
						// X.
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Lines are joined with the platform line separator: online or offline
						// status, current and unique listeners, peak listeners, maximum listeners,
						// then bitrate without a trailing separator.
						shoutcastInfo += getString(info.online == true? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)  + newline;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners)  + newline;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners)  + newline;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for this kind of result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new result opens at the top, and showingTrackInfo makes onPrepareDialog
					// fill the views and end the fetch's timeout.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG_ID);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Reports the failure of the track-info fetch when the progress dialog has shown this long.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;
	/**
	 * Posted by onPrepareDialog when a fetch starts and removed when the progress dialog is
	 * cancelled, when the result dialog is prepared while showing, and in onDestroy.
	 */
	private final Runnable trackInfoTimeout = new Audio500694_TrackInfoError(this);

	/**
	 * Brings the track info dialog's views up to date: the art, once the view exists.
	 */
	void refreshTrackInfoViews() {
		// Does nothing until onCreateDialog has inflated the dialog's view.
		if (trackInfoView != null) {
			ImageView art = (ImageView) trackInfoView.findViewById(R.id.track_art);
			art.setImageResource(R.drawable.track_art);
			art.setVisibility(View.VISIBLE);
		}
	}

	// new track info blinks its title a few times, half a second each, and ends shown
	private static final int TRACK_INFO_BLINKS = 6;
	private int trackInfoBlinks;
	private final Runnable trackInfoBlink = new Runnable() {
		@Override
		public final void run() {
			// Odd counts hide the title and even counts show it; with six runs half a second apart
			// the title is hidden, shown, hidden, shown, hidden, then shown, ending visible after
			// three seconds.
			trackInfoBlinks++;
			View title = trackInfoView != null ? trackInfoView.findViewById(R.id.title_text) : null;
			if (title != null) {
				title.setVisibility(trackInfoBlinks % 2 == 1 ? View.INVISIBLE : View.VISIBLE);
			}
			if (trackInfoBlinks < TRACK_INFO_BLINKS) {
				mainHandler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Starts the blink of the track info dialog's title, after the dialog has opened.
	 */
	void startTrackInfoBlink() {
		trackInfoBlinks = 0;
		// Removing any queued run first keeps a restart from running two chains at once.
		mainHandler.removeCallbacks(trackInfoBlink);
		mainHandler.postDelayed(trackInfoBlink, 500);
	}

	//
	// getters/setters
	//
	private SharedPreferences getActivityPreferences() {
		// Repeat and shuffle modes live in this named preferences file, while the list position
		// and playback state are kept in the activity's own getPreferences store.
		return getSharedPreferences("com.renvafen.nasidi2018.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins; an unknown stored name makes valueOf throw, and the playlist, service
	 * or OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the stored
	 * default.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffleMode = null;

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			shuffleMode = Playlist.PlaybackOrder.valueOf(
					preferences.getString("PLAYLIST_MODE",
							Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playbackOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaybackOrder();
			} else {
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	//
	// utility methods
	//
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The main test used across the activity: the service exists and its playlist matches this
	 * activity's list, which decides whether controls, seek bar and broadcasts refer to this
	 * screen's tracks.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Needs the bound cache service, a non-empty name, and a file that exists at the cached path
	 * the service reports.
	 */
	private boolean isCachedFileValid(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reports telephony when no TelephonyManager is returned and when the phone type is
		// anything but none; it hides the ringtone menu entry and rejects ringtones on devices
		// without a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// outside taps go to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Null or empty messages are ignored.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * First step for sounds when the app may not write system settings: OK opens the system screen
	 * for this package, and onActivityResult with SET_RINGTONE_SETTINGS_REQUEST continues with
	 * setSoundWithPermission; Cancel or dismissal ends the flow.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// go to settings for the app to write settings
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.renvafen.nasidi2018"));
					startActivityForResult(intent, SET_RINGTONE_SETTINGS_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE: // do not set sound
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime approval.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Second step: the storage permission. When granted the sound is set at once; otherwise a
	 * rationale dialog or a direct request follows, and onRequestPermissionsResult applies
	 * pendingTrackIndex.
	 */
	private void setSoundWithPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// The rationale dialog's OK reads pendingRequestCode when tapped, so it requests with the
		// code stored here.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio500694.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // do not set sound
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed: request the permission
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// permission already granted
			switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_PERMISSION_REQUEST_CODE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Reached only after the sound was started, since the other branches wait for a
			// permission result.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other type.
	 */
	private String getSoundTypeName(int type) {
		int resId = R.string.ringtone;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a phone for the ringtone type; each failure ends with a long toast. A
	 * notification sound on a device without a phone passes, since only TYPE_RINGTONE checks
	 * telephony.
	 */
	private void startSetRingtoneService(final int trackIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;

			if (playlist == null) {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				} else if (!hasTelephony() &&
						type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The item, the playlist folder and the sound type go to SetRingtoneService; its
				// result broadcasts reach SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);

				// since item is Parcelable we can directly
				// put it in the intent
				intent.putExtra(
						"com.renvafen.nasidi2018.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra(
						"com.renvafen.nasidi2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra(
						"com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as its row-click, menu and callback
	 * listener, and swaps the playlist into it afterwards; then restores the list position and
	 * starts any requested track.
	 */
	void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this,
							this, playlist, R.layout.audio_list_row_audio500694));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// start the list at the same position as when we were paused
		int listIndex = 0;

		// listIndex is written by savePlaybackState, so the list reopens at the first fully
		// visible row of the last pause.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// play the requested track
		if (playlist != null && audioService != null) {
			// Playback starts only when the service is stopped, or paused on a different playlist;
			// a paused matching list stays paused. autoPlayTrack is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean sameTrack = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && sameTrack == false)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without a pending first-track start this returns early and leaves
				// playlistLoadPending unchanged.
				if (!playlistLoadPending) {
					return;
				}

				boolean sameTrack = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && sameTrack == false)) {
					playTrack(0);
				}
			}

			playlistLoadPending = false;
		}
	}

	// cause the playlist to be saved
	private void savePlaylist() {
		// The intent carries only the action and file name; the playlist object itself is passed
		// through the static setter, which must run before startService.
		Intent intent = new Intent("com.renvafen.nasidi2018.Audio500694.PlaylistManager.action.SAVE", null,
				this, Audio500694_PlaylistManager.class);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME",
				"Audio500694_playlist.json");

		// pass an object to the playlist manager
		Audio500694_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index, all with a synchronous commit; nothing is stored before the layout
	 * manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			final int firstVisible =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = (firstVisible != -1)? firstVisible : 0;

			SharedPreferences preferences = getPreferences(
					Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the order on the local list and on the service's list, reshuffling each for SHUFFLE,
	 * then persists PLAYLIST_MODE so getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null)?
				audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				boolean doShuffle = true;

				// The service list is not shuffled again when hasSameOrder reports the local
				// order, so a list the local shuffle already reordered keeps that order.
				if (playlist != null) {
					doShuffle =
							!servicePlaylist.hasSameOrder(playlist);
				}

				if (doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playbackOrder);

		// store the state of the button
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playbackOrder.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;

			// SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL resets the
			// drawable and takes the inactive color; other values are tinted inactive and return
			// early.
			switch (playbackOrder) {
			case SHUFFLE:
				color = activeColor;
				break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(
					color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator and persists
	 * REPEAT_MODE; a non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// store the state of the button
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and differ
	 * by color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;

			switch (repeatMode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case OFF:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(
					color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while the service plays this activity's playlist; in every other
		// case play is shown, and the two buttons never show together.
		final boolean showingPlay = !(isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!showingPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)
					findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!showingPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// "listening to" text for an item, used when sharing
	private String buildNowPlayingText(AudioItem item) {
		// With title Song, album A, no artist and year 1999 the text is Song (A, 1999); a remote
		// item adds a space and its URI; an item without title uses its URI alone. The result is
		// wrapped in the listening_to string.
		String trackTitle = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				trackTitle = item.title;

				// The separator ", " goes only between parts that exist, e.g. artist and year
				// alone give Song (Artist, 1999).
				if (haveAlbum || haveArtist || haveYear) {
					String postfix = item.title + " (";

					if (haveAlbum) {
						postfix += album;

						if (haveArtist) {
							postfix += ", " + artist;
						}

						if (haveYear) {
							postfix += ", " + year;
						}
					} else if (haveArtist) {
						postfix += artist;

						if (haveYear) {
							postfix += ", " + year;
						}
					} else {
						if (haveYear) {
							postfix += year;
						}
					}

					postfix += ")";

					trackTitle = postfix;
				}

				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += ' ';
					}
					trackTitle += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	private void toggleTimeBlink() {
		if (currentTimeView != null) {
			currentTimeView.setVisibility(timeBlinkOn? View.VISIBLE : View.INVISIBLE);
			// The label's visibility and the flag alternate, so with blinking on each tick hides
			// or shows it.
			timeBlinkOn = !timeBlinkOn;
		}
	}

	private void startBlinkingTime() {
		if (timeBlinkTimer != null) {
			timeBlinkTimer.start();
		}
	}

	private void stopBlinkingTime() {
		// Stopping leaves the label visible; nothing happens before the view has been looked up.
		if (timeBlinkTimer != null && currentTimeView != null) {
			timeBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the track current in the local list, hands the list to the service and sends a play
	 * intent carrying TRACK_INDEX; without a bound service it binds with the same intent and lets
	 * onServiceConnected refresh the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// recyclerView is set in onCreate; the item comes from the adapter, so nothing is sent
		// before the list has an adapter or for an index it has no item for.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null?
				adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// The TRACK_INDEX extra, not the service's startPosition field, decides which track
			// plays.
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Clearing the cached view makes updatePlaybackUi take the service's new now-playing
			// text as the title.
			titleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;

				// onServiceConnected updates the UI
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so it can be saved and compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		// update the position label
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		// update the duration label
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Update the UI when the audio service is bound and the playlist is
	// what this activity uses.
	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Idle state: seek disabled, times 0:00, no_track title, blinking stopped and rows
			// redrawn so no row shows as playing.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkingTime();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view is not cached, no text exists yet,
					// or the placeholder is shown, so a title set by a broadcast such as an error
					// message stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						// update position label
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1)? TimeFormatter.format(
							duration) : "0:00");

					// Starts the one-second progress loop, which ends by itself once the service
					// stops playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each active refresh; seeks reach the service only
				// while it still plays this list, checked at drag time, while the label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(pos);
							}

							// update position label to show seek position while user is seeking
							setCurrentTimeText(TimeFormatter.format(pos));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// update UI controls to match current service state
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * -1 takes the toolbar theme's primary color, other values are used as given; inactiveColor is
	 * the theme's secondary color with activeColor as its fallback, or activeColor when there is
	 * no toolbar theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int style = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, style));
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, toolbarStyle), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start inactive-tinted; updateShuffleIndicator and
		// updateRepeatIndicator recolor them for the stored modes.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Expands the refresh action view as a spinner when the item exists; otherwise the request is
	 * kept for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean pending;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// the refresh action does not exist yet, start when the menu is created
			pending = true;
		}

		progressPendingStart = pending;
	}

	/**
	 * Clears any deferred request as well, so a later menu creation does not show the spinner.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPendingStart = false;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * to the json file; the result arrives as PLAYLIST_EXPANDED or ERROR and hides the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renvafen.nasidi2018.Audio500694.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio500694_PlaylistManager.class);

		// The manager receives an empty playlist carrying the path, stored modes and owner class
		// through the static setter before the service starts.
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.path = "Audio500694/playlist_922829_367906_500694";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio500694_PlaylistManager.setCurrentPlaylist(builder.build());

		// resource IDs of the track arrays
		intent.putExtra(
				"com.renvafen.nasidi2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio500694_track_files);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio500694_track_titles);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio500694_track_descriptions);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio500694_track_types);

		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME",
				"Audio500694_playlist.json");
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshProgress();
	}

	// request that an up-to-date playlist is obtained
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to read the saved json file; maxAgeMillis limits how old the saved list
		// may be, and a PLAYLIST_NOT_LOADED answer leads to expandPlaylist.
		Intent intent = new Intent("com.renvafen.nasidi2018.Audio500694.PlaylistManager.action.LOAD",
				null, this, Audio500694_PlaylistManager.class);
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME",
				"Audio500694_playlist.json");
		intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	// hand the playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Hands a freshly loaded list to the service while keeping the service's current track and
		// playback state; nothing happens without a bound service or a loaded list.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Called before the sameAs and matches comparisons below.
				Playlist.prepareComparison();

				if (!servicePlaylist.sameAs(playlist)) {
					// A service list that is a different playlist altogether keeps playing
					// untouched, and the loaded list is not handed over.
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}

					// The service's index is kept when its item there is the service's current
					// item; e.g. index 3 with that item playing makes index 3 current in the
					// loaded list.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.isSameItem(
							servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();

						if (serviceAudioItem != null) {
							// try to find it by item, then by URL
							trackIndex = loadedPlaylist.indexOf(serviceAudioItem);

							// When the item object is not found, the URL is tried, so an equal
							// track at another position is still found.
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index of -1 or one outside the loaded list leaves its current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The service's playback state is copied so rows show it as playing or paused;
				// this also happens when the service list is the activity's own.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			// startPosition is reset to 0 after every playlist hand-over, as elsewhere in this class.
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null gives false; any other URL is new unless it equals lastBadUrl.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	// shows or hides one labelled section of the track info dialog,
	// returns true when the text was shown
	private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		// Heading, divider line and text share one visibility, GONE for null or empty text; the
		// result is true only when the text was set on an existing view, which decides whether the
		// description's scroll position is restored.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		boolean hasText = text != null && text.length() > 0;
		int visibility = hasText ? View.VISIBLE : View.GONE;

		if (heading != null) {
			heading.setVisibility(visibility);
		}
		if (line != null) {
			line.setVisibility(visibility);
		}
		if (textView != null) {
			if (hasText) {
				textView.setText(text);
			}
			textView.setVisibility(visibility);
		}

		return hasText && textView != null;
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indices, such as a row without a position, are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu item ids are track indices and group ids select the action: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share; PlaylistAdapter.addRowActions adds the groups 11 to 19 that
	 * onContextItemSelected also handles.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, matching the check in
			// startSetRingtoneService.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// The playing flag reads audioService.hasTrack() only after isPlayingPlaylist has
				// required the service to exist.
				PlaylistAdapter.addRowActions(menu, trackIndex, item, cacheService,
						isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex) && audioService.hasTrack(), audioService != null && audioService.isPaused());
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio500694_activity_title);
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
		// Passes the fixed string material to the shared ParentChecker.
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the return from the write-settings screen is handled here; every result still goes to
	 * the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case SET_RINGTONE_SETTINGS_REQUEST:
			// When writing is now allowed and a request is pending, the chain goes on to the
			// storage permission; otherwise the pending request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Called when user presses back button.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
		// handle player control button taps
		case R.id.play:
			// Play hands the list to the service and starts its current index, or index 0 without
			// a list; without a bound service the tap does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent audioIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				audioIntent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX",
						((playlist != null)? playlist.getCurrentIndex() : 0));
				audioIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);

				startService(audioIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(audioIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(audioIntent);
			}
			break;
		case R.id.prev:
			// While the service plays this list it moves tracks itself; otherwise only the local
			// current index moves and the rows are redrawn, with no playback.
			if (isPlayingPlaylist()) {
				Intent audioIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(audioIntent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingPlaylist()) {
				Intent audioIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(audioIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles between the two orders based on the stored mode and toasts the new state.
			if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();

			// rotate through the modes in a cycle
			switch (mode) {
			case OFF:
				// change to repeat one
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				// change to repeat all
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				// change to repeat off
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are track indices; -1 marks items not created by onCreateTrackContextMenu.
		final int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		// Group 6 only records the item and opens the progress dialog; onPrepareDialog starts the
		// fetch.
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					gettingTrackInfoItem = audioItem;
					showDialog(PROGRESS_DIALOG_ID);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1: // ringtone
			if (ringtoneEnabled) {
				// Each sound type first needs permission to write system settings, then storage
				// permission.
				if (canWriteSettings()) {
					setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
				} else {
					requestWriteSettingsThenSet(SET_RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
				}
				return true;
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
				} else {
					requestWriteSettingsThenSet(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
				}
				return true;
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST_CODE, trackIndex);
				} else {
					requestWriteSettingsThenSet(SET_ALARM_PERMISSION_REQUEST_CODE, trackIndex);
				}
				return true;
			}
			break;
		case 4: // share
			if (shareEnabled) {
				Intent sharingIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);

						// Falls back to listening_to with the app name when the built text is
						// empty.
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppConfig.getAppName(this, themeIndex));
						}

						sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (sharingIntent != null) {
					startActivity(sharingIntent);
					return true;
				}
			}
			break;
		// Download and play: the play intent is wrapped in a PendingIntent that the cache service
		// fires when the download completes; it also carries a PendingIntent that reloads this
		// playlist.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Fresh request codes from NotificationIds keep these PendingIntents from
					// being matched with earlier ones of equal intents.
					int requestCode = NotificationIds.nextId();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent("com.renvafen.nasidi2018.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}

					playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_MANAGER_PREFIX",
							Audio500694_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.renvafen.nasidi2018.extra.TITLE", title);
					}

					Intent loadIntent = Audio500694_PlaylistManager.createLoadIntent(this,
							"Audio500694_playlist.json");
					playIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
							playIntent, 0);

					if (playPendingIntent != null) {
						// A bound cache service takes the call directly; otherwise the service is
						// started with a DOWNLOAD intent carrying the same autoplay data.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}

					// A null PendingIntent gives an error toast, yet the item still counts as
					// handled.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case 12: // download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Downloads only items that are downloadable and not live streams; without a
					// bound cache service a DOWNLOAD intent with AUTOPLAY false starts the
					// service.
					if (cacheService != null) {
						cacheService.downloadFile(audioItem.uri);
						return true;
					}

					Intent downloadIntent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		// Cancelling needs the bound cache service; a plain intent is not sent for it.
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15: // play
			playTrack(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16: // pause
			// Pause and stop act only on the row of the track the service is playing from this
			// list.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 18: // restart from the beginning
			if (audioService != null && playlist != null) {
				boolean changed = false;

				// For the playing row the service seeks to 0 and the stored progress resets; for
				// other rows only the stored progress in the cache resets.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(trackIndex), 0);
					}

					changed = true;
				} else if (cacheService != null) {
					cacheService.updateProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19: // delete the cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCacheEntry(audioItem.uri);
						return true;
					}

					Intent deleteIntent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Each listed group that fails its checks breaks out to here and is still reported as
		// handled; only id -1 and unlisted groups reach the superclass.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the local receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio500694_activity_title);

		// install the bottom controls overlay
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls overlay is inflated into the stub; an inflate without a view hides the
		// stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the layout's own id on the inflated root, so onToolbarSwatchReady can
			// find music_controls.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)
					findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// add listener on the prev button
		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// add listener on the next button
		button = (ImageButton)findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// add a listener on the shuffle button
		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// add a listener on the repeat button
		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView must exist after this point; playTrack and several receivers read it
		// without checking.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppConfig.getThemeIndex(this);
		}

		// restore activity state
		boolean restoringTrackInfo;

		// Restores the track info texts, pending fetch, title and menu flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");

			// A pending fetch counts as restoring track info, which makes the playlist load below
			// use a maximum age of 0.
			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true; // gets meta data, then shows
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

			progressPendingStart = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.
					getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// Read once per creation and consumed when both playlist and service exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		playlistLoadPending = false;

		// When the manager is not already loading, an expandable list is requested from the
		// manager; otherwise a fixed list is built here at once.
		if (!Audio500694_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio500694_track_types,
					R.array.Audio500694_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// When a track-info dialog is showing or being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// build a playlist directly from the local resources (does
				// not save the playlist)
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				// A non-expandable list is built in place with the stored modes and shown at once;
				// it is not saved by the manager.
				builder.path = "Audio500694/playlist_922829_367906_500694";

				builder = builder.fromResources(this,
						R.array.Audio500694_track_files,
						R.array.Audio500694_track_titles,
						R.array.Audio500694_track_descriptions,
						R.array.Audio500694_track_types);

				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshTrackList();
			}
		} else {
			// While a load is running, a fresh start works out expandability itself; a recreated
			// activity keeps the restored value.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio500694_track_types,
						R.array.Audio500694_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio500694_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdLoader.load();

		// cache the rotation the first time in
		Display display =
				((WindowManager)getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's colors; onToolbarSwatchReady later may apply a text
		// color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// A new view is inflated each time the dialog is created; onPrepareDialog fills it,
			// and refreshTrackInfoViews and the title blink use it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Closing by OK or cancel clears showingTrackInfo, so the dialog is not
					// rebuilt after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case PROGRESS_DIALOG_ID:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel stops a running loader and removes the dialog, so the next showDialog
					// creates it again and onPrepareDialog starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(PROGRESS_DIALOG_ID);
					}
					// The timeout is removed whether or not a loader was running.
					mainHandler.removeCallbacks(trackInfoTimeout);
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share stays visible in the toolbar with its own icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh is kept only for an expandable playlist; a spinner requested before the menu
		// existed starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPendingStart) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the superclass's three-argument variant with the already inflated menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override
	protected void onDestroy() {
		mainHandler.removeCallbacks(trackInfoTimeout);
		mainHandler.removeCallbacks(trackInfoBlink);
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		// Dropping the reference keeps late callbacks from reaching the service through this
		// activity.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// false hands the item to the superclass at the end.
		boolean didSomething = true;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved before the rebuild, so refreshTrackList returns to it.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				didSomething = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				didSomething = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				didSomething = false;
			}
			break;
		case R.id.share:
			String text = "";

			// The service's now-playing text is used unless it is empty or the placeholder; a
			// remote item adds a space and its URI, e.g. listening to Song followed by the stream
			// URL.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem playingItem = audioService.getCurrentItem();

				if (playingItem != null && playingItem.isRemote()) {
					if (text.length() > 0) {
						text += ' ';
					}

					text += playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a track in the service, the local current item gives the text through
				// buildNowPlayingText.
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppConfig.getAppName(this, themeIndex));
			}

			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);

			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(sharingIntent);
			break;
		case R.id.shuffle_mode_off:
			// Shuffle items act here yet still go to the superclass.
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			didSomething = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			didSomething = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(audioIntent);
			}
			break;
		default:
			didSomething = false;
			break;
		}

		// The result is false only when the superclass also declines the item.
		if (didSomething == false) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state each time the screen leaves the front.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			// This dialog shows the fetch's result, so the fetch and its timeout are over. A dialog
			// closed earlier is prepared again when the screen is restored, and leaves a running
			// fetch alone.
			if (showingTrackInfo) {
				mainHandler.removeCallbacks(trackInfoTimeout);
				trackInfoTask = null;
				gettingTrackInfoItem = null;
			}
			// The views are filled only when a result is showing; a closed dialog prepared on
			// restore stays untouched.
			if (showingTrackInfo && trackInfoView != null) {
				refreshTrackInfoViews();
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						trackInfoShoutcast);

				// Only a shown description restores the scroll, since the scroll view holds it.
				if (showTrackInfoSection(R.id.description_heading, R.id.description_line,
						R.id.description_text, trackInfoDescription)) {
					// restore the previous scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after the dialog has laid out its
						// content.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			// Copied into a final local so the posted runnable below can use it.
			final AudioItem item = gettingTrackInfoItem;

			if (item != null) {
				// Without a result in time, the failure is reported and the dialog closed. The
				// result of this new fetch opens at its top.
				mainHandler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
				// A new fetch resets the scroll so its result opens at the top.
				trackInfoScrollY = 0;
				// Live streams are queried for stream metadata once per URL. If the URL is not
				// new, the dialog opens straight away with the item's own text.
				if (item.trackType.isLiveStream()) {
					if (isNewBadUrl(item.uri)) {
						gettingTrackInfoItem = item;

						// The stream's HTML metadata is fetched in the background; the listener
						// gets the item so it can call showTrackInfo when the result arrives.
						HtmlTrackInfoLoader task = new HtmlTrackInfoLoader(new Audio500694_MetadataListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}

					// A URL that is not new skips the network and posts the fallback, which shows
					// the item's own text.
					mainHandler.post(new Audio500694_TrackInfoFallback(this, item));
					return;
				}

				gettingTrackInfoItem = item;

				TrackInfoListener listener = new Audio500694_TrackInfoListener(this, item);

				// Assets are read through a file descriptor from the app's assets; other items are
				// passed to ItemInfoTask by URI.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Folder music and URI a.mp3 give music/a.mp3; a null or empty folder
						// leaves the URI as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();

						// When the asset cannot be opened, what is known is shown without its
						// tags.
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									// show what is known without the tags
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}

				ItemInfoTask task = new ItemInfoTask(listener);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}

			// With no pending item, such as a dialog restored after its fetch ended, the progress
			// dialog removes itself.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}

	// Called every time an ActionBar item is invalidated
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.PlaybackOrder mode = getShuffleMode();
				// Checks the submenu item that matches the stored shuffle mode.
				int res =
						(mode == Playlist.PlaybackOrder.SEQUENTIAL)?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(res);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Unknown and OFF modes check the off item.
				int res = R.id.repeat_mode_off;

				switch (mode) {
				case ONE_TRACK:
					res = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					res = R.id.repeat_mode_all;
					break;
				case OFF: // fall through
				default:
					break;
				}

				item = submenu.findItem(res);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant starts the sound for pendingTrackIndex; a denial does nothing beyond clearing
		// the pending request below.
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Each result ends the pending request, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed here, based on the manager's last status.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio500694_PlaylistManager.getStatus(this);

			// A list that was expanded is expanded again.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			// A saved list is reloaded if it is at most a day old.
			if (status == PlaylistStatus.SAVED) {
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
		// Flags a configuration change; onPause sets it back to false.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending, so onCreate can restart it.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);

		// The scroll offset is captured only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();

				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear",
				trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		// Lets a recreated activity redo the spinner and keep the refresh action and
		// expandability.
		outState.putBoolean("StartProgressWhenActionReady",
				progressPendingStart);
		outState.putBoolean("NeedRefreshAction",
				refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		outState.putString("StatusText",
				statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBindRequested) {
			// Bind with auto-create; the connection sets up the playlist and UI.
			serviceBindRequested = true;

			Intent intent = new Intent("com.renvafen.nasidi2018.audio.action.START", null,
					this, AudioService.class);
			// The start intent sends player type 0, as the play intents do.
			intent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when absent and are unregistered and nulled in onStop, so
		// each start registers them once.
		if (audioServiceReceiver == null) {
			// make a receiver to monitor the state of the audio service
			IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.broadcast.STATE_CHANGED");
			filter.addAction("com.renvafen.nasidi2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renvafen.nasidi2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.renvafen.nasidi2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.renvafen.nasidi2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Binding the cache service selects and merges the cache file and starts a sync.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.renvafen.nasidi2018.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The filter comes from AudioCacheService, so the receiver hears that service's change
		// broadcasts.
		if (cacheReceiver == null) {
			IntentFilter filter = AudioCacheService.cacheChangeFilter();
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Ringtone results from SetRingtoneService.
		if (ringtoneReceiver == null) {
			// SetRingtoneService sends this result when done
			IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renvafen.nasidi2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Results of load, expand and save requests sent to Audio500694_PlaylistManager.
		if (playlistReceiver == null) {
			// playlist manager results
			IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// update the UI
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// persist the current playlist if it has not been saved
		if (playlistExpandable && !Audio500694_PlaylistManager.isSaving(this)) {
			// An expandable list is saved on each stop unless a save is already running.
			savePlaylist();
		}

		// A sync left running could touch rows after the services are unbound.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// unbind (disconnect) audio service, also while its bind waits to connect - it continues
		// running in background
		if (serviceBound || serviceBindRequested) {
			// Unbinding only ends this activity's connection; a service started with startService
			// keeps running.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		// Receivers registered in onStart are unregistered and nulled so the next start registers
		// them again.
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on the next start.
		titleView = null;
		seekBar = null;

		// Collapses the spinner and drops any deferred request.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// -1 keeps the controls background; other values paint it.
		if (swatch != -1) {
			swatchColor = swatch;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}

		// The text color passed becomes the active color, with -1 falling back to the theme.
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.renvafen.nasidi2018.SetRingtoneService.ERROR".
					equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Set when the service has no list or holds one matching the list shown before the
			// update, so the new list is handed to it.
			boolean attachServiceToPlaylist = false;

			// A loaded list is adopted, gets the stored modes, is reconciled with the service,
			// redrawn, saved back and, where decided above, given to the service.
			if ("com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This check runs before playlist is replaced, so it compares the service with the
				// old list.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null ||
							servicePlaylist.matches(playlist)) {
						attachServiceToPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();

				// The manager passes the loaded list through a static getter, not in the
				// broadcast.
				Playlist loadedPlaylist = Audio500694_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// set the modes in the local copy
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					// syncServicePlaylist compares the service list with playlist, which now is
					// the loaded list.
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIndicators();

					// The loaded list is saved again, with the modes from preferences.
					savePlaylist();

					if (attachServiceToPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// A paused service on this list makes the time label blink, as after a
					// connection.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
						startBlinkingTime();
					}
				}
			} else if ("com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// can't load, so need to expand
				expandPlaylist();
			} else if ("com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null ||
							servicePlaylist.matches(playlist)) {
						attachServiceToPlaylist = true;
					}
				}

				// Expansion is handled like a load, without saving here, since the expand request
				// asked the manager to save after expanding; the spinner is hidden either way.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio500694_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// set the modes in the local copy
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIndicators();

					if (attachServiceToPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			} else if (!"com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus value; only ERROR_EXPANDING has an
				// effect, hiding the spinner.
				final String status = intent.getStringExtra(
						"com.renvafen.nasidi2018.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// monitor the state of the audio cache service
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

	// monitor the state of the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts while the service plays some other list are ignored, so they cannot
			// change this screen.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.renvafen.nasidi2018.broadcast.STATE_CHANGED".equals(action)) {
				// get the state so we know how to handle the status update
				final String value = intent.getStringExtra("com.renvafen.nasidi2018.extra.STATE");
				intent.getIntExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);

				// The STATE extra is parsed as a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

				switch (state) {
				// Preparing shows the new title and pause button, stops blinking and resets the
				// progress for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinkingTime();

					// reset for new track
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the seek bar, shows play, stops blinking and clears a real title
				// to an empty string, leaving the placeholder in place.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinkingTime();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes the whole UI, which also restarts the progress loop.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinkingTime();
					break;
				// Paused shows play and blinks the time label.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinkingTime();
					break;
				default:
					break;
				}

				// notify the adapter of a change so the play/pause indicator is refreshed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows redraw on each state change, and a cache sync records the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.renvafen.nasidi2018.broadcast.POSITION_CHANGED".equals(action)) {
				// Sets the seek bar and label to the position in the broadcast, 0 when missing.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.renvafen.nasidi2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// update the position label
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.renvafen.nasidi2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.renvafen.nasidi2018.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder; while the service is stopped a real title
				// is cleared to an empty string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.renvafen.nasidi2018.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.renvafen.nasidi2018.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.renvafen.nasidi2018.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// checks the cache state of every track in the playlist
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		// activity we are syncing the cache state for
		Audio500694 activity;

		/**
		 * Runs in the background and reads the activity's playlist and services; it makes cache
		 * entries match the files on storage and the player's state, and reports whether any entry
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			// Storage and network availability are read once for the whole pass.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				AudioCacheService cacheService = activity.cacheService;
				// If the cache's storage is unavailable, every pinned or downloaded entry is treated
				// as if its file were missing.
				boolean cachedAccessOk = NetworkPolicy.isStorageAvailable();
				boolean streamingAccessOk = NetworkPolicy.isAvailable();

				if (activity.audioService != null) {
					// Only when the service plays this list is its current item known; otherwise
					// an empty item matches no row.
					boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem = isActivePlaylist?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					// The loop stops early once the task is cancelled.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null) {
							continue;
						}

						final String url = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameTrack(currentItem);

						// Entries the cache service does not track are left alone.
						if (cacheService.isTracked(url)) {
							CacheItem cacheItem = cacheService.getItem(url);

							// pinned files must still exist
							if (cacheItem.cached) {
								// A pinned entry loses its pinned flag when storage is unavailable
								// or its file is missing.
								if (!(cachedAccessOk && activity.isCachedFileValid(url))) {
									cacheService.setCached(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded entry with its file present becomes pinned; without
								// it the entry returns to NONE.
								if (cachedAccessOk && activity.isCachedFileValid(url)) {
									cacheService.setCached(url, true);
								} else {
									// mark as none
									cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// The state is read from the entry object fetched above.
							CacheItem.CacheState itemState = cacheItem.state;

							// Queued items start downloading only when the network is available, and
							// never for live sources.
							if (streamingAccessOk && itemState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
									cacheService.downloadFile(audioItem.uri);
								}
							} else if ((itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) &&
									(isActivePlaylist == false || isCurrentItem == false)) {
								// A PLAYING or STREAMING entry that is not the service's current
								// track becomes STOPPED.
								cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// set the track state if this is the current track
						if (isActivePlaylist && isCurrentItem) {
							// The current track's entry takes STREAMING or PLAYING while playing
							// and PAUSED while paused.
							CacheItem.CacheState state;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								// A service neither playing nor paused leaves the current entry as
								// it is.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}

							cacheService.setItemStatus(url, state);

							changed = true;
						}
					}
				} else {
					// Without the service only the file checks run: pinned entries with their file
					// stay, others are unpinned; downloaded entries become pinned or NONE.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null) {
							continue;
						}

						final String url = audioItem.uri;

						if (cacheService.isTracked(url)) {
							CacheItem cacheItem = cacheService.getItem(url);

							// pinned files must still exist
							if (cacheItem.cached) {
								if (cachedAccessOk && activity.isCachedFileValid(url)) {
									continue;
								}

								cacheService.setCached(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cachedAccessOk && activity.isCachedFileValid(url)) {
									cacheService.setCached(url, true);
								} else {
									// mark as none
									cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			// Returned as a Boolean; onPostExecute reads it.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean)result;

			// Rows redraw only when the task was not cancelled and something changed.
			if (isCancelled() == false && changedResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
