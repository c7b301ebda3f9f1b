/*
 * Drives a tabbed web-app browser screen. Page events arrive from tab web views by tab id; the
 * matching WebTab is looked up in TabManager and updated, and title, navigation and custom-view
 * changes are pushed to the attached BrowserView. Navigation buttons are only updated for the
 * current tab. It also applies text zoom to the current tab and builds the certificate dialog for
 * SSL errors and certificate info, leaving showCertificate to subclasses.
 */
package app.webview.chrome;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.core.TabManager;
import app.core.WebEventListener;
import app.icons.FaviconCache;
import app.presenter.BasePresenter;
import app.prefs.AppPrefs;
import app.ui.dialog.CertificateDialog;
import app.ui.list.TabWebView;
import app.webapp.DatabaseHelper;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.webapp.WebTab;
import app.webview.WebViewMarker;

import androidx.fragment.app.FragmentManager;

import com.garrevia.unnative.R;

import timber.log.Timber;

public abstract class BrowserPresenter extends BasePresenter<BrowserView> implements BrowserContract, WebViewMarker, WebEventListener {
	public DatabaseHelper databaseHelper;
	public WebAppDao webAppDao;
	public FaviconCache faviconCache;
	public TabManager tabs;
	public boolean loadFinished = false;
	public AppPrefs prefs;
	public AppPrefs settings;
	public WebApp webApp;
	public boolean desktopSite;

	public BrowserPresenter(DatabaseHelper databaseHelper, WebAppDao webAppDao, FaviconCache faviconCache, AppPrefs prefs) {
		this.databaseHelper = databaseHelper;
		this.webAppDao = webAppDao;
		this.faviconCache = faviconCache;
		this.settings = prefs;
	}

	/**
	 * Shows the new tab's title as the subtitle, falling back to its URL when the title is null or
	 * empty.
	 */
	public void notifyTitle(WebTab old, WebTab tab) {
		if(!TextUtils.isEmpty(tab.title))
			this.view.setSubtitle(tab.title);
		else
			this.view.setSubtitle(tab.url);
	}

	/**
	 * webApp must be set before the first tab view is created, since its id is read here.
	 */
	public TabWebView createTabView(Context context, int id) {
		return new TabWebView(context, this, id, false, webApp.id, prefs);
	}

	/**
	 * Posting to the tab view runs both the load and the subtitle update on the UI thread, even
	 * when this is called from another thread.
	 */
	public void loadUrl(final TabWebView tabView, final String url) {
		Timber.d("loading url: %s", url);
		tabView.post(new Runnable() {
			@Override
			public void run() {
				tabView.loadUrl(url);
				view.setSubtitle(url);
			}
		});
	}

	@Override
	public void onPageStarted(int id, String url, Bitmap favicon) {
		final WebTab tab = tabs.getTab(id);

		if(tab != null) {
			tab.isLoading = true;
			WebView webView = tab.webView;
			// While a page loads showRefresh is false; onPageFinished passes true once it ends.
			if(view != null && id == tabs.currentTab.id && webView != null)
				this.view.setNavigationState(false, webView.canGoBack(), webView.canGoForward());

			// Each page start runs a script in the page that sets window.localStorage to a global
			// named LocalStorage, or logs a console message when window is missing.
			if(webView != null) {
				webView.loadUrl("javascript:" +
						"if(window){" +
						"window.localStorage = LocalStorage;" +
						"} else {" +
						"console.log('window not available yet');" +
						"}");
			}
		}
	}

	@Override
	public void onPageFinished(int id, String url) {
		final WebTab tab = tabs.getTab(id);

		if(tab != null) {
			tab.isLoading = false;
			tab.url = url;
			final WebView webView = tab.webView;
			if(view != null && id == tabs.currentTab.id && webView != null)
				this.view.setNavigationState(true, webView.canGoBack(), webView.canGoForward());
		}
	}

	@Override
	public void onRequestFocus(int id) {

	}

	/**
	 * updateTabInfo then re-reads title, URL and favicon from the web view, so when the tab has a
	 * web view the stored favicon becomes webView.getFavicon().
	 */
	public void onFaviconReceived(int id, Bitmap icon) {
		WebTab tab = tabs.getTab(id);
		if(tab != null) {
			tab.favicon = icon;
			updateTabInfo(id);
		}
	}

