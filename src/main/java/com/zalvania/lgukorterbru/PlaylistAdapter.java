/*
 * Binds a Playlist to RecyclerView rows, one per item, and marks the current track with a bold
 * title and the activated state. Taps and context-menu requests go to the listeners by adapter
 * position. The cursor is read only at bind time, so moving it shows only after the adapter is
 * notified.
 */
package com.zalvania.lgukorterbru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title and description, the current track marked. A tap plays it; a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	/**
	 * setPlaylist refreshes every row, while assigning this field directly does not.
	 */
	public Playlist playlist;
	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is refreshed, since the new list may differ in length and in current
		// track.
		notifyDataSetChanged();
	}

	@Override public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override public void onBindViewHolder(TrackHolder holder, int position) {
		// A non-null playlist is assumed here, which holds whenever getItemCount is above zero.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// A track without a title shows its URI instead.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// An empty description is hidden instead of being left as a blank line.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(current);
	}

	final class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.track_row_title);
			description = row.findViewById(R.id.track_row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override public void onClick(View v) {
			// getAdapterPosition can be NO_POSITION (-1) during a layout change, and that value is
			// passed on as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
