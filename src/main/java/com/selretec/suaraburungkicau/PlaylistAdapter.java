/*
 * Binds each track of a Playlist to an audio_track_row view and marks the current track as bold
 * and activated. Each row holder registers itself for taps and context menus on its row and passes
 * its adapter position to one of the two listeners given at construction. setPlaylist swaps the
 * list and redraws every row.
 */
package com.selretec.suaraburungkicau;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. A tap plays the
 * track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	Playlist data;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		data = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		data = playlist;
		// Every row is rebound, since the new list may differ in length and in its current track.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows as an empty list instead of failing.
		return data != null ? data.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = data.getItem(position);
		// An untitled track shows its address instead.
		holder.titleView.setText(item.title.length() > 0 ? item.title : item.uri);
		boolean current = data.isCurrent(position);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The row is activated as well as bolded, so the row's view state also shows which track
		// is current.
		holder.itemView.setActivated(current);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;

		TrackViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_row_title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			// A row that is being removed or is not yet laid out has NO_POSITION, and the menu is
			// then left empty rather than built for the wrong track.
			if (position != RecyclerView.NO_POSITION) contextMenuListener.onCreateTrackContextMenu(menu, position);
		}
	}
}
