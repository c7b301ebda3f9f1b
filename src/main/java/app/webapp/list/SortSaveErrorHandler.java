/*
 * RxJava error callback that logs a failure while saving the webapp sort order; the presenter
 * argument is not kept.
 */
package app.webapp.list;

import timber.log.Timber;

public class SortSaveErrorHandler implements rx.functions.Action1 {

    public SortSaveErrorHandler(WebappsPresenter presenter) {

    }

    @Override
    public void call(Object error) {
        Throwable throwable = (Throwable) error;
        Timber.e(throwable, "Error saving sorted webapps");
    }
}
