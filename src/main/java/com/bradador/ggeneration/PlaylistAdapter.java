/*
 * Binds a Playlist to RecyclerView rows, one per item in item-index order, and passes row taps and
 * context-menu requests to the two listeners with the row's adapter position. The current track is
 * read from the playlist at bind time, so the bold row moves only after the adapter is notified of
 * a change. setPlaylist redraws every row.
 */
package com.bradador.ggeneration;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title, the current track in bold. A tap
 * and a long press (the context menu) go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * @param playlist the tracks, or null for none yet
	 * @param rowLayout the row layout, holding a TextView R.id.title
	 */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** The AudioItem at the position, or null when there is none. */
	public AudioItem getItem(int position) {
		// Guards against both a null playlist and invalid positions, such as the -1 that
		// getAdapterPosition gives for a row that is no longer bound.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The playlist is non-null here, because with none getItemCount is 0 and nothing is bound.
		holder.title.setText(playlist.getItem(position).title);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at tap time, not at bind time, so it follows rows that
					// have moved. It can be -1 (NO_POSITION) while the adapter is changing, and
					// the same holds for the context menu below.
					clickListener.onItemClick(getAdapterPosition());
				}
			});
			row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
					menuListener.onCreateContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}
}
