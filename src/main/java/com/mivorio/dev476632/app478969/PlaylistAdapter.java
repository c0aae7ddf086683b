/*
 * Binds a Playlist to RecyclerView rows. Each row takes its title from the playlist's AudioItem
 * and its status label from a CacheStatusListener. The playlist and the status source can both be
 * replaced after construction, and each replacement redraws every row through
 * notifyDataSetChanged. The inner ViewHolder is not static, so it can pass taps and context-menu
 * requests to the adapter's two listeners.
 */
package com.mivorio.dev476632.app478969;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist item: its title and its cache status. A tap and a long press are
 * handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    /**
     * Null means an empty list: getItemCount then answers 0, so onBindViewHolder is never reached
     * without a playlist.
     */
    private Playlist playlist;
    /**
     * May be null; every row then shows the label of Status.NONE.
     */
    private CacheStatusListener cacheStatusListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextListener contextListener, Playlist playlist,
                           CacheStatusListener cacheStatusListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheStatusListener = cacheStatusListener;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheStatusListener(CacheStatusListener listener) {
        cacheStatusListener = listener;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position outside the playlist, e.g. position 5 of a 5-item list, since
     * Playlist.getItem checks the range.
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
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Not null-checked, because RecyclerView only binds positions below getItemCount, which is
        // the playlist's size.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        CacheItem.Status status = cacheStatusListener != null
                ? cacheStatusListener.getStatus(item.uri) : CacheItem.Status.NONE;
        holder.status.setText(status.getLabel(context));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            status = view.findViewById(R.id.item_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or right after the data changed, so listeners can receive -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
