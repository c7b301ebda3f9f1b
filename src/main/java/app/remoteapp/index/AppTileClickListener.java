package app.remoteapp.index;

import android.view.View;

import app.webapp.WebappIndexEntry;

import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

/**
 * Passes the tapped app to the activity's tap handler.
 */
public class AppTileClickListener implements View.OnClickListener {

    /**
     * On click the holder's listener is cast to RemoteAppActivity.AppTapHandler; a listener of
     * another type throws ClassCastException.
     */
    public final AppTileViewHolder holder;
    public final WebappIndexEntry app;

    // constructor

    public AppTileClickListener(AppTileViewHolder holder, WebappIndexEntry app) {
        this.holder = holder;
        this.app = app;
    }

    // View.OnClickListener interface method

    @Override
    public void onClick(View unused) {
        ((RemoteAppActivity.AppTapHandler) holder.listener).onAppTapped(app);
    }
}
