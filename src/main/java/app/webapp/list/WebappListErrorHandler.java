/*
 * RxJava error callback for the webapp list query; logs the failure at debug level and ignores the
 * presenter argument.
 */
package app.webapp.list;

import timber.log.Timber;

public class WebappListErrorHandler implements rx.functions.Action1 {

    public WebappListErrorHandler(WebappsPresenter presenter) {

    }

    @Override
    public void call(Object error) {
        Throwable throwable = (Throwable) error;
        Timber.d(throwable, "Error getting webapps list");
    }
}
