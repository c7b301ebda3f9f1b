package app.webapp.list;

import java.util.List;

public class WebappListHandler implements e.l.b {
    public final WebappsPresenter presenter;
    public final WebappsView view;

    public WebappListHandler(WebappsPresenter presenter, WebappsView view) {
        this.presenter = presenter;
        this.view = view;
    }

    @Override
    public void a(Object o) {
        List webapps = (List) o;
        // Items are set even when empty, so old rows are cleared before the empty view shows.
        presenter.adapter.setItems(webapps);
        if(webapps.size() == 0) {
            view.showEmpty();
        }
    }
}
