/*
 * Binds the items of a Playlist to RecyclerView rows, one row per item, and passes taps and long
 * presses to the two listeners by adapter position. The playlist and the cache can be replaced
 * later, and each replacement rebinds every row. A row's status text comes from the playlist's
 * playback state for the current row, otherwise from an in-progress status reported by the
 * CacheStatusListener, otherwise from the item's duration.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a playlist as rows of the given row layout: title, date, and the cache status or the
 * duration. The row of the track being played is marked. A tap opens the episode, and a long press
 * opens a context menu that the screen fills.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

    public interface EpisodeClickListener {
        void onEpisodeSelected(int index);
    }

    public interface EpisodeContextMenuListener {
        /**
         * Fills the context menu of the row at index.
         */
        void buildContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain the episode_title, episode_date and
     * episode_status views that RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows and getItem returns null.
     */
    private Playlist playlist;
    private CacheStatusListener cache;

    public PodcastListAdapter(Context context, EpisodeClickListener clickListener, EpisodeContextMenuListener menuListener,
                              Playlist playlist, CacheStatusListener cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, because the new playlist may differ in size and in content anywhere.
        notifyDataSetChanged();
    }

    /**
     * A null cache shows no cache statuses.
     */
    public void setCache(CacheStatusListener cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * @return the item of the row, or null
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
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
        // When the date string cannot be parsed, the raw string is shown instead of a relative
        // time.
        Date date = DateParser.parse(item.date);
        holder.date.setText(date != null ? DateUtils.getRelativeTimeSpanString(date.getTime()) : item.date);
        AudioService.PlaybackState state = playlist.playbackState;
        // Only the current track's row is marked, and only while playback is not stopped; a
        // stopped current track looks like any other row.
        boolean playing = playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped;
        CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        // The current row shows its playback state. Any state that is neither Paused nor Playing,
        // but is not Stopped, shows the buffering label.
        if (playing) {
            holder.status.setText(state == AudioService.PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED.getLabel(context)
                                  : state == AudioService.PlaybackState.Playing ? CacheItem.CacheStatus.PLAYING.getLabel(context)
                                  : context.getString(R.string.buffering));
        } else if (status != CacheItem.CacheStatus.NONE && status != CacheItem.CacheStatus.READY && status != CacheItem.CacheStatus.STOPPED) {
            holder.status.setText(status.getLabel(context));
        } else {
            // For example, a duration of 125 seconds shows "2:05"; a zero or negative duration
            // leaves the field blank.
            holder.status.setText(item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "");
        }
        // Both branches set the typeface because rows are recycled, and a row that was bold for an
        // earlier item would otherwise stay bold.
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.episode_title);
            date = row.findViewById(R.id.episode_date);
            status = row.findViewById(R.id.episode_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row no longer has
            // an adapter position, such as during a removal, and that value is passed on
            // unchanged, so listeners must check for it.
            clickListener.onEpisodeSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.buildContextMenu(menu, getAdapterPosition());
        }
    }
}
