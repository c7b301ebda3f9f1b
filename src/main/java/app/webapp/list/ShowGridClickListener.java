/*
 * Click listener for a row's search button: it passes the bound webapp's id to the adapter
 * listener's openWebappDetails. The adapter attaches it only to webapps that have a search URL
 * set.
 */
package app.webapp.list;

import android.view.View;

import app.webapp.WebApp;

/**
 * Click listener for the search button of the webapp list item
 */
public class ShowGridClickListener implements View.OnClickListener {

    public final WebappAdapter.WebappViewHolder holder;
    public final WebApp webapp;

    public ShowGridClickListener(WebappAdapter.WebappViewHolder holder, WebApp webapp) {
        this.holder = holder;
        this.webapp = webapp;
    }

    @Override
    public void onClick(View v) {
        holder.getWebappAdapter().listener.openWebappDetails(
                ShowGridClickListener.this.webapp.id);
    }
}
