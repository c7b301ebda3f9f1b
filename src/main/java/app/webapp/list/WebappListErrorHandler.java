package app.webapp.list;

import timber.log.Timber;

/**
 * Only logs a failed list load; the adapter keeps whatever rows it had.
 */
public class WebappListErrorHandler implements e.l.b {

    public WebappListErrorHandler(WebappsPresenter presenter) {

    }

    @Override
    public void a(Object o) {
        Throwable throwable = (Throwable) o;
        Timber.d.a(throwable, "Error getting webapps list");
    }
}
