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

    // Mapper interface method

    @Override
    public Object call(Object input) {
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
