package app.webapp.list;

import android.view.View;

import app.webapp.WebApp;

/**
 * Click listener for the webapp list item when user wants to delete the webapp
 */
public class DeleteWebappClickListener implements View.OnClickListener {

    public final WebappAdapter.WebappViewHolder holder;
    public final WebApp webapp;

    public DeleteWebappClickListener(final WebappAdapter.WebappViewHolder holder, WebApp webapp) {
        this.holder = holder;
        this.webapp = webapp;
    }

    @Override
    public void onClick(View v) {
        // Forwards only the id; any confirmation or the deletion itself is left to the adapter's
        // listener.
        holder.getWebappAdapter().listener.deleteWebapp(webapp.id);
    }
}
