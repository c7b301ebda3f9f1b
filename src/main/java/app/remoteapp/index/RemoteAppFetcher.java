package app.remoteapp.index;

import app.util.BundleFiles;

import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import rx.functions.Func1;

import java.io.IOException;

/**
 * Fetches the app index for the given address; the fetching itself is done by RemoteAppActivity.
 */
public class RemoteAppFetcher implements Func1<Object, Object> {

    public final RemoteAppActivity activity;

    // constructor
    public RemoteAppFetcher(RemoteAppActivity activity) {
        this.activity = activity;
    }


    // Func1 interface method

    @Override
    public Object call(Object input) {
        // Input must be the index address as a String; any other type fails this cast.
        String indexUrl = (String) input;
        try {
            // An IOException from fetchIndex is passed to BundleFiles.rethrow because this map
            // declares no checked exceptions.
            return RemoteAppActivity.fetchIndex(activity, indexUrl);
        } catch (IOException e) {
            BundleFiles.rethrow(e);
            // never reached
            throw null;
        }
    }
}
