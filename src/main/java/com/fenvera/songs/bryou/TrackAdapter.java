/*
 * Reads every row's text and state straight from the shared Playlist at bind time, so a change to
 * the playlist's current position or playbackState appears only after the owner calls a notify
 * method or setPlaylist. The context menu is built anew on each long press from the state at that
 * moment, so it needs no refresh.
 */
package com.fenvera.songs.bryou;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list, one per track of the playlist. A tap goes to the ItemClickListener;
 * a long press opens the row's context menu, which the ContextMenuListener fills first and this
 * adapter completes with the cache and playback entries that apply to the row. Every entry
 * carries the row's position as its item id and its action as its group id, as
 * Audio587999.onContextItemSelected reads them.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    interface ItemClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called before the adapter's own entries are added, so the listener's entries come first in
     * the menu.
     */
    interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is not reached without a
     * playlist.
     */
    Playlist playlist;

    TrackAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                 Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row without item animations, because it gives no hint of what changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    /**
     * The current track's row has a bold title and a state word after its playlist's playback
     * state; a preparing track counts as playing.
     */
    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Every view is set on each bind, because holders are recycled and would otherwise keep
        // another track's text, bold title or state.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null or empty description hides its view, so the title has the row to itself.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Only a row for which isAt is true gets a bold title and a state word.
        boolean isCurrent = playlist.isAt(position);
        holder.title.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
        if (isCurrent) {
            int state;
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    state = R.string.track_row_playing;
                    break;
                case Paused:
                    state = R.string.track_row_paused;
                    break;
                default:
                    // Any other playback state, such as Stopped, shows the plain current label.
                    state = R.string.track_row_current;
                    break;
            }
            holder.state.setText(state);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setText("");
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Adds groups 11-19 after the listener's entries. The cache entries (11 play and download, 12
     * download, 13 cancel download, 19 delete from cache) apply to downloadable tracks that are
     * not live streams. Of the playback entries, a row that is not current, or is current but
     * stopped, can be played (14); the current row can be paused (16) while playing or preparing,
     * resumed (15) while paused, and in both cases stopped (17). Reset (18) rewinds the current
     * row, or clears a cacheable track's stored progress.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        // A missing playlist or item adds nothing, leaving only the listener's entries.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // A live stream gets no cache entries even when isDownloadable is true.
        boolean cacheable = item.isDownloadable() && !item.streamInfo.isLive();
        if (cacheable) {
            menu.add(11, position, 0, R.string.track_menu_play_and_download);
            menu.add(12, position, 0, R.string.track_menu_download);
            menu.add(13, position, 0, R.string.track_menu_cancel_download);
        }
        // A row that is not current counts as Stopped whatever the playlist is doing, so it always
        // offers play.
        AudioService.PlaybackState state = playlist.isAt(position) ? playlist.playbackState
                : AudioService.PlaybackState.Stopped;
        switch (state) {
            case Playing:
            case Preparing:
                menu.add(16, position, 0, R.string.track_menu_pause);
                break;
            case Paused:
                menu.add(15, position, 0, R.string.track_menu_resume);
                break;
            default:
                menu.add(14, position, 0, R.string.track_menu_play);
                break;
        }
        // Example: the current row while Paused gets resume 15, stop 17 and reset 18; a row that
        // is neither current nor cacheable gets play 14 only.
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.track_menu_stop);
        }
        // Reset appears on every row except a stopped row that is not cacheable.
        if (state != AudioService.PlaybackState.Stopped || cacheable) {
            menu.add(18, position, 0, R.string.track_menu_reset);
        }
        if (cacheable) {
            menu.add(19, position, 0, R.string.track_menu_delete_from_cache);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            state = (TextView) itemView.findViewById(R.id.track_row_state);
            // The click listener reads the position when the click happens, not at bind time, so a
            // row that has moved since binding still reports the right track.
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable: a long press opens its context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION, -1, while the row is being
            // removed, and that value is passed on as it is.
            itemClickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read once, so the listener and addTrackEntries both describe the
            // same row.
            int position = getAdapterPosition();
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            addTrackEntries(menu, position);
        }
    }
}
