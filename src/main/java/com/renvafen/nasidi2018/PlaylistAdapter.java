/*
 * Shows a Playlist in a RecyclerView, one row per AudioItem, inflated from the layout passed in;
 * with no playlist the list is empty. Each bind reads the track's cache state afresh from the
 * shared cache map, so redrawing a row picks up download changes. Taps and context-menu requests
 * go to the two listeners with the row's adapter position, and the static addRowActions fills such
 * a menu from a track's cache entry and player state.
 */
package com.renvafen.nasidi2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, description and cache state, and the
 * current track's row is activated. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface PlaylistRowClickListener {
		void onTrackClick(int position);
	}

	public interface PlaylistCallback {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final PlaylistRowClickListener clickListener;
	private final PlaylistCallback contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; getItem and getItemCount then treat the list as empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistRowClickListener clickListener, PlaylistCallback contextMenuListener,
						   Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Redraws every row, since there is no diff against the old playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	/**
	 * Adds the download and playback actions that apply to a row's track, in the groups that the
	 * screens' onContextItemSelected handles: 11 download and play, 12 download, 13 cancel the
	 * download, 14 play, 15 resume, 16 pause, 17 stop, 18 rewind, 19 remove the download. current
	 * tells whether the row's track is the one the player holds, paused whether that is paused.
	 */
	public static void addRowActions(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService,
									 boolean current, boolean paused) {
		// Without a service, or for a uri it does not track, the entry is CacheItem.empty().
		CacheItem cacheItem = cacheService != null && cacheService.isTracked(item.uri)
				? cacheService.getItem(item.uri) : CacheItem.empty();
		// QUEUED counts as in progress too, so a queued track offers cancel, not download.
		boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
				|| cacheItem.state == CacheItem.CacheState.DOWNLOADING;
		// For example, a downloadable, uncached track that is not current gets groups 11, 12 and
		// 14; a cached track that is current and paused gets 15, 17, 18 and 19.
		if (item.isDownloadable() && !cacheItem.cached && !downloading) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		// Exactly one of play, resume or pause is always added.
		if (!current) {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		} else if (paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (current) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Rewind also appears for a track that is not current but has progress above 0.
		if (current || cacheItem.progress > 0) {
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
		if (cacheItem.cached) {
			menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
		}
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed for layout params only; RecyclerView attaches the row itself.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// TextUtils.isEmpty is true for null or "", so either hides the line.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// The activated state marks the current track's row.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));

		String cacheState = "";
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
		if (cache != null && cache.hasItem(item.uri)) {
			CacheItem entry = cache.getItem(item.uri);
			// "Downloaded" only while the cache holds the file; a removed download reads nothing
			CacheItem.CacheState state = entry.state != CacheItem.CacheState.NONE
					&& entry.state != CacheItem.CacheState.READY ? entry.state
					: entry.cached ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
			// The labels array is indexed by the state's ordinal, so its order must follow
			// CacheState's declaration order.
			cacheState = context.getResources().getStringArray(R.array.cache_state_labels)[state.ordinal()];
		}
		holder.cacheState.setText(cacheState);
		holder.cacheState.setVisibility(cacheState.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Inner, not static, so it can reach the adapter's listeners.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView cacheState;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			cacheState = (TextView) row.findViewById(R.id.row_cache_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending;
			// the listener gets it as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
