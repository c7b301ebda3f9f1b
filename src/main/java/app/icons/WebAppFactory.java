/*
 * Builds AppPrefs for a web app, keyed by the decimal string of its id, either from a stored
 * context or through a static call that takes one.
 */
package app.icons;

import android.content.Context;

import app.prefs.AppPrefs;

public class WebAppFactory {
    public Context context;

    public WebAppFactory(Context context) {
        this.context = context;
    }

    public AppPrefs createAppPrefs(long appId) {
        return createAppPrefs(this.context, appId);
    }

    public static AppPrefs createAppPrefs(Context context, long appId) {
        return new AppPrefs(context, Long.toString(appId));
    }
}
