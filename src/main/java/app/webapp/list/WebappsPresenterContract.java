package app.webapp.list;

import app.presenter.Presenter;

/**
 * Contract interface for webapps presenter
 */
public interface WebappsPresenterContract extends Presenter<WebappsView> {}
