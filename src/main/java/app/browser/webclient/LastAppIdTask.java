/*
 * Records the given app id as the last used web app in the client's settings. When the id is
 * positive and the client's current app saves cookies, it first restores cookies for the web app
 * it was given. It then runs the optional follow-up callback.
 */
package app.browser.webclient;

import app.webapp.WebApp;

import java.util.concurrent.Callable;

public class LastAppIdTask implements Callable {
    public final WebTabClient webTabClient;
    public final Callable callback;
    public final long appId;
    public final WebApp webApp;

    public LastAppIdTask(WebTabClient webTabClient, long appId, WebApp webApp, Callable callable) {
        this.webTabClient = webTabClient;
        this.appId = appId;
        this.webApp = webApp;
        this.callback = callable;
    }

    public Object call() throws Exception {
        // The save-cookies flag is read from the client's own webApp field, while the restore uses
        // the webApp passed to this task.
        if (this.appId > 0 && this.webTabClient.webApp.isSaveCookies()) {
            this.webTabClient.restoreCookies(this.webApp, this.webTabClient.prefs);
        }
        this.webTabClient.settings.putLong("lastWebAppId", this.appId);
        this.webTabClient.settings.editor.apply();
        Callable callable = this.callback;
        // A null callback is allowed; the task then just returns null.
        if (callable == null) {
            return null;
        }
        callable.call();
        return null;
    }
}
