/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the playlist field
 * on every call, so setPlaylist must both replace it and notify the adapter before the list
 * redraws. Each ViewHolder wires its own click and context-menu listeners once, when it is
 * created. It reads its position when the event happens (getAdapterPosition), not when the row was
 * bound. A row's menu gets the outside listener's items first, then the row's own fixed-group
 * actions.
 */
package com.melvalin.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's songs as rows (title and description, the current one in bold). A tap plays
 * the row; its long-press menu holds the listener's items and the row's cache and playback
 * actions, which Audio572904.onContextItemSelected handles by group id (item id = row position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int listPosition);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int listPosition);
    }

    /**
     * Replaced only through setPlaylist (or directly within the package). It must not be null,
     * since getItemCount calls size() on it.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Without this call the RecyclerView would keep the old playlist's row count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // Holders are recycled, so the typeface is set on every bind. A row once bound as current
        // would otherwise stay bold after it is reused.
        holder.titleView.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(final View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // This is the row's index at the moment of the tap, which can differ from the index it
            // was bound at if rows moved since.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            // The listener's items are added before the row's own, so they appear first in the
            // menu.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            final AudioItem item = playlist.getItem(position);

            // When getItem gives null, the menu holds only the listener's items.
            if (item == null) {
                return;
            }

            // Only a remote file (not a live stream) can be downloaded.
            if (item.isCacheable() && !item.trackType.isLive()) {
                // The group id names the action and the item id carries the row, so the handler
                // can recover both. For example, Download on row 3 arrives as group 11, id 3.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }

            // Playback actions are offered for every row with an item, whether or not it is
            // cacheable or live.
            menu.add(14, position, 0, R.string.play);
            menu.add(16, position, 0, R.string.pause);
            menu.add(17, position, 0, R.string.stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }
}
