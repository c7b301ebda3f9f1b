/*
 * Shows a list of WebappItem rows, each with a title, an icon and, for pinned items only, a delete
 * button. Deleting removes the row, renumbers the rows after the first, and saves their string
 * forms as the shortcuts of the parent web app found by parentId. Rows reuse recycled views
 * through a holder stored as the view's tag.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import app.icons.WebAppFactory;
import app.webapp.DatabaseHelper;
import app.webapp.WebAppDao;
import app.webapp.WebappItem;

import com.garrevia.unnative.R;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TabAdapter extends ArrayAdapter<WebappItem> {
    /**
     * Caches the three child views of a row so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {

        public ImageView icon;
        public TextView title;
        public ImageButton closeButton;

        public ViewHolder(View convertView) {
            icon = convertView.findViewById(R.id.icon);
            closeButton = convertView.findViewById(R.id.action_button);
            title = convertView.findViewById(R.id.text);
        }
    }

    public int layoutResId;
    public List<WebappItem> tabs = null;
    public Context context;
    public long parentId;

    public TabAdapter(Context context, int layoutResId, List<WebappItem> items, long parentId) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.tabs = items;
        this.parentId = parentId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // The context must be an Activity, because the cast fails otherwise.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final WebappItem current = this.tabs.get(position);
        viewHolder.title.setText(current.name);

        // An index outside ICONS, such as -1 or ICONS.length, falls back to the tag icon instead
        // of throwing.
        int iconResId = (current.iconIndex >= 0 && current.iconIndex < WebappItem.ICONS.length) ? WebappItem.ICONS[current.iconIndex] : R.drawable.ic_local_offer_black_24dp;
        // The wrapped drawable is mutated so the color filter set next changes only this copy, not
        // the drawable state shared with other uses of the resource.
        viewHolder.icon.setImageDrawable(DrawableCompat.wrap(context.getResources().getDrawable(iconResId)).mutate());
        viewHolder.icon.setColorFilter(context.getResources().getColor(R.color.component_dark_grey));

        // Non-pinned rows hide the button with GONE, so it takes no space. A recycled row that was
        // pinned before gets its visibility reset here.
        if (current.pinned) {
            viewHolder.closeButton.setVisibility(View.VISIBLE);
            viewHolder.closeButton.setImageDrawable(DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_delete_black_24dp)).mutate());
            viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is the one captured when the row was bound. The loop starts at
                    // index 1, so the item at index 0 is neither renumbered nor saved. For
                    // example, with three rows left, rows 1 and 2 get sortOrder 1 and 2, and two
                    // strings are saved.
                    tabs.remove(position);
                    Set<String> shortcuts = new LinkedHashSet<>();
                    for (int i = 1; i < tabs.size(); i++) {
                        tabs.get(i).sortOrder = i;
                        shortcuts.add(tabs.get(i).toString());
                    }

                    // Loads the parent app from a new database helper and hands it a HashSet copy,
                    // so the LinkedHashSet order is not kept in what is passed.
                    WebAppDao dao = new WebAppDao(new DatabaseHelper(context), new WebAppFactory(getContext()));
                    dao.getById(parentId).setShortcuts(new HashSet<>(shortcuts));

                    notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.closeButton.setVisibility(View.GONE);
        }

        return convertView;
    }
}
