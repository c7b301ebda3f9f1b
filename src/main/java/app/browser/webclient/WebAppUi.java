/*
 * Declares no members of its own; it only extends BrowserContract.
 */
package app.browser.webclient;

import app.webview.chrome.BrowserContract;

public interface WebAppUi extends BrowserContract {

}
