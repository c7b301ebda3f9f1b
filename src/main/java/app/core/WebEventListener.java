/*
 * Defines the callbacks a tab's WebView uses to report page loads, focus requests, fullscreen
 * custom views, JavaScript alerts, load errors and client certificate requests, each tagged with
 * the raising tab's id. Console messages carry no id, and removeTabView hands back the view
 * itself.
 */
package app.core;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import app.ui.list.TabWebView;

/**
 * Web events that a tab's WebView reports, each with the id of the tab that raised it.
 */
public interface WebEventListener {

    void onPageStarted(int id, String url, Bitmap favicon);

    void onPageFinished(int id, String url);

    void onRequestFocus(int id);

    void onShowCustomView(int id, View view, WebChromeClient.CustomViewCallback callback);

    boolean onJsAlert(int tabId, String url, String message, JsResult result);

    void onReceivedError(int id, int code, String description, String failingUrl);

    void onClientCertRequest(int id, ClientCertRequest request);

    boolean onConsoleMessage(ConsoleMessage message);

    void removeTabView(TabWebView webView);
}
