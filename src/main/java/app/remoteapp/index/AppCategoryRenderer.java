/*
 * Fills the activity's grid container with one labelled grid per category from a map of category
 * names to app entries, after hiding the progress spinner and clearing any earlier grids. Each
 * grid gets its own AppGridAdapter wired to the activity's app click listener and a wrapping
 * flexbox layout. Categories appear in the map's key order, and each category and app name is
 * logged at debug level.
 */
package app.remoteapp.index;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.webapp.WebappIndexEntry;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import rx.functions.Action1;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Display the grouped app lists in categories.
 */
public class AppCategoryRenderer implements Action1<Object> {

    public final RemoteAppActivity activity;

    // constructor

    public AppCategoryRenderer(RemoteAppActivity activity) {
        this.activity = activity;
    }


    // Action1 interface method

    @Override
    public void call(Object input) {
        // The unchecked cast requires a map of category to entry list, the shape
        // AppGroupByCategory returns; any other input fails here with a ClassCastException.
        Map<String, List<WebappIndexEntry>> categoryMap = (Map<String, List<WebappIndexEntry>>) input;
        // hide progress spinner
        RemoteAppActivity.getProgressBar(activity).setVisibility(View.GONE);
        // starting fresh
        activity.gridContainer.removeAllViews();
        // add grids
        for (String category : categoryMap.keySet()) {
            // create grid view
            final View categoryGrid =
                    activity.getLayoutInflater().inflate(R.layout.remote_app_grid_category, null);
            // The inflated layout must contain both category_text and app_grid, otherwise these
            // lookups return null and the next calls throw.
            final TextView label = categoryGrid.findViewById(R.id.category_text);
            final RecyclerView appGrid = categoryGrid.findViewById(R.id.app_grid);
            label.setText(category);
            // configure grid layout
            final AppGridAdapter adapter =
                    new AppGridAdapter(activity, activity.appClickListener);
            // The key comes from keySet, so this lookup finds the category's list; the adapter
            // receives all entries for the category at once.
            adapter.updateItems(categoryMap.get(category));
            appGrid.setAdapter(adapter);
            final FlexboxLayoutManager layoutManager =
                    new FlexboxLayoutManager(activity, FlexDirection.ROW, FlexWrap.WRAP);
            // ROW with WRAP lets tiles flow left to right and continue on a new line when the row
            // is full, so a category of 7 apps spans as many rows as its width needs.
            appGrid.setLayoutManager(layoutManager);
            // attach view
            activity.gridContainer.addView(categoryGrid);
            // notify
            adapter.notifyDataSetChanged();
            // Debug output only: the category name followed by each app name in that category.
            Timber.d(category);
            for (WebappIndexEntry app : categoryMap.get(category)) {
                Timber.d(app.name);
            }
        }
    }

}
