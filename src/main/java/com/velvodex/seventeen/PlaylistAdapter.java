/*
 * Binds each track of a Playlist to one row inflated from the caller's layout, showing its title
 * and setting the row activated when the playlist reports that position as the current index. Each
 * row's click and context-menu handlers are attached once per holder and pass the holder's live
 * adapter position to the two listeners given at construction. setPlaylist swaps the data and
 * redraws every row, and while the playlist is null the list shows no rows.
 */
package com.velvodex.seventeen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each from the layout it is given, with the current track
 * marked. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Finds the title view once per row, so binding does not search the row again each time it is
	 * reused.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns an untyped item for callers, or null while no playlist is set.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating with attachToRoot false applies the parent's layout parameters but leaves
		// adding the row to the RecyclerView.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at tap time rather than captured here, because one holder
				// is reused for many positions.
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo info) {
				menuListener.onItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, which is 0 while playlist is null,
		// so playlist is set whenever this runs.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
