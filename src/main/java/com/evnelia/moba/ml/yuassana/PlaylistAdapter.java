/*
 * Every lookup reads the one Playlist field, so setPlaylist is how a screen shows another list or
 * clears it with null. RecyclerView asks getItemCount, inflates rows through onCreateViewHolder
 * and fills them in onBindViewHolder. Each holder registers itself on its row and hands its
 * adapter position to the matching listener.
 */
package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a screen's RecyclerView, one row (R.layout.audio_list_row_audioNNNNNN) per
 * track with its title and description; the current track's row shows its marker. Row taps and
 * row context menus go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * May be null, and then taps do nothing; a null menuListener likewise adds no context menu
     * entries.
     */
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The row layout must hold views with ids list_row_title, list_row_description and
     * list_row_current_marker, which each holder looks up once.
     */
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
            int rowLayoutResId) {
        inflater = LayoutInflater.from(context);
        clickListener = click;
        menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Rebinds every row, since both the count and the current-track marker may change; null
        // shows an empty list.
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A count of 0 with no playlist means onBindViewHolder is only reached with a playlist
        // set.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Requires a non-null description; an empty one is GONE, so it takes no space in the row.
        holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not a
        // row is current; the activated state lets a state-list background highlight the row.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;

        ItemViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.list_row_title);
            description = row.findViewById(R.id.list_row_description);
            marker = row.findViewById(R.id.list_row_current_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) once the row is no longer bound,
            // and the listener receives that value unchanged.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null)
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
