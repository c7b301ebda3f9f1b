package app.webapp.list;

import timber.log.Timber;

/**
 * Only logs a failed sort save; the presenter argument is unused.
 */
public class SortSaveErrorHandler implements e.l.b {

    public SortSaveErrorHandler(WebappsPresenter presenter) {

    }

    @Override
    public void a(Object o) {
        Throwable throwable = (Throwable) o;
        Timber.d.b(throwable, "Error saving sorted webapps");
    }
}
