package com.melrevik.nasthmaninatyadaf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and cache status, the current track marked as activated.
 * A tap and a long press (the row's context menu) go to the screen's listeners with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** Where the rows read their cache status; null (no cache service bound yet) shows none. */
    private CacheStore cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Hands the adapter of rows, if it has one, the cache to show the status from.
     */
    static void setCache(RecyclerView rows, CacheStore cache) {
        if (rows != null && rows.getAdapter() instanceof PlaylistAdapter && ((PlaylistAdapter) rows.getAdapter()).cache != cache) {
            ((PlaylistAdapter) rows.getAdapter()).cache = cache;
            rows.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Registers on the context a receiver of AudioCacheService's broadcasts that redraws the rows
     * on each status change and runs onLoaded (then redraws) once a cache file has loaded. The
     * caller unregisters it.
     */
    static BroadcastReceiver watchCache(Context context, final RecyclerView rows, final Runnable onLoaded) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                    onLoaded.run();
                }
                if (rows != null && rows.getAdapter() != null) {
                    rows.getAdapter().notifyDataSetChanged();
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AudioCacheService.registerLocalReceiver(context, receiver, filter);
        return receiver;
    }

    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        int status = cache != null ? statusText(cache, item.uri) : 0;
        holder.status.setText(status != 0 ? context.getString(status) : "");
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The row's status text: downloaded once cached, else queued, downloading or failed; 0 for
     * none (the player states and a cancelled download show nothing).
     */
    private static int statusText(CacheStore cache, String uri) {
        if (cache.isCached(uri)) {
            return R.string.cache_status_downloaded;
        }
        switch (cache.getStatus(uri)) {
            case QUEUED:
                return R.string.cache_status_queued;
            case DOWNLOADING:
                return R.string.cache_status_downloading;
            case ERROR:
                return R.string.cache_status_error;
            default:
                return 0;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