	@Override
	public void onShowCustomView(int id, View view, WebChromeClient.CustomViewCallback callback) {
		if(view != null) {
			this.view.showCustomView(id, view, callback);
		}
	}

	@Override
	public boolean onJsAlert(int tabId, String url, String message, JsResult result) {
		return false;
	}

	@Override
	public void onReceivedError(int id, int code, String description, String failingUrl) {

	}

	@Override
	public void onClientCertRequest(int id, ClientCertRequest request) {

	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		Timber.d("JS console: line %d: %s: %s: %s",
				message.lineNumber(), message.sourceId(), message.messageLevel().name(), message.message());
		return true;
	}

	@Override
	public void removeTabView(TabWebView webView) {
		if(view != null)
			this.view.removeTabView(webView);
	}

	/**
	 * Attempts to update tab favicon and title
	 */
	public void updateTabInfo(int id) {
		WebTab tab = tabs.getTab(id);
		if(tab != null) {
			WebView webView = tab.webView;
			if(webView != null) {
				tab.title = webView.getTitle();
				tab.url = webView.getUrl();
				tab.favicon = webView.getFavicon();
				// The tab list adapter is refreshed only when the tab has a web view to read from.
				tabs.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Zoom is applied immediately. It is saved only when commit is true and webApp.id is
	 * positive, so seek-bar previews are not stored.
	 */
	public void setFontSize(int size, boolean commit) {
		// Acts on the current tab's web view only; the value is a percentage, so 100 is normal
		// size.
		tabs.currentTab.webView.getSettings().setTextZoom(size);

		if(commit) {
			if(webApp.id > 0) {
				prefs.editor.putInt("fontSize", size);
				prefs.editor.apply();
			}
		}
	}

	/**
	 * Builds one of three dialog setups: info mode, a certificate lacking a pending handler or
	 * error, or a live SSL error whose handler is proceeded or cancelled by the user's choice.
	 */
	public void showSslDialog(final Context context, boolean info, final SslErrorHandler handler, final SslError error, FragmentManager fragmentManager) {
		CertificateDialog dialog = new CertificateDialog();
		Bundle args = new Bundle();
		CertificateDialog.CertificateHost host;
		// if info mode, does not verify certificate
		if(info) {
			args.putString("ok_text", null);
			args.putString("title", null);
			host = new CertificateDialog.CertificateHost() {
				@Override
				public SslCertificate getCertificate() {
					// Prefers the certificate carried by the error and falls back to the current
					// tab's certificate.
					if(error != null)
						return error.getCertificate();
					return tabs.currentTab.webView.getCertificate();
				}

				@Override
				public void onAccept() {

				}

				@Override
				public void onReject() {

				}
			};
		} else {
			int title = R.string.name_cert_untrusted;
			// Without both a handler and an error there is nothing to proceed or cancel, so
			// accepting only displays the certificate and rejecting does nothing.
			if(handler == null || error == null) {
				args.putString("ok_text", context.getString(R.string.cert_accept));
				// A missing error switches the title from untrusted to changed; a null handler
				// with an error keeps the untrusted title.
				if(error == null) {
					title = R.string.name_cert_changed;
				}
				args.putString("title", context.getString(title));
				host = new CertificateDialog.CertificateHost() {
					@Override
					public SslCertificate getCertificate() {
						if(error != null)
							return error.getCertificate();
						return tabs.currentTab.webView.getCertificate();
					}

					@Override
					public void onAccept() {
						showCertificate(getCertificate(), tabs.currentTab.webView.getUrl());
					}

					@Override
					public void onReject() {

					}
				};
			} else {
				// Both handler and error present: accepting resumes the load with proceed and then
				// shows the certificate for the error's URL, rejecting cancels the load.
				args.putString("ok_text", context.getString(R.string.cert_accept));
				args.putString("title", context.getString(title));
				host = new CertificateDialog.CertificateHost() {
					@Override
					public SslCertificate getCertificate() {
						return error.getCertificate();
					}

					@Override
					public void onAccept() {
						handler.proceed();
						showCertificate(getCertificate(), error.getUrl());
					}

					@Override
					public void onReject() {
						handler.cancel();
					}
				};
			}
		}
		dialog.setArguments(args);
		dialog.setCertificateHost(host);
		dialog.setupFullscreen(fragmentManager);
	}

	/**
	 * Called after an accept in the non-info modes with the certificate and the URL it belongs to.
	 */
	public abstract void showCertificate(SslCertificate cert, String url);
}
