/*
 * Shows one audio screen and keeps it in step with a shared player. The playlist reaches the
 * screen only through PlaylistManagerReceiver, which the manager's broadcasts feed.
 * AudioServiceReceiver, plus a one-second progress loop, updates the title, the times, the seek
 * bar and the play/pause buttons, but only while the bound AudioService holds a playlist that
 * matches this one. The service binding and both local receivers exist from onStart to onStop.
 * Getting track info is a chain: the context menu sets pendingTrackItem, preparing dialog 3 starts
 * a loader, and the loader's callback fills the trackInfo fields and shows dialog 2.
 */
package com.renvafen.nasidi2018;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen: the playlist that Audio500561_PlaylistManager loads, expands and saves, in a list
 * whose tapped row plays through AudioService. The playback controls follow the service, and a
 * row's context menu shows the track's info (dialog 3 while it is fetched, then dialog 2).
 */
public class Audio500561 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistRowClickListener, PlaylistAdapter.PlaylistCallback {

	/**
	 * The load, expand and save intents all carry this same file name, so they read and write one
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio500561_playlist.json";
	/**
	 * Prefix for intent extra keys; a key is this string plus a suffix, such as EXTRA +
	 * "TRACK_INDEX".
	 */
	private static final String EXTRA = "com.renvafen.nasidi2018.extra.";
	/**
	 * Prefix for the player's broadcast actions; the filter in onStart and the checks in
	 * AudioServiceReceiver build their names from it, so the two must stay in step.
	 */
	private static final String BROADCAST = "com.renvafen.nasidi2018.broadcast.";
	/**
	 * Reports the failure of the track-info fetch when dialog 3 has shown this long.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;
	/**
	 * Shared by every instance; its isReachable ignores the theme name and tests whether one of
	 * getParentClassNamesArray's classes exists in the app.
	 */
	static private AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	/**
	 * Stays null until the manager's broadcast delivers a playlist, so every use below checks it
	 * first.
	 */
	private Playlist playlist;
	private PlaylistAdapter adapter;
	/**
	 * Stays null until onCreateOptionsMenu runs; a refresh animation asked for earlier is
	 * remembered in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * Set once the connection arrives and cleared in onStop; serviceBinding covers the time
	 * between bindService and that callback, so onStart never binds twice.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	private View playButton, pauseButton;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private final Handler handler = new Handler();

	private View trackInfoView;
	/**
	 * Package-private so the static callback classes below can fill them; onPrepareDialog reads
	 * them when dialog 2 is shown.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment the fields are filled until the user closes dialog 2; a dialog 2 shown
	 * while it is false is removed, not filled.
	 */
	boolean showingTrackInfo;
	/**
	 * Set by the context menu and read when dialog 3 is prepared; each path that finishes or
	 * abandons the fetch resets it to null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running loader, kept so that cancelling dialog 3 and onDestroy can call cancel(true) on
	 * it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * The stream whose status page failed last; its info is not fetched again.
	 */
	volatile String lastBadUrl;
	/**
	 * Posted 20 seconds after a fetch starts; every path that shows a result removes it first, so
	 * it fires only when no answer came.
	 */
	private final Runnable trackInfoTimeout = new TrackInfoError(this);

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, and its get() result is cast to
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The service and the playlist can arrive in either order, so shareWithService also
			// runs in showPlaylist; whichever arrives second finds both set.
			shareWithService();
			updatePlaybackUi();
			// A screen that connects to a player already paused on this playlist blinks the time,
			// just as a Paused broadcast would make it do.
			if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
				timeBlinker.start();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Follows the player while it holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about a playlist owned by another screen change nothing here.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ((BROADCAST + "STATE_CHANGED").equals(action)) {
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on any
				// other string.
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
					case Playing:
						stopTimeBlink();
						updatePlaybackUi();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						timeBlinker.start();
						break;
					case Stopped:
						setTrackTitle("");
						// fall through: no position without a track
					default:
						stopTimeBlink();
						updatePlaybackUi();
						break;
				}
				// Rebinds every row after any state change.
				adapter.notifyDataSetChanged();
			} else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
				// The position is in ms; a missing extra counts as 0.
				showPosition(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
			} else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String nowPlayingText = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track string instead.
				setTrackTitle(TextUtils.isEmpty(nowPlayingText) ? getString(R.string.no_track) : nowPlayingText);
			} else if ((BROADCAST + "ERROR").equals(action)) {
				setTrackTitle(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist is shown, and a
	 * playlist that could not be loaded is expanded from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A loaded playlist and an expanded one are shown in the same way; only an expansion
			// stops the refresh animation.
			if (Audio500561_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
				showPlaylist(Audio500561_PlaylistManager.getCurrentPlaylist());
			} else if (Audio500561_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// The stored playlist could not be read, so it is rebuilt from the resource arrays
				// and saved.
				expandPlaylist();
			} else if (Audio500561_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				showPlaylist(Audio500561_PlaylistManager.getCurrentPlaylist());
				stopRefreshAnimation();
			} else if (Audio500561_PlaylistManager.BROADCAST_ERROR.equals(action)) {
				// Only an ERROR_EXPANDING status stops the animation; any other status leaves it
				// running.
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(
						intent.getStringExtra(Audio500561_PlaylistManager.EXTRA_STATUS))) {
					stopRefreshAnimation();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Up navigation goes to the first class in this resource array that exists in the app.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio500561_activity_title);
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
	protected void setContentView() {
		// The base onCreate calls this before it looks for the toolbar.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the layout here, so every findViewById below depends on this call
		// coming first.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio500561_activity_title);

		// The controls live in a ViewStub, so their views exist only after inflate() and are
		// looked up after it.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		controlsStub.setLayoutResource(R.layout.music_controls);
		controlsStub.inflate();
		// This screen has no shuffle or repeat.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		playButton = findViewById(R.id.play);
		pauseButton = findViewById(R.id.pause);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The four buttons share this listener; onClick tells them apart by view id.
		for (View button : new View[]{playButton, pauseButton, findViewById(R.id.prev), findViewById(R.id.next)}) {
			button.setOnClickListener(this);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only the user's drags seek; progress set by the screen also lands here.
				if (fromUser && isPlayingCurrentPlaylist()) {
					// The progress is in ms, because updatePlaybackUi sets the bar's maximum to
					// the duration.
					audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The screen acts as both the row click listener and the playlist callback that builds
		// each row's context menu.
		adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio500561);
		recyclerView.setAdapter(adapter);

		// While the manager works on the playlist, its broadcast brings it; otherwise the saved
		// playlist is loaded, and one that is missing or a day old is expanded anew.
		if (!Audio500561_PlaylistManager.isLoadingOrExpanding(this)) {
			// The load service reports back through PlaylistManagerReceiver, which is registered
			// in onStart, after this call.
			startService(new Intent(Audio500561_PlaylistManager.ACTION_LOAD, null, this, Audio500561_PlaylistManager.class)
					.putExtra(Audio500561_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME));
		} else if (Audio500561_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}

		// The volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding here and unbinding in onStop means the screen follows the player only while it
		// is visible.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			bindService(new Intent("com.renvafen.nasidi2018.audio.action.START", null, this, AudioService.class),
					audioConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "POSITION_CHANGED");
		filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		// Both receivers are registered here and unregistered unconditionally in onStop, so the
		// two calls must stay paired.
		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

		filter = new IntentFilter(Audio500561_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio500561_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio500561_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio500561_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Not while the manager saves or expands, which would be overwritten.
		if (playlist != null && !Audio500561_PlaylistManager.isSavingOrExpanding(this)) {
			// The screen's copy of the playlist is stored on each stop, so a change in its current
			// track survives.
			savePlaylist();
		}
		// Unbinding is needed even before the connection arrives, and resetting both flags lets
		// the next onStart bind again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		// Stops the progress loop, which touches views.
		handler.removeCallbacks(progressRunnable);
		stopTimeBlink();
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The timeout is removed and the loader asked to stop, so neither runs its dialog work
		// once the screen is gone.
		cancelTrackInfoDialogTimeout();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		// This screen offers refresh and stop.
		menu.removeItem(R.id.share);
		menu.removeItem(R.id.goto_current_track);
		menu.removeItem(R.id.shuffle_mode);
		menu.removeItem(R.id.repeat_mode);
		// Kept so that startRefreshAnimation and stopRefreshAnimation can expand and collapse its
		// action view.
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A request made before the menu existed is carried out now.
		if (startProgressWhenReady) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// The expand intent asks for a save, so a refresh replaces the stored playlist.
			expandPlaylist();
			return true;
		}
		if (item.getItemId() == R.id.stop) {
			// The stop action's name comes from the service, so before it connects the tap does
			// nothing but is still consumed.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startRefreshAnimation() {
		// Without the menu item, the flag defers the animation to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared as well, so a deferred start does not run after a stop.
		startProgressWhenReady = false;
	}

	/**
	 * Has the manager expand the resource arrays into the playlist, from a template that names it,
	 * and save the result.
	 */
	private void expandPlaylist() {
		// The builder's result is made the manager's current playlist before the expand service
		// starts, and the manager works on it through getCurrentPlaylist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.ownerClassName = getClass().getName();
		Audio500561_PlaylistManager.setCurrentPlaylist(builder.build());

		Intent expandIntent = new Intent(Audio500561_PlaylistManager.ACTION_EXPAND, null, this, Audio500561_PlaylistManager.class);
		// The tracks are passed as four resource array ids: files, titles, descriptions and types.
		expandIntent.putExtra(Audio500561_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio500561_track_files);
		expandIntent.putExtra(Audio500561_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio500561_track_titles);
		expandIntent.putExtra(Audio500561_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio500561_track_descriptions);
		expandIntent.putExtra(Audio500561_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio500561_track_types);
		expandIntent.putExtra(Audio500561_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		expandIntent.putExtra(Audio500561_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The save intent carries only the file name; the manager saves whatever playlist is
		// current, so this one is set first.
		Audio500561_PlaylistManager.setCurrentPlaylist(playlist);
		startService(new Intent(Audio500561_PlaylistManager.ACTION_SAVE, null, this, Audio500561_PlaylistManager.class)
				.putExtra(Audio500561_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME));
	}

	private void showPlaylist(Playlist p) {
		// A null playlist from the manager leaves the one shown before in place.
		if (p != null) {
			playlist = p;
			shareWithService();
			adapter.setPlaylist(playlist);
			updatePlaybackUi();
		}
	}

	/**
	 * While the player holds this screen's playlist (the same id), the screen's copy takes over the
	 * player's track and is handed to the player, so that both share one current track.
	 */
	private void shareWithService() {
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
			// The player's track is looked up in this copy; when it is not found and the index is
			// not valid, the copy keeps its own current index.
			int index = playlist.indexOf(audioService.getCurrentItem());
			if (playlist.isValidIndex(index)) {
				playlist.setCurrentIndex(index);
			}
			// From here on the player and the screen hold the same object, so either one sees the
			// other's moves.
			audioService.setPlaylist(playlist);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Hands the playlist to the player and plays the track at this position; the player resumes
	 * that track when it is the paused one.
	 */
	private void playTrack(int position) {
		if (audioService != null && playlist != null) {
			// The playlist is handed over on every play, which makes this screen's list the one
			// the player holds.
			audioService.setPlaylist(playlist);
			audioService.setResumePlayback(false);
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra(EXTRA + "TRACK_INDEX", position));
			updatePlaybackUi();
		}
	}

	@Override
	public void onClick(View v) {
		final int buttonId = v.getId();
		if (buttonId == R.id.play) {
			if (playlist != null) {
				// With no current track the index is -1, and Math.max(-1, 0) = 0 starts the first
				// track.
				playTrack(Math.max(playlist.getCurrentIndex(), 0));
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
			}
		} else if (isPlayingCurrentPlaylist()) {
			// Any id other than prev counts as next.
			startService(new Intent(buttonId == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
					null, this, AudioService.class));
		} else if (playlist != null) {
			// Without playback the arrows move the list's current track, where play starts.
			if (buttonId == R.id.prev) {
				// Changes only the list's current index; nothing plays until play is pressed.
				playlist.previous();
			} else {
				playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the player's track, times and buttons, or an idle player when it does not hold this
	 * screen's playlist.
	 */
	private void updatePlaybackUi() {
		// Removing the earlier post keeps a single progress loop running, whichever path restarts
		// it.
		handler.removeCallbacks(progressRunnable);
		boolean current = isPlayingCurrentPlaylist();
		// Seeking is possible only while the player holds this playlist.
		seekBar.setEnabled(current);
		if (current && audioService.hasTrack()) {
			// The seek bar counts ms, as seekTo does.
			seekBar.setMax(audioService.getDuration());
			setTrackTitle(audioService.getNowPlayingText());
			showPosition(audioService.getCurrentPosition());
			totalTimeView.setText(TimeFormatter.format(audioService.getDuration()));
			if (audioService.isPlaying()) {
				handler.postDelayed(progressRunnable, 1000);
			}
		} else {
			// When the playlist is current but has no track, the position resets and the title and
			// total time stay as they were; when it is not current, all three reset.
			showPosition(0);
			if (!current) {
				totalTimeView.setText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
			}
		}
		// The pause button shows only while this playlist is playing.
		updatePlayPauseButtons(current && audioService.isPlaying());
	}

	/**
	 * Shows the playing track's position once a second.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop ends itself once playback stops or the player switches to another playlist;
			// updatePlaybackUi starts it again.
			if (isPlayingCurrentPlaylist() && audioService.isPlaying()) {
				showPosition(audioService.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	private void showPosition(int position) {
		// The bar clamps a negative position to 0, while the text is formatted from the raw value.
		seekBar.setProgress(Math.max(position, 0));
		setCurrentTimeText(TimeFormatter.format(position));
	}

	private void updatePlayPauseButtons(boolean showingPauseButton) {
		playButton.setVisibility(showingPauseButton ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(showingPauseButton ? View.VISIBLE : View.GONE);
	}

	private void setTrackTitle(String titleString) {
		trackTitleView.setText(titleString);
	}

	private void setCurrentTimeText(String text) {
		currentTimeView.setText(text);
	}

	/**
	 * Tells whether the next blink tick shows the time.
	 */
	private boolean timeBlinkOn;

	/**
	 * Blinks the time while the player is paused.
	 */
	private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// It starts as false, so the first tick hides the time, sets the flag to true, and the
			// next tick shows it.
			currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
			timeBlinkOn = !timeBlinkOn;
		}
	});

	/**
	 * Resetting the flag makes the time visible and makes the next blink start by hiding it.
	 */
	private void stopTimeBlink() {
		timeBlinker.stop();
		timeBlinkOn = false;
		currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		AudioItem audioItem = adapter.getItem(pos);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Added only when the position has an item; group 6 marks the track-info action.
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row's position, the group the action.
		if (item.getGroupId() == 6) {
			AudioItem audioItem = adapter.getItem(item.getItemId());
			if (audioItem != null) {
				// Must be set before showDialog, because preparing dialog 3 starts the fetch from
				// it.
				pendingTrackItem = audioItem;
				showDialog(3);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int whichDialog) {
		// Dialog 2 shows the track info and dialog 3 shows progress while it is fetched.
		switch (whichDialog) {
			case 2: {
				// Kept so that onPrepareDialog and the callbacks can fill it; it stays null until
				// dialog 2 is first created.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear the flag, so a dialog 2 that the system
								// shows again is removed instead of refilled.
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
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
						}
						pendingTrackItem = null;
						// Removing, not dismissing, makes the next showDialog(3) create a fresh
						// dialog; the timeout is removed so no error toast follows.
						removeDialog(3);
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
		// The fields were filled before showDialog(2), so the dialog is built from them and not
		// from the item.
		if (whichDialog == 2 && showingTrackInfo) {
			setTrackInfoArt();
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackInfoTitle)
					? getString(R.string.track_has_no_title) : trackInfoTitle);
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		} else if (whichDialog == 3 && pendingTrackItem != null) {
			prepareTrackInfoFetch();
		} else {
			// A dialog the system brings back with a new screen has nothing to show.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Posted, so the removal runs after the dialog system has finished preparing
					// this dialog.
					removeDialog(whichDialog);
				}
			});
		}
	}

	/**
	 * Shows a heading of the track-info dialog with its line and text, or hides the three when
	 * there is no text.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		// An empty or null text hides the heading, the line and the text together.
		int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Starts the loader for the pending item as dialog 3 shows: the status page of a live stream,
	 * the tags of a packaged file or of a remote one.
	 */
	private void prepareTrackInfoFetch() {
		final AudioItem ai = pendingTrackItem;
		// Posted before the branches; the asset failure path removes it at once, and the other
		// paths rely on their callbacks to remove it.
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		if (ai.trackType.isLiveStream()) {
			// A live stream whose status page is the last one that failed gets no new fetch.
			if (isNewUrl(ai.uri)) {
				HtmlTrackInfoLoader task = new HtmlTrackInfoLoader(new MetadataListener(this, ai));
				trackInfoTask = task;
				task.execute(ai.uri);
			} else {
				// The stream's status page failed before: the item's own text is shown.
				pendingTrackItem = null;
				// Posted, as the fallback removes dialog 3, which is still being prepared.
				handler.post(new TrackInfoFallback(this, ai));
			}
		} else if (ai.isAsset()) {
			// A playlist folder is prefixed to the asset name: folder "music" and uri "a.mp3" give
			// "music/a.mp3"; a null or empty folder gives "a.mp3".
			String folder = playlist != null ? playlist.folder : null;
			try {
				AssetFileDescriptor file = getAssets().openFd(TextUtils.isEmpty(folder) ? ai.uri : folder + "/" + ai.uri);
				AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, ai));
				trackInfoTask = task;
				task.execute(file);
			} catch (IOException e) {
				// The pending item and the timeout are cleared here, because the posted error both
				// removes dialog 3 and shows the toast.
				pendingTrackItem = null;
				cancelTrackInfoDialogTimeout();
				// Posted, as it removes dialog 3, which is being prepared.
				handler.post(new TrackInfoError(this));
			}
		} else {
			// Items that are neither live streams nor assets have their tags read from the uri.
			ItemInfoTask task = new ItemInfoTask(new TrackInfoCallback(this, ai));
			trackInfoTask = task;
			task.execute(ai.uri);
		}
	}

	/**
	 * Whether the stream's status page is worth fetching: not the one that failed last.
	 */
	private boolean isNewUrl(String url) {
		// A null url is never fetched, and only one bad url is kept: if stream A fails and then B
		// fails, A is fetched again.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Shows the stream's title and figures in dialog 2, in place of dialog 3.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Cleared at once, while the dialog work is posted to the handler, which runs on the
		// thread that created the screen.
		trackInfoTask = null;
		pendingTrackItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				cancelTrackInfoDialogTimeout();
				String endl = System.getProperty("line.separator");
				// A non-empty stream title follows the item's title after a blank line, for
				// example "Radio", a blank line, then "Song".
				trackInfoTitle = metadata.getStreamTitle().length() > 0
						? item.title + endl + endl + metadata.getStreamTitle() : item.title;
				// Builds five lines: the online state, the current and unique listeners, the peak,
				// the maximum and the bitrate.
				trackInfoShoutcast = getString(metadata.online
						? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ endl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
						+ endl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
						+ endl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
						+ endl + getString(R.string.metadata_bitrate, metadata.bitrate);
				// Cleared so that values from an earlier item do not show; their empty text hides
				// those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				prepareTrackInfoDialog();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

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
	 * New track info opens at its top, also in the dialog shown before.
	 */
	void prepareTrackInfoDialog() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/**
	 * Receives a live stream's status-page figures for one item.
	 */
	static final class MetadataListener implements WebFetcher.LoadListener
	{
		/**
		 * Holds the screen strongly for as long as the loader keeps this listener.
		 */
		final AudioItem item;
		final Audio500561 activity;

		MetadataListener(Audio500561 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(ShoutcastMetadata metadata)
		{
			activity.showTrackInfo(item, metadata);
		}

		@Override
		public final void onFailed(String url, int error)
		{
			// Failure shows nothing here; dialog 3 stays up until the timeout removes it and shows
			// the toast.
			switch (error)
			{
			// A missing page, or a page that is not a status page, marks the url as bad; other errors do not.
			case HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE:
			case HtmlTrackInfoLoader.ERROR_NO_PAGE:
				activity.lastBadUrl = url;
				break;
			}
		}
	}

	/**
	 * Receives tags for assets and remote files; a null TrackInfo leaves artist, album and year
	 * empty.
	 */
	static final class TrackInfoCallback implements TrackInfoListener
	{
		final AudioItem item;
		final Audio500561 activity;

		TrackInfoCallback(final Audio500561 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			// 3 is the progress dialog id
			activity.removeDialog(3);
			activity.cancelTrackInfoDialogTimeout();

			// The title always comes from the item, not from the tags.
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Empty, so the stream status section is hidden for these items.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;

			activity.setTrackInfoArt();

			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			// 2 is the track info dialog id
			activity.showDialog(2);
		}
	}

	/**
	 * Shows only the item's own title and description, for a stream whose status page failed
	 * before.
	 */
	static final class TrackInfoFallback implements Runnable
	{
		final AudioItem item;
		final Audio500561 activity;

		TrackInfoFallback(final Audio500561 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// 3 is the progress dialog id
			activity.removeDialog(3);
			// Removes the timeout posted while dialog 3 was prepared, so no error toast follows
			// this result.
			activity.cancelTrackInfoDialogTimeout();
			activity.prepareTrackInfoDialog();

			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;

			activity.setTrackInfoArt();

			activity.showingTrackInfo = true;
			// 2 is the track info dialog id
			activity.showDialog(2);
		}
	}

	/**
	 * Serves both as the 20-second timeout and as the asset-open failure; it leaves
	 * pendingTrackItem and trackInfoTask unchanged.
	 */
	static final class TrackInfoError implements Runnable
	{
		final Audio500561 activity;

		TrackInfoError(final Audio500561 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// 3 is the progress dialog id
			activity.removeDialog(3);
			// Shown after dialog 3 is removed, so the message appears once the progress spinner is
			// gone.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
