/*
 * Callback receiving the app whose tile was clicked, in any grid mode.
 */
package app.webapp.ui;

import app.webapp.WebApp;

public interface WebappSelectionListener {
	void onSelected(WebApp app);
}
