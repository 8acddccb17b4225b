/*
 * Reads straight from the Playlist it holds, asking it for the count, each item and the current
 * index on every bind. setPlaylist and setCache swap the source and redraw all rows. The optional
 * AudioCacheApi gives each row's status by the item's uri, turned into text by
 * CacheState.getDisplayText. Listeners are attached once per created row and look up the position
 * only when they fire.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a podcast list: one per playlist item with its title, date and cache status. The
 * playlist's current item has a bold title and an activated row. A tap is passed on as
 * onEpisodeSelected, a long press builds the row's context menu through
 * onCreateEpisodeContextMenu; the chosen item then reaches the activity's onContextItemSelected.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface OnEpisodeSelectedListener {
        void onEpisodeSelected(int position);
    }

    public interface OnEpisodeContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the three views once per created row; binds then only set their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            date = itemView.findViewById(R.id.row_date);
            status = itemView.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final OnEpisodeSelectedListener selectedListener;
    private final OnEpisodeContextMenuListener contextMenuListener;
    /**
     * Chosen by the caller; it must contain row_title, row_date and row_status for ViewHolder.
     */
    private final int rowLayout;
    private Playlist playlist;
    // May be null while the cache service is not bound; rows then show no status.
    private AudioCacheApi cache;

    public EpisodeAdapter(Context context, OnEpisodeSelectedListener selectedListener,
            OnEpisodeContextMenuListener contextMenuListener, Playlist playlist,
            AudioCacheApi cache, int rowLayout) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, as nothing compares the old playlist with the new one.
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * null without a playlist; the position goes to Playlist.getItem unchecked.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // 0 without a playlist, so onBindViewHolder is never called then and reads playlist
        // without a check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The position is read when the event happens, as rows are reused.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed
                // or not yet laid out again, and that value is passed on as it is.
                selectedListener.onEpisodeSelected(holder.getAdapterPosition());
            }
        });
        // Also makes the row long-clickable, so a long press opens the context menu.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The same position lookup as the click, so the menu names the row as it is now.
                contextMenuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        // One flag drives both the bold title and the activated state below.
        final boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Activated lets a state-list background mark the current row.
        holder.itemView.setActivated(current);
        holder.date.setText(item.date);
        // Looked up by uri on every bind; without a cache the text is cleared, as a reused row may
        // still show an earlier status.
        holder.status.setText(cache != null ? cache.getStatus(item.uri).getDisplayText(context) : "");
    }
}
