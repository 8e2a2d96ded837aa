package com.garnerix.djpongpongremix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, and the current track shows
 * its play state. A tap and the row's context menu are handed to the screen; the menu is raised
 * through the window, so its choice comes back in the activity's onContextItemSelected.
 */
public class PlaylistAdapter
	extends
		RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	/**
	 * Receives an adapter position, which is RecyclerView.NO_POSITION (-1) when a tap lands while
	 * the row is being removed or rebound.
	 */
	public interface ItemClickListener
	{
		void onTrackSelected(int track);
	}
	
	/**
	 * index is the row's adapter position when the menu is built, and can also be NO_POSITION.
	 */
	public interface RowContextMenuListener
	{
		void populateContextMenu(ContextMenu menu, int index);
	}
	
	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final RowContextMenuListener rowContextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;
	
	public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener, final RowContextMenuListener rowContextMenuListener, final Playlist playlist, final int rowLayoutResId)
	{
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.rowContextMenuListener = rowContextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}
	
	/**
	 * Redraws every row. A null playlist is allowed and shows no rows.
	 */
	public void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}
	
	/**
	 * The track of a row, or null when there is none at that position.
	 */
	public AudioItem getItem(final int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}
	
	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}
	
	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}
	
	@Override
	public void onBindViewHolder(final RowHolder holder, final int position)
	{
		final AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		final String description = (item != null) ? item.description : null;
		holder.description.setText(description);
		// Null and "" both collapse the description, so the title takes its space.
		holder.description.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
		// Only the current track shows the player's state: playing (or about to) or paused.
		final AudioService.PlaybackState state = (position == playlist.getCurrentIndex()) ? playlist.playerState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Stopped)
		{
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up across rows.
			holder.image.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Every state other than Stopped and Paused shows the play icon.
			holder.image.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.image.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Not static, so taps and menus reach the adapter's listeners.
	 */
	final class RowHolder
		extends
			RecyclerView.ViewHolder
		implements
			View.OnClickListener,
			View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView image;
		
		RowHolder(final View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			image = (ImageView) row.findViewById(R.id.row_image);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}
		
		@Override
		public void onClick(final View view)
		{
			// The position is read at tap time, not at bind time, so it still points to the right
			// track after rows move.
			itemClickListener.onTrackSelected(getAdapterPosition());
		}
		
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
		{
			rowContextMenuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
