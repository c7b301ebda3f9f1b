/*
 * Pulls the "apps" array out of the parsed app index object.
 */
package app.remoteapp.index;

import app.util.BundleFiles;

import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import rx.functions.Func1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convert JSON object to JSON array.
 */
public class AppsArrayExtractor
        implements Func1<Object, Object> {

    public AppsArrayExtractor(RemoteAppActivity unused) {}

    @Override
    public Object call(Object input) {
        JSONObject index = (JSONObject) input;
        try {
            // getJSONArray throws if "apps" is missing or not an array; that JSONException goes to
            // BundleFiles.rethrow.
            return index.getJSONArray("apps");
        } catch (JSONException e) {
            BundleFiles.rethrow(e);
            // should never reach this point
            throw null;
        }
    }
}
