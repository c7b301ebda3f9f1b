/*
 * Grid adapter for web app tiles. Each bind loads the app's icon, sets its display name and
 * attaches a fresh click listener. In selectable mode, the tile at selectedPosition is drawn
 * highlighted and every other bound tile is dimmed. A selectedPosition of -1 means no tile is
 * selected. Selector is an empty interface that holders use to reach this adapter through
 * WebappAdapterRef.
 */
package app.webapp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.webapp.WebApp;

import com.garrevia.unnative.R;

import java.io.File;

public class WebappGridAdapter extends BaseListAdapter<WebApp, WebappViewHolder> {
	public boolean selectable;
	public int selectedPosition = -1;
	public WebappSelectionListener listener;
	public interface Selector {}
	public WebappGridAdapter(Context context, boolean selectable, WebappSelectionListener listener) {
		super(context);
		this.listener = listener;
		this.selectable = selectable;
	}

	@Override
	public WebappViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.grid_tile_webapp, parent, false);
		// Each holder gets its own reference back to this adapter, which the click listener uses
		// to update selectedPosition.
		return new WebappViewHolder(context, view, selectable, listener, new WebappAdapterRef(this));
	}

	@Override
	public void onBindViewHolder(WebappViewHolder holder, int position) {
		WebApp item = items.get(position);
		File icon = holder.iconLoader.getIconFile(item.id);
		holder.iconLoader.loadIconFile(icon, holder.favicon);
		holder.title.setText(item.getDisplayName());
		// The holder at selectedPosition loses the dark filter; every other bound
		// tile gets it.
		if(holder.selectable) {
			int selectedPos = ((WebappAdapterRef) holder.selector).getSelectedPosition();
			// With selectable false, binding never changes a tile's highlight.
			holder.setHighlighted(selectedPos == holder.getAdapterPosition());
		}
		holder.itemView.setOnClickListener(new WebappClickListener(holder, item));
	}
}
