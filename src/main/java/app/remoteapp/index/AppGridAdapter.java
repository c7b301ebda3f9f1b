/*
 * Turns one category's app entries into tiles. onCreateViewHolder inflates a tile into an
 * AppTileViewHolder that carries the tap listener, and onBindViewHolder loads the icon, sets the
 * title and attaches a click listener bound to that position's entry; items and context come from
 * BaseListAdapter.
 */
package app.remoteapp.index;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.webapp.WebappIndexEntry;
import app.webapp.ui.BaseListAdapter;

import com.garrevia.unnative.R;

/**
 * Grid adapter for the apps of one category.
 */
public class AppGridAdapter extends BaseListAdapter {

    public AppTapListener listener;

    public AppGridAdapter(Context context, AppTapListener listener) {
        super(context);
        this.listener = listener;
    }

    // BaseListAdapter methods

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AppTileViewHolder instances.
        AppTileViewHolder tile = (AppTileViewHolder) holder;
        final WebappIndexEntry entry = (WebappIndexEntry) items.get(position);
        tile.iconLoader.loadIconUrl(entry.icon, tile.favicon);
        tile.title.setText(entry.name);
        // A new listener is set on each bind, so a recycled tile reports the entry it currently
        // shows.
        tile.itemView.setOnClickListener(new AppTileClickListener(tile, entry));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because the RecyclerView attaches the tile itself.
        return new AppTileViewHolder(
            context,
            inflater.inflate(R.layout.linear_tile_webapp, parent, false),
            listener
        );
    }
}
