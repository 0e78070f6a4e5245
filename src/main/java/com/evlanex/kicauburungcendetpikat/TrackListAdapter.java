/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist,
 * onCreateViewHolder inflates the caller's row layout, and onBindViewHolder fills the row and
 * marks the current track. Taps and long presses go from each TrackViewHolder to the two
 * listeners, which receive the adapter position. setPlaylist swaps the playlist and rebinds every
 * row, so it must follow any change of tracks or current index.
 */
package com.evlanex.kicauburungcendetpikat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, and the play mark on
 * the current track. A tap selects the track; a long press opens the row's context menu, which
 * the TrackContextMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    public interface TrackClickListener
    {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener
    {
        /** Items added should carry the position as their item id. */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The holder is an inner class, not static, so it reaches the adapter's listeners. It
     * registers itself as the row's click and context-menu listener once, when created, and reads
     * the position at event time.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView descriptionView;
        final View currentMark;

        TrackViewHolder(View row)
        {
            super(row);
            titleView = (TextView)row.findViewById(R.id.track_row_title);
            descriptionView = (TextView)row.findViewById(R.id.track_row_description);
            currentMark = row.findViewById(R.id.track_row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            int position = getAdapterPosition();
            // getAdapterPosition is NO_POSITION while the row is being removed or the data is
            // being rebound, and such a tap is dropped; with a null listener every tap is ignored.
            if (clickListener != null && position != RecyclerView.NO_POSITION)
                clickListener.onTrackSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION)
                contextMenuListener.onCreateTrackContextMenu(menu, position);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it; a null playlist shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist, or the same one after its tracks or current index changed. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null for a position that is no track. */
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params apply.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // playlist is not null here, since without one getItemCount is 0 and no row is bound.
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // GONE frees the description's space when it is null or empty.
        holder.descriptionView.setVisibility((item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the mark's space, so titles line up on every row.
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets state-list drawables or colors in the row layout show the
        // current track.
        holder.itemView.setActivated(current);
    }
}
