/*
 * Binds a list of WebApp items to row views that show the favicon, display name and URL, with
 * drag, open, search and delete controls. The click and touch listeners of each row reach back
 * through the view holder to this adapter: they pass webapp ids to the WebappAdapterListener or
 * start a drag through the ItemTouchHelper. Both fields are public and are read by those listeners
 * at the moment of the click, so replacing them also affects rows already bound.
 */
package app.webapp.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.webapp.ui.BaseListAdapter;
import app.webapp.ui.BaseViewHolder;
import app.icons.FaviconCache;
import app.webapp.WebApp;

import com.garrevia.unnative.R;

import java.io.File;

/**
 * Adapter for the webapp to display in main activity
 */
public class WebappAdapter extends BaseListAdapter<WebApp, WebappAdapter.WebappViewHolder> {

    public WebappAdapterListener listener;
    public ItemTouchHelper itemTouchHelper;

    /**
     * Callbacks keyed by webapp id, which the row listeners invoke for opening, showing details
     * and deleting.
     */
    public interface WebappAdapterListener {
        void launchWebApp(long webappId);

        void openWebappDetails(long webappId);

        void deleteWebapp(long webappId);
    }

    public WebappAdapter(Context context, final WebappAdapterListener listener,
                  ItemTouchHelper itemTouchHelper) {
        super(context);
        this.listener = listener;
        this.itemTouchHelper = itemTouchHelper;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the webapps' ids, not their list positions.
        return items.get(position).id;
    }

    @Override
    public void onBindViewHolder(WebappViewHolder holder, int position) {
        final WebApp webapp = items.get(position);

        File faviconFile = holder.faviconLoader.getIconFile(webapp.id);
        holder.faviconLoader.loadIconFile(faviconFile, holder.favicon);

        holder.nameView.setText(webapp.getDisplayName());
        holder.urlView.setText(webapp.url);

        // New listeners are set on every bind, so a recycled holder never acts on the webapp it
        // showed before.
        holder.dragHandle.setOnTouchListener(
                new DragTouchListener(holder));

        holder.itemView.setOnClickListener(
                new OpenWebappClickListener(holder, webapp));

        // Rows are recycled, so visibility is set in both branches; otherwise a holder that once
        // showed a searchable webapp would keep a visible button.
        if(webapp.isSearchUrlSet()) {
            holder.searchButton.setVisibility(View.VISIBLE);
            holder.searchButton.setTag(webapp.id);
            holder.searchButton.setOnClickListener(
                    new ShowGridClickListener(holder, webapp));
        } else {
            holder.searchButton.setVisibility(View.GONE);
        }

        holder.deleteButton.setOnClickListener(
                new DeleteWebappClickListener(holder, webapp));
    }

    @Override
    public WebappViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.row_webapp, parent, false);
        return new WebappViewHolder(context, view);
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its adapter, which the row
     * listeners use to reach the listener and the ItemTouchHelper.
     */
    public class WebappViewHolder extends BaseViewHolder {
        public FaviconCache faviconLoader;
        public ImageView favicon;
        public ImageView dragHandle;
        public TextView nameView;
        public ImageButton deleteButton;
        public ImageButton searchButton;
        public TextView urlView;

        public WebappViewHolder(Context context, View view) {
            super(view);

            // Each holder creates and owns its own FaviconCache, used in onBindViewHolder to find
            // and load the icon file for a webapp id.
            faviconLoader = new FaviconCache(context, null);

            favicon = view.findViewById(R.id.favicon);
            dragHandle = view.findViewById(R.id.drag_handle);
            nameView = view.findViewById(R.id.name);
            urlView = view.findViewById(R.id.url);
            deleteButton = view.findViewById(R.id.delete_button);
            searchButton = view.findViewById(R.id.search_button);
        }

        @Override
        public View getCardView() {
            // The whole row view serves as the card view.
            return itemView;
        }

        // the adapter this holder belongs to
        WebappAdapter getWebappAdapter() {
            return WebappAdapter.this;
        }
    }
}
