/*
 * Presenter type for a BrowserView; it adds no methods of its own.
 */
package app.webview.chrome;

import app.presenter.Presenter;

public interface BrowserContract extends Presenter<BrowserView> {
}
