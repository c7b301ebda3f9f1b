/*
 * Handles a tile click. It records the tile's position as the adapter's selection and, for
 * selectable grids, highlights the tile and rebinds the previous one so that it is dimmed again.
 * The selection listener is told in every case. The holder's selector must be a WebappAdapterRef,
 * or the casts throw.
 */
package app.webapp.ui;

import android.view.View;

import app.webapp.WebApp;

public class WebappClickListener implements View.OnClickListener {
	public final WebappViewHolder holder;
	public final WebApp item;
	public WebappClickListener(WebappViewHolder holder, WebApp item) {
		this.holder = holder;
		this.item = item;
	}
	@Override
	public void onClick(View v) {
		int selectedPos = ((WebappAdapterRef) holder.selector).adapter.selectedPosition;
		((WebappAdapterRef) holder.selector).adapter.selectedPosition = holder.getAdapterPosition();

		if(holder.selectable) {
			holder.setHighlighted(true);
			// Refresh the previously selected tile
			if(selectedPos >= 0)
				((WebappAdapterRef) holder.selector).adapter.notifyItemRangeChanged(selectedPos, 1);
		}
		holder.selectionListener.onSelected(this.item);
	}
}
