/*
 * Groups a flat list of app entries into a map from each category to its entries, keeping input
 * order both across categories and within each list.
 */
package app.remoteapp.index;

import app.webapp.WebappIndexEntry;

import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import rx.functions.Func1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Convert list of WebAppIndexEntry's to a map of lists, grouped by category.
 */
public class AppGroupByCategory implements Func1<Object, Object> {

    public AppGroupByCategory(RemoteAppActivity unused) {}

    @Override
    public Object call(Object input) {
        List<WebappIndexEntry> appList = (List<WebappIndexEntry>) input;
        // LinkedHashMap keeps categories in first-seen order: entries a(X), b(Y), c(X) give {X:
        // [a, c], Y: [b]}; an empty list gives an empty map.
        Map<String, List<WebappIndexEntry>> categoryMap = new LinkedHashMap<>();
        for (WebappIndexEntry app : appList) {
            String category = app.category;
            // Entries with a null category are grouped together under the null key.
            List<WebappIndexEntry> entryList = categoryMap.get(category);
            if (entryList == null) {
                entryList = new ArrayList<>();
                categoryMap.put(category, entryList);
            }
            entryList.add(app);
        }
        return categoryMap;
    }
}
