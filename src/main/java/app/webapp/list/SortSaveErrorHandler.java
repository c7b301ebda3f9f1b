package app.webapp.list;

import timber.log.Timber;

/**
 * Only logs a failed sort save; the presenter argument is unused.
 */
public class SortSaveErrorHandler implements rx.functions.Action1 {

    public SortSaveErrorHandler(WebappsPresenter presenter) {

    }

    @Override
    public void call(Object o) {
        Throwable throwable = (Throwable) o;
        Timber.e(throwable, "Error saving sorted webapps");
    }
}
