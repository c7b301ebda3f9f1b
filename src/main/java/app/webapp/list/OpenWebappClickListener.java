package app.webapp.list;

import android.view.View;

import app.webapp.WebApp;

/**
 * Click listener for the webapp list item to launch the webapp
 */
public class OpenWebappClickListener implements View.OnClickListener {

    public final WebappAdapter.WebappViewHolder holder;
    public final WebApp webapp;

    public OpenWebappClickListener(final WebappAdapter.WebappViewHolder holder, WebApp webapp) {
        this.holder = holder;
        this.webapp = webapp;
    }

    @Override
    public void onClick(View v) {
        // Passes only the id, and the adapter's listener decides what launching means. A new
        // listener is set on every bind, so a recycled row launches its current webapp.
        holder.getWebappAdapter().listener.launchWebApp(webapp.id);
    }
}
