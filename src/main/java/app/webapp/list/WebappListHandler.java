/*
 * RxJava success callback for the webapp query: it pushes every emitted list into the presenter's
 * adapter, so an empty result also clears old rows before the view shows its empty state.
 */
package app.webapp.list;

import java.util.List;

public class WebappListHandler implements rx.functions.Action1 {
    public final WebappsPresenter presenter;
    public final WebappsView view;

    public WebappListHandler(WebappsPresenter presenter, WebappsView view) {
        this.presenter = presenter;
        this.view = view;
    }

    @Override
    public void call(Object result) {
        List webapps = (List) result;
        presenter.adapter.updateItems(webapps);
        if(webapps.size() == 0) {
            view.showEmpty();
        }
    }
}
