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
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistRowClickListener clickListener, PlaylistCallback contextMenuListener,
						   Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));

		String cacheState = "";
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
		if (cache != null && cache.hasItem(item.uri)) {
			CacheItem entry = cache.getItem(item.uri);
			CacheItem.CacheState state = entry.cached && entry.state == CacheItem.CacheState.NONE
					? CacheItem.CacheState.DOWNLOADED : entry.state;
			cacheState = context.getResources().getStringArray(R.array.cache_state_labels)[state.ordinal()];
		}
		holder.cacheState.setText(cacheState);
		holder.cacheState.setVisibility(cacheState.length() > 0 ? View.VISIBLE : View.GONE);
	}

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
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
