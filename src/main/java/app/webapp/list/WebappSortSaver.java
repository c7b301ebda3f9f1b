/*
 * RxJava callback that saves the sortOrder of one emitted webapp to the presenter's repository by
 * id, one row per emission.
 */
package app.webapp.list;

import app.webapp.WebApp;

public class WebappSortSaver implements rx.functions.Action1 {

    public final WebappsPresenter presenter;

    public WebappSortSaver(WebappsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void call(Object item) {
        WebApp webapp = (WebApp) item;
        presenter.repository.updateSortOrder(webapp.id, webapp.sortOrder);
    }
}
