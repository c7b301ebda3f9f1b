/*
 * Binds a list of WebTab entries to recycled row views, showing each tab's title or URL, its
 * favicon or a placeholder icon, and a close button. Row clicks and close-button clicks report the
 * tab id and URL to the ItemListener given at construction, so that listener must be non-null
 * before any row is clicked.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.webapp.WebTab;

import androidx.core.graphics.drawable.DrawableCompat;

import com.garrevia.unnative.R;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<WebTab> {
	public int layoutId = 0;
	public Context context = null;
	public List<WebTab> items = null;
	public ItemListener listener = null;


	public interface ItemListener {
		public void onItemClick( int id, String url );
		public void onActionClick( int id, String url );
	}

	public ListItemAdapter(Context context, int layoutId, List<WebTab> items, ItemListener listener, long webAppId ) {
		super(context, layoutId, items );
		this.layoutId = layoutId;
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	// The tab id stays with its tab when tabs before it close, as hasStableIds promises.
	@Override
	public long getItemId( int position ) {
		return items.get( position ).id;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		final WebTab item = items.get( position );

		ViewHolder holder;
		// A fresh row is inflated once and tagged with its holder, and recycled rows reuse that
		// tag instead of inflating again.
		if ( convertView == null ) {
			convertView = LayoutInflater.from( context ).inflate( layoutId, parent, false );
			holder = new ViewHolder( convertView );
			convertView.setTag( holder );
		}
		else
			holder = (ViewHolder) convertView.getTag();

		String title = item.title;

		// Trimming only decides the fallback: a title of "  " shows the URL, while a non-blank
		// title is shown untrimmed.
		if ( title != null )
			title = title.trim();

		// Fall back to the URL when the tab has no usable title
		if ( title == null || title.isEmpty() )
			holder.text.setText( item.url );
		else
			holder.text.setText( item.title );

		// Both branches set the style because a recycled row may still carry bold italic from a
		// hidden tab it showed before.
		if ( item.isHidden )
			holder.text.setTypeface( null, Typeface.BOLD_ITALIC );
		else
			holder.text.setTypeface( null, Typeface.NORMAL );


		// Scales 24 by horizontal dpi over the 160 baseline, so a 320 xdpi screen gives a 48-pixel
		// square icon.
		final int iconSide = Math.round( getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 24f );

		final Bitmap favicon = item.favicon;

		if ( favicon != null )
			holder.icon.setImageBitmap( Bitmap.createScaledBitmap( favicon, iconSide, iconSide, false ) );
		else
			holder.icon.setImageDrawable( DrawableCompat.wrap( context.getResources().getDrawable( R.drawable.ic_crop_free_black_24dp ) ).mutate() );

		holder.actionButton.setVisibility( View.VISIBLE );
		holder.actionButton.setImageDrawable( DrawableCompat.wrap( context.getResources().getDrawable( R.drawable.ic_close_black_24dp ) ).mutate() );
		// Listeners are rebuilt on each bind so they capture this row's tab, replacing ones left
		// from a recycled row's earlier tab.
		holder.actionButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				listener.onActionClick( item.id, item.url );
			}
		} );

		convertView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				listener.onItemClick( item.id, item.url );
			}
		} );

		return convertView;
	}

	/**
	 * Holds the row's child views so each rebind skips repeated findViewById lookups.
	 */
	public static class ViewHolder {
		public ImageView icon;
		public ImageButton actionButton;
		public TextView text;

		public ViewHolder( View v ) {
			icon = v.findViewById( R.id.icon );
			actionButton = v.findViewById( R.id.action_button );
			text = v.findViewById( R.id.text );
		}
	}
}
