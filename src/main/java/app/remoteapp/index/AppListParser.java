/*
 * Converts the JSON array of apps into WebappIndexEntry objects, storing them in the activity's
 * allApps list and returning that same list to the next step.
 */
package app.remoteapp.index;

import app.util.BundleFiles;

import app.webapp.WebappIndexEntry;

import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import rx.functions.Func1;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Convert JSON array to list of WebappIndexEntry.
 */
public class AppListParser implements Func1<Object, Object> {

    public final RemoteAppActivity activity;

    public AppListParser(RemoteAppActivity activity) {
        this.activity = activity;
    }

    // Func1 interface method

    @Override
    public Object call(Object input) {
        JSONArray appsArray = (JSONArray) input;
        // Clearing first makes a repeated load, such as a retry, replace the list instead of
        // appending to it.
        activity.allApps.clear();
        try {
            for (int i = 0; i < appsArray.length(); i++) {
                WebappIndexEntry
                    newEntry = new WebappIndexEntry();
                newEntry.fromJson(appsArray.getJSONObject(i));
                activity.allApps.add(newEntry);
            }
        } catch (JSONException e) {
            // If element i fails to parse, allApps keeps the entries before i.
            BundleFiles.rethrow(e);
            // never reached
            throw null;
        }
        // The activity's own list is returned, so later steps and the activity share one list.
        return activity.allApps;
    }
}
