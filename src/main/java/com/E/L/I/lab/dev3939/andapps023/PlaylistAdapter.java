/*
 * Binds a Playlist to a RecyclerView. The adapter reads the item count, titles, current index and
 * player state from the playlist it holds, and inflates one TextView row per item. Each row's
 * ViewHolder passes taps and context-menu requests to the two listeners, along with its adapter
 * position. setPlaylist swaps the source and redraws every row; the adapter keeps no copy of the
 * items.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screens' track list: one row (the screen's row layout, a TextView) per playlist item, in
 * playlist order, showing the title; the current track is bold and marked while it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * Not final because setPlaylist replaces it; null is allowed and reads as an empty list
	 * through getItemCount and getItem.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** The item at that position, null without a playlist or for an invalid position. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The cast requires the root of the row layout to be a TextView, or a ClassCastException
		// follows.
		return new ViewHolder((TextView) inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		String title = getItem(position).title;
		// Only the row at the current index is bold; e.g. with index 2 playing, row 2 shows "▶
		// Title". In any other player state the current row stays bold but unmarked.
		boolean current = position == playlist.getCurrentIndex();
		if (current) {
			switch (playlist.playerState) {
				case Playing:
				case Preparing:
					title = "▶ " + title;
					break;
				case Paused:
					title = "❚❚ " + title;
					break;
				default:
					break;
			}
		}
		holder.text.setText(title);
		// Both branches set the typeface because a recycled holder keeps the style of the row it
		// showed before.
		holder.text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	/** A row: forwards taps and context menus with its adapter position. */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView text;

		ViewHolder(TextView text) {
			super(text);
			this.text = text;
			text.setOnClickListener(this);
			text.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION (-1) while a row is being removed; the
			// listener receives it as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
