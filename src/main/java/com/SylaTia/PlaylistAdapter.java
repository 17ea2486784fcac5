package com.SylaTia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the screen's row layout (ids title and description); the
 * current track is shown in bold. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
