/*
 * Feeds a RecyclerView from a Playlist: the count and rows come from the playlist given to the
 * constructor or setPlaylist, and the optional cache supplies each track's status and progress by
 * uri. The adapter does not observe the playlist. After the tracks or current index change, its
 * owner must call setPlaylist or a notify method so that rows, including the activated one,
 * redraw.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The track list of a screen. Each row (the screen's row layout) shows the title and description,
 * is activated when it is the current track, and, once a cache is set, shows the cache status
 * and the download progress. Rows may lack any of these views. A tap and a long press call the
 * screen back with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView status;
		final ProgressBar progress;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = (TextView) row.findViewById(R.id.row_status);
			progress = (ProgressBar) row.findViewById(R.id.row_progress);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * Null shows an empty list.
	 */
	private Playlist playlist;
	private CacheConnectionHolder cache;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCache(CacheConnectionHolder cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	/** Null for an index outside the playlist. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The listeners are attached once per holder and read the holder's adapter position on
		// each event, so a recycled row reports its current track. During a removal that position
		// can be RecyclerView.NO_POSITION.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// playlist is not null here, since getItemCount() returns 0 without one, and position is
		// below its size.
		AudioItem item = playlist.getItem(position);
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
		bindText(holder.title, item.title);
		bindText(holder.description, item.description);

		// Status and progress are both looked up by the track's uri; without a cache the status is
		// null and its view is hidden.
		CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.uri) : null;
		bindText(holder.status, status != null ? status.getDisplayText(context) : null);
		if (holder.progress != null) {
			int progress = cache != null ? cache.getProgress(item.uri) : -1;
			// The bar shows only while the status is DOWNLOADING and the progress is 0 or more;
			// the -1 used without a cache keeps it hidden.
			holder.progress.setVisibility(status == CacheItem.CacheStatus.DOWNLOADING && progress >= 0 ? View.VISIBLE : View.GONE);
			holder.progress.setProgress(progress);
		}
	}

	/**
	 * Skips rows whose layout lacks the view, and hides the view when the text is null or empty so
	 * the row collapses.
	 */
	private static void bindText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
			view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}
	}
}
