/*
 * Binds a Playlist to a RecyclerView: the row count and titles come from the playlist, and only
 * the row at the current index is activated and shows a label from playerState. Rows are created
 * once with click and context-menu listeners that look up the holder's position when the event
 * fires. These report that position to the owner's callbacks rather than holding an item. The
 * owner must call setPlaylist, or a notify method, after changing the playlist so the rows are
 * refreshed.
 */
package com.bririlia.songandlrics.wahyudev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks: one row per track with its title, and the player's state on the
 * current track. A tap plays the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and replaceable; assigning it directly does not refresh the list, while setPlaylist
     * does.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context,
                           OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since a new playlist can differ in size, items and current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder =
                new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays right after moves; it is -1
                // (NO_POSITION) while the row is being removed, and the listener must allow for
                // that.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The same position lookup as for clicks, so -1 can reach the listener here too.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // position is below getItemCount, so the item exists; a null title shows an empty row.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean current = playlist.isCurrentIndex(position);
        // The activated state marks the current row for the row's background and text styling.
        holder.itemView.setActivated(current);
        if (current) {
            holder.state.setText(stateText(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Cleared and hidden because holders are reused, so a former current row must not keep
            // its label.
            holder.state.setText(null);
            holder.state.setVisibility(View.GONE);
        }
    }

    private static int stateText(AudioService.State state) {
        // Preparing, Playing and Paused have their own labels; every other state, including
        // Stopped, shows the stopped label.
        switch (state) {
            case Preparing:
                return R.string.playlist_row_preparing;
            case Playing:
                return R.string.playlist_row_playing;
            case Paused:
                return R.string.playlist_row_paused;
            default:
                return R.string.playlist_row_stopped;
        }
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder so binding does no view searches.
            title = itemView.findViewById(R.id.playlist_row_title);
            state = itemView.findViewById(R.id.playlist_row_state);
        }
    }
}
