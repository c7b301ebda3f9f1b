package app.remoteapp.index;

import app.util.BundleFiles;

import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import rx.functions.Func1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the app index string into a JSON object.
 */
public class JsonObjectParser implements Func1<Object, Object> {

    // constructor

    public JsonObjectParser(RemoteAppActivity activity) {}


    // Func1 interface method

    @Override
    public Object call(Object input) {
        // Input must be the index body as a String; any other type fails this cast.
        String appsJsonString = (String) input;
        try {
            // Malformed JSON raises JSONException, which goes to BundleFiles.rethrow rather than
            // returning a partial object.
            return new JSONObject(appsJsonString);
        } catch (JSONException e) {
            BundleFiles.rethrow(e);
            // never reached
            throw null;
        }
    }
}
