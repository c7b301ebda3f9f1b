/*
 * Holds one app tile's icon and title views together with the tap listener and a FaviconCache that
 * the adapter uses to load the icon.
 */
package app.remoteapp.index;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.icons.FaviconCache;
import app.webapp.ui.BaseViewHolder;

import com.garrevia.unnative.R;

/**
 * App tile in grid.
 */
public class AppTileViewHolder extends BaseViewHolder {

    public FaviconCache iconLoader;

    public AppTapListener listener;

    public ImageView favicon;
    public TextView title;


    // constructor

    public AppTileViewHolder(Context context, View view, AppTapListener listener) {
        super(view);
        // Each holder creates its own FaviconCache instead of sharing one across tiles.
        this.iconLoader = new FaviconCache(context, null);
        this.listener = listener;

        favicon = view.findViewById(R.id.favicon);
        title = view.findViewById(R.id.title);
    }

    // BaseViewHolder method

    @Override
    public View getCardView() {
        // The tile's root view serves as its card view.
        return itemView;
    }

}
