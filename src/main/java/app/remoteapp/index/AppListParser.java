package app.remoteapp.index;

import shared.common.util.errors.BundleFiles;

import app.webapp.WebappIndexEntry;

import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import reactive.functions.Mapper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Convert JSON array to list of WebappIndexEntry.
 */
public class AppListParser implements Mapper {

    public final RemoteAppActivity activity;

    public AppListParser(RemoteAppActivity activity) {
        this.activity = activity;
    }

    // Mapper interface method

    @Override
    public Object map(Object input) {
        JSONArray jArray = (JSONArray) input;
        // The activity's list is cleared and refilled in place, so the returned object is the
        // activity's own list.
        activity.allApps.clear();
        try {
            for (int ii = 0; ii < jArray.length(); ii++) {
                WebappIndexEntry
                    newEntry = new WebappIndexEntry();
                // A non-object element throws JSONException and leaves allApps holding only the
                // entries parsed before it.
                newEntry.fromJson(jArray.getJSONObject(ii));
                activity.allApps.add(newEntry);
            }
        } catch (JSONException e) {
            BundleFiles.rethrow(e);
            // never reached
            throw null;
        }
        return activity.allApps;
    }
}
