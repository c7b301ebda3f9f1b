/*
 * Operations the browser presenter calls on its screen: adding and removing tab views, subtitle
 * and navigation state, toasts, intents, dialogs for SSL errors, JavaScript alerts, confirms,
 * prompts and HTTP auth, fullscreen custom views, cookie sync and finishing the activity.
 */
package app.webview.chrome;

import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import app.presenter.CustomViewHost;
import app.ui.list.TabWebView;

import java.util.concurrent.Callable;

public interface BrowserView extends CustomViewHost {

	void showToast(int resId, int duration, Object ... formatArgs);

	void addTabView(TabWebView webView);

	void removeTabView(TabWebView webView);

	void startIntent(Intent intent);

	void setSubtitle(String subtitle);

	void onReceivedSslError(boolean info, SslErrorHandler handler, SslError error);

	/**
	 * Returning true means the view shows its own dialog and settles the JsResult itself.
	 */
	boolean onJsAlert(int id, String url, String message, JsResult jsResult);

	boolean onJsConfirm(int id, String url, String message, JsResult jsResult);

	boolean onJsPrompt(int id, String url, String message, String defaultValue, JsPromptResult jsPromptResult);

	void onReceivedHttpAuthRequest(int id, HttpAuthHandler handler, String host, String realm);

	ProgressBar getProgressBar();

	void syncCookies();

	void finishActivity();

	void runCallableOnUiThread(Callable callable);

	void showDialog(Dialog dialog);

	void hideCustomView(int id);

	void showCustomView(int id, View view, WebChromeClient.CustomViewCallback callback);

	/**
	 * showRefresh is false while a page loads and true after it finishes.
	 */
	void setNavigationState(boolean showRefresh, boolean canGoBack, boolean canGoForward);
}
