/*
 * Shows a playlist's tracks as rows in a RecyclerView and passes taps and long presses to the
 * screen as adapter positions. The screen owns the Playlist and the cache service and can swap
 * either at any time; each swap rebinds every row. Binding reads the playlist for the title, the
 * description and whether the track is current. If the row has a status view, binding also asks
 * the cache service for that track's download state.
 */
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
 * current track is shown in bold. A tap and a long press go to the screen's listeners. A layout
 * with a status view shows there the track's download state from the cache service.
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
    private AudioCacheService cacheService;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Passing null empties the list, because getItemCount then reports 0. notifyDataSetChanged
     * rebinds every row, since any row's text or bold state may differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The screen hands over its cache service, so rows show where their downloads stand. */
    public void setCacheService(AudioCacheService cacheService) {
        // Until this is called, or after it is called with null, cacheStatus returns "" and status
        // views stay blank.
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null rather than throwing when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as 0 rows, so onBindViewHolder, which reads playlist without a
        // null check, is never reached in that case.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Every row uses the
        // same layout, so viewType is ignored.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null typeface with a style picks the default family in that style. Rows are recycled,
        // so the NORMAL branch is needed to undo the bold left by an earlier current track.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is GONE, not blank, so it takes no space in the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The status view is null when the screen's row layout has no R.id.status.
        if (holder.status != null) {
            holder.status.setText(cacheStatus(item.uri));
        }
    }

    /** What a row's status line says of its download: queued, downloading, failed... or downloaded. */
    private String cacheStatus(String uri) {
        // contains is checked first so getItem is only asked about uris the cache holds.
        if (cacheService == null || !cacheService.contains(uri)) {
            return "";
        }
        CacheItem cacheItem = cacheService.getItem(uri);
        switch (cacheItem.state) {
            case QUEUED:
                return context.getString(R.string.cache_state_queued);
            case DOWNLOADING:
                return context.getString(R.string.status_downloading);
            case CANCELLED:
                return context.getString(R.string.cache_state_cancelled);
            case ERROR:
                return context.getString(R.string.cache_state_error);
            default:
                // States without their own text fall through here. For example, a PLAYING entry
                // with downloaded true shows the downloaded text, and one with downloaded false
                // shows nothing.
                return cacheItem.downloaded ? context.getString(R.string.cache_state_downloaded) : "";
        }
    }

    /**
     * Each holder listens on its own row view. The listeners receive getAdapterPosition at the
     * moment of the event, not the position the row was bound at, so positions stay right after
     * inserts and removals.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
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
