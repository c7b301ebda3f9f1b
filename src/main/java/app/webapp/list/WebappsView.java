/*
 * View contract that the presenter drives: show an empty-list state or the open-URL dialog.
 */
package app.webapp.list;

import app.presenter.CustomViewHost;

public interface WebappsView extends CustomViewHost {
    void showEmpty();
    void showUrlDialog();
}
