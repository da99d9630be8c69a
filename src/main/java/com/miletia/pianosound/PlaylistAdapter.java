/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist the
 * adapter holds. Each row's holder passes clicks and context-menu requests to the two listeners
 * given at construction, with the row's adapter position. setPlaylist swaps the playlist and
 * redraws every row, so the activated row follows the playlist's current index. A null playlist
 * shows as an empty list.
 */
package com.miletia.pianosound;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as the rows of the screen's list, the current track's row activated.
 * A row's click selects its track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the clicked row, as RecyclerView reports it at the time of
     * the click.
     */
    public interface AdapterClickListener {
        void onTrackSelected(int position);
    }

    public interface AdapterContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final AdapterClickListener clickListener;
    private final AdapterContextMenuListener contextMenuListener;
    /**
     * Not final so that setPlaylist can replace it; it may be null, which getItemCount and getItem
     * treat as having no tracks.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, AdapterClickListener clickListener,
            AdapterContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist can differ in length, order and current
        // track.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.getCount();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves the attaching of the row to RecyclerView.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // RecyclerView asks only for positions below getItemCount, so a null playlist, which
        // counts 0, never reaches this line.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Not static, so each row can reach the adapter's listeners; one holder is made per row view
     * and is reused for other tracks.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the position when the click happens rather than keeping the bound one, so a
            // reused row reports the track it shows now.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
