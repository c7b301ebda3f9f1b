/*
 * Holds one grid tile's views, its own favicon cache, the selection callback and the selector that
 * leads back to the adapter. setHighlighted switches the tile between its plain look and a dimmed
 * look.
 */
package app.webapp.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.icons.FaviconCache;

import com.garrevia.unnative.R;

public class WebappViewHolder extends BaseViewHolder {
	public Context context;
	public TextView title;
	public ImageView favicon;
	public FaviconCache iconLoader;
	public WebappSelectionListener selectionListener;
	public WebappGridAdapter.Selector selector;
	public boolean selectable = false;
	public WebappViewHolder(Context context, View view, boolean selectable, WebappSelectionListener listener, WebappGridAdapter.Selector selector) {
		super(view);
		this.context = context;
		this.iconLoader = new FaviconCache(context, null);
		this.selectionListener = listener;
		this.selector = selector;
		this.selectable = selectable;
		this.favicon = view.findViewById(R.id.favicon);
		this.title = view.findViewById(R.id.title);
	}

	@Override
	public View getCardView() {
		return itemView;
	}

	/**
	 * Highlighted clears both colour filters and restores full alpha, 255. Otherwise, dark_filter
	 * is overlaid on the background and tinted over the favicon, and the favicon alpha drops to
	 * 120 of 255, about 47 percent.
	 */
	public final void setHighlighted(boolean highlighted) {
		if(highlighted) {
			// The tile layout must give the view a background, or getBackground returns null and
			// this throws.
			itemView.getBackground().setColorFilter(null);
			favicon.setColorFilter(null);
			favicon.setImageAlpha(255);
		} else {
			itemView.getBackground().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.dark_filter), PorterDuff.Mode.OVERLAY));
			favicon.setColorFilter(context.getResources().getColor(R.color.dark_filter), PorterDuff.Mode.SRC_ATOP);
			favicon.setImageAlpha(120);
		}
	}
}
