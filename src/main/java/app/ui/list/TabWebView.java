/*
 * Builds the WebView for one browser tab, sets it up for nested scrolling, and passes every page
 * and browser-UI event to the tab host, tagged with this tab's id. The constructor picks the
 * settings from the incognito flag and the profile preferences, then attaches PageClient and
 * ChromeClient, which cast tabHost to WebTabClient or BrowserPresenter. onTouchEvent splits each
 * vertical drag between the nested-scrolling parent and the page. Outside incognito,
 * LocalStorageBridge saves page storage in the web app's preferences, and it uses pageHost (set in
 * onPageStarted) to decide whether the calling page may do so.
 */
package app.ui.list;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.prefs.AppPrefs;
import app.icons.FaviconCache;
import app.icons.FaviconTarget;
import app.webapp.WebApp;
import app.webapp.WebTab;
import app.webview.WebViewMarker;
import app.webview.chrome.BrowserPresenter;
import app.browser.webclient.WebChromeHandler;
import app.browser.webclient.WebTabClient;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import com.bumptech.glide.Glide;

import app.util.BundleFiles;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

/**
 * Because the helper and the flag are set up in the constructor, the nested-scrolling overrides
 * below only forward calls to nestedHelper, which finds the parent and tracks the gesture.
 */
public class TabWebView extends WebView implements NestedScrollingChild {

    /**
     * The helper tracks the nested-scrolling parent and sends it pre-scroll, scroll and fling
     * events.
     */
    public NestedScrollingChildHelper nestedHelper;
    /**
     * Y of the previous touch event, minus what the parent consumed, so the next move's dy counts
     * only new finger travel.
     */
    public int lastTouchY;
    /**
     * Receives every page and chrome event; the inner clients require it to be a WebTabClient, and
     * they cast it to BrowserPresenter too, or the casts throw ClassCastException.
     */
    public WebViewMarker tabHost;

    public boolean isIncognito;
    public int tabId;
    public long profileId;
    public AppPrefs prefs;
    /**
     * Reused on every move so no arrays are allocated. Because of the argument order in
     * onTouchEvent, this array receives the view's shift in the window, not the amount consumed.
     */
    public final int[] scrollConsumed = new int[2];
    /**
     * Reused on every move; dispatchNestedPreScroll fills it with the pixels the parent consumed.
     */
    public final int[] scrollOffset = new int[2];
    /**
     * Total shift applied to the gesture so far; it is reset on ACTION_DOWN and added to each
     * incoming event's Y.
     */
    public int nestedOffsetY;
    // host of the page last started in this view; the storage bridge reads it on its own thread
    public volatile String pageHost;

    public TabWebView(Context context, WebViewMarker tabHostCallback, int tabId, boolean incognito, long profileId, AppPrefs prefs) {
        super(context);

        this.tabId = tabId;
        this.isIncognito = incognito;
        this.tabHost = tabHostCallback;
        this.profileId = profileId;
        this.prefs = prefs;

        nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);

        WebSettings settings = getSettings();
        // Media plays only after a user gesture, in both modes.
        settings.setMediaPlaybackRequiresUserGesture(true);

        // In incognito the bridge is never added, so pages there have no window.LocalStorage
        // object.
        if (!isIncognito) {
            settings.setAllowContentAccess(true);
            settings.setGeolocationEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);

            // The bridge appears to JavaScript as window.LocalStorage; its methods run on a
            // WebView background thread, not the UI thread.
            addJavascriptInterface(new LocalStorageBridge(), "LocalStorage");
        } else {
            settings.setAllowContentAccess(false);
            settings.setGeolocationEnabled(false);
            settings.setDomStorageEnabled(false);
            settings.setDatabaseEnabled(false);
        }

        settings.setJavaScriptEnabled(true);

        // Only a profile with a positive id gets its saved text size and desktop mode; other
        // profiles keep the defaults.
        if (profileId > 0) {
            // Text zoom is a percentage, so the default of 100 means unscaled text.
            settings.setTextZoom(this.prefs.getInt("fontSize", 100));

            if (this.prefs.prefs.getBoolean("dsktop_site", false)) {
                String oldUserAgent = settings.getUserAgentString();
                int platformStart = oldUserAgent.indexOf("(");
                int platformEnd = oldUserAgent.indexOf(")");

                // swap the platform part of the user agent for a desktop one
                String platform = settings.getUserAgentString().substring(platformStart, platformEnd + 1);
                // For example, "Mozilla/5.0 (Linux; Android 10; X) AppleWebKit..." becomes
                // "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit...", and the rest of the string is
                // unchanged.
                String newUserAgent = settings.getUserAgentString().replace(platform, "(X11; Linux x86_64)");

                settings.setUserAgentString(newUserAgent);

                // Wide viewport with overview mode lays the page out at desktop width and zooms
                // out to fit the screen.
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }
        }

        // These calls run after the branches above, so the values set here are the final ones for
        // DOM storage and automatic window opening.
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setDomStorageEnabled(!isIncognito);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setLoadsImagesAutomatically(true);
        // With multiple windows supported, window.open and target=_blank reach
        // ChromeClient.onCreateWindow instead of loading in this view.
        settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(false);

        // setMixedContentMode exists from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setAllowFileAccessFromFileURLs(false);


        setOnLongClickListener(new LinkLongClickListener(this));
        setWebViewClient(new PageClient());
        setWebChromeClient(new ChromeClient());

    }

    /**
     * CookieManager is one object for the whole process, so this switches cookies on or off for
     * every WebView, not only this tab.
     */
    public void setAllowCookies(boolean enable) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(enable);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The copy is taken before the offset below, so adjustedEvent starts at the raw position.
        // Only the ACTION_MOVE path passes it to the page and recycles it.
        MotionEvent adjustedEvent = MotionEvent.obtain(e);
        final int action = e.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int eventY = (int) e.getY();
        // Shifting the event by the offset so far keeps the coordinates the page sees steady while
        // the view itself moves.
        e.offsetLocation(0, nestedOffsetY);
        int dy = 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;

            case MotionEvent.ACTION_MOVE:
                dy = lastTouchY - eventY;
                // scrollOffset sits in the consumed slot and scrollConsumed in the
                // offset-in-window slot. For example, with lastTouchY 500 and eventY 480, dy is
                // 20; if the parent takes 8, scrollOffset[1] is 8 and dy drops to 12 for the page.
                if (dispatchNestedPreScroll(0, dy, scrollOffset, scrollConsumed)) {
                    dy -= scrollOffset[1];
                    adjustedEvent.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                int scrollY = getScrollY();
                // The view's shift in the window is taken off so that the next move measures only
                // new finger travel.
                lastTouchY = eventY - scrollConsumed[1];

                // A negative dy is a downward drag toward the top. With scrollY 10 and dy -30,
                // newScrollY is 0, dyConsumed is -10 and dyUnconsumed is -20, and the parent is
                // offered the 20 pixels the page cannot scroll.
                if (dy < 0) {
                    int newScrollY = Math.max(0, scrollY + dy);
                    int dyConsumed = newScrollY - scrollY;
                    int dyUnconsumed = dy - dyConsumed;
                    if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                        lastTouchY -= scrollConsumed[1];
                        adjustedEvent.offsetLocation(0, scrollConsumed[1]);
                        nestedOffsetY += scrollConsumed[1];
                    }
                }
                // The WebView does its own scrolling from adjustedEvent, which has been shifted by
                // what the parent took.
                boolean handled = super.onTouchEvent(adjustedEvent);
                adjustedEvent.recycle();
                return handled;

            // a finger lifted while another stays down goes on to the page, which ends its pinch
            case MotionEvent.ACTION_POINTER_UP:
                break;

            default:
                // Actions not listed here are reported as not handled and never reach the WebView.
                return false;
        }

        // DOWN, POINTER_DOWN, UP, CANCEL and POINTER_UP reach here, and the WebView gets the
        // offset original event.
        return super.onTouchEvent(e);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enable) {
        nestedHelper.setNestedScrollingEnabled(enable);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public int getId() {
        return tabId;
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }


    /**
     * Forwards navigation and loading events to the tab host with this tab's id, and records each
     * loaded resource on its WebTab.
     */
    private class PageClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            // If the tab has already been removed, getTab gives null and the resource is not
            // recorded.
            WebTab tab = ((WebTabClient) tabHost).tabs.getTab(tabId);
            if (tab != null) {
                tab.addResourceUrl(new Pair<String, Boolean>(url, true));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ((WebTabClient) tabHost).onPageFinished(tabId, url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageHost is set before the host is told, so bridge calls from the new page are
            // checked against its host. A URL with no host leaves pageHost null.
            pageHost = Uri.parse(url).getHost();
            ((WebTabClient) tabHost).onPageStarted(tabId, url, favicon);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest req) {
            // The request is passed on to the presenter along with the tab id.
            super.onReceivedClientCertRequest(view, req);
            ((BrowserPresenter) tabHost).onClientCertRequest(tabId, req);
        }

        @Override
        @SuppressWarnings("deprecated")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            ((BrowserPresenter) tabHost).onReceivedError(tabId, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            // When the presenter has no view, the handler is neither proceeded nor cancelled here.
            if (((BrowserPresenter) tabHost).view != null) {
                ((BrowserPresenter) tabHost).view.onReceivedHttpAuthRequest(tabId, handler, host, realm);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            WebTabClient client = (WebTabClient) tabHost;
            WebTab tab = client.tabs.getTab(tabId);
            if (client.view != null && client.webApp != null && tab != null) {
                // Only an error on the web app's own host is checked against the stored
                // certificate; errors on any other host go straight to the view's prompt.
                if (TextUtils.equals(Uri.parse(error.getUrl()).getHost(), Uri.parse(client.webApp.url).getHost())) {
                    // proceed only if issuer and subject match the ones stored for this web app
                    SslCertificate certificate = error.getCertificate();
                    WebApp webApp = client.webApp;
                    boolean certMatches;
                    // A web app whose id is 0 or less has no stored certificate to compare, so its
                    // errors always go to the prompt.
                    if (webApp.id > 0L) {
                        String certHash = "";
                        String storedHash;
                        try {
                            // The stored issuer and subject names are concatenated and hashed, and
                            // the live certificate's issuer and subject names are hashed the same
                            // way. The load proceeds only if the two hashes are equal.
                            storedHash = BundleFiles.sha1(webApp.getCertIssuedBy() + webApp.getCertIssuedTo());
                        } catch (NoSuchAlgorithmException ex) {
                            Timber.w("SHA-1 algo not found");
                            storedHash = "";
                        } catch (UnsupportedEncodingException ex) {
                            Timber.w("iso-8859-1 encoding not found");
                            storedHash = "";
                        }
                        try {
                            certHash = BundleFiles.sha1(certificate.getIssuedBy().getDName()
                                    + certificate.getIssuedTo().getDName());
                        } catch (NoSuchAlgorithmException ex) {
                            Timber.w("SHA-1 algo not found");
                        } catch (UnsupportedEncodingException ex) {
                            Timber.w("iso-8859-1 encoding not found");
                        }
                        certMatches = storedHash.compareTo(certHash) == 0;
                    } else {
                        certMatches = false;
                    }
                    if (certMatches) {
                        handler.proceed();
                        return;
                    }
                }
                client.view.onReceivedSslError(false, handler, error);
                return;
            }
            // with no screen to ask, or no app or tab, the load is refused rather than left waiting
            handler.cancel();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // On API 21 and above the full request is passed on. The older overload below passes
            // null, so interceptRequest must accept a null request.
            return ((WebTabClient) tabHost).interceptRequest(tabId, request.getUrl().toString(), request);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload reports redirects, while the string-only overload below always
            // passes false because it cannot tell.
            return ((WebTabClient) tabHost).shouldOverrideUrl(tabId, request.getUrl().toString(), request.isRedirect());
        }

        @Override
        @SuppressWarnings("deprecated")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return ((WebTabClient) tabHost).interceptRequest(tabId, url, null);
        }

        @Override
        @SuppressWarnings("deprecated")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return ((WebTabClient) tabHost).shouldOverrideUrl(tabId, url, false);
        }
    }

    /**
     * Forwards browser-UI events such as dialogs, permissions, progress, icons, titles, windows
     * and full-screen views to the tab host, tagged with this tab's id.
     */
    class ChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView view) {
            ((BrowserPresenter) tabHost).tabs.closeTab(tabId);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            ((BrowserPresenter) tabHost).onConsoleMessage(consoleMessage);
            // Returning true tells the WebView the message was handled, so it does not log it
            // itself.
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The return value tells the WebView whether the host will complete resultMsg with a
            // new WebView.
            return ((WebTabClient) tabHost).onCreateWindow(tabId, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            // In incognito, location prompts are never shown and the callback is never invoked.
            if (!isIncognito) {
                WebChromeHandler delegate = ((WebTabClient) tabHost).browserView;
                if (delegate != null) {
                    delegate.hideLocationPrompt(tabId);
                }
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!isIncognito) {
                WebChromeHandler delegate = ((WebTabClient) tabHost).browserView;
                if (delegate != null) {
                    delegate.onGeolocationPrompt(tabId, origin, callback);
                }
            }
        }

        @Override
        public void onHideCustomView() {
            if (((BrowserPresenter) tabHost).view != null) {
                ((BrowserPresenter) tabHost).view.hideCustomView(tabId);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (((BrowserPresenter) tabHost).view != null) {
                // When the presenter has no view, false lets the WebView fall back to its own
                // dialog handling.
                return ((BrowserPresenter) tabHost).view.onJsAlert(tabId, url, message, result);
            }
            return false;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            ((BrowserPresenter) tabHost).onJsAlert(tabId, url, message, result);
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (((BrowserPresenter) tabHost).view != null) {
                return ((BrowserPresenter) tabHost).view.onJsConfirm(tabId, url, message, result);
            }
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (((BrowserPresenter) tabHost).view != null) {
                return ((BrowserPresenter) tabHost).view.onJsPrompt(tabId, url, message, defaultValue, result);
            }

            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onPermissionRequest(PermissionRequest perm) {
            // In incognito, or without a browserView, the request is left unanswered here.
            if (!isIncognito) {
                WebChromeHandler delegate = ((WebTabClient) tabHost).browserView;
                if (delegate != null) {
                    delegate.grantPermission(tabId, perm);
                }
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest perm) {
            // A request the page has withdrawn is passed to denyPermission.
            if (!isIncognito) {
                WebChromeHandler delegate = ((WebTabClient) tabHost).browserView;
                if (delegate != null) {
                    delegate.denyPermission(tabId, perm);
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            BrowserPresenter host = (BrowserPresenter) tabHost;

            if (host.view != null) {
                // Only the current tab's progress is shown. If a background tab reports progress,
                // the bar is refreshed with the current tab's own value, so a background tab at 40
                // while the current tab is at 100 leaves the bar hidden.
                if (host.tabs.currentTab.id == tabId) {
                    host.view.getProgressBar().setProgress(newProgress);
                    // At 100 the bar is hidden and the method returns; every other value reaches
                    // the line that makes the bar visible.
                    if (newProgress == 100) {
                        host.view.getProgressBar().setVisibility(View.GONE);
                        return;
                    }
                } else {
                    int progress = host.tabs.currentTab.webView.getProgress();
                    host.view.getProgressBar().setProgress(progress);
                    if (progress == 100) {
                        host.view.getProgressBar().setVisibility(View.GONE);
                        return;
                    }
                }
                host.view.getProgressBar().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            ((WebTabClient) tabHost).onFaviconReceived(tabId, icon);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((BrowserPresenter) tabHost).updateTabInfo(tabId);

            if (((BrowserPresenter) tabHost).view != null &&
                    ((BrowserPresenter) tabHost).tabs.currentTab.id == tabId) {

                ((BrowserPresenter) tabHost).view.setSubtitle(title);

            }
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
            WebTabClient client = (WebTabClient) tabHost;
            WebTab tab = client.tabs.getTab(tabId);
            // fetch when no icon time is stored, within 30 s of it, or when it is older than a week
            if (tab != null && tab.webView != null && client.webApp.id >= 0L
                    && client.isTrustedDomain(Uri.parse(client.tabs.getTab(tabId).url).getHost())
                    && (client.webApp.getIconUpdateTime() <= 0L
                    || System.currentTimeMillis() - client.webApp.getIconUpdateTime() < 30000L
                    || System.currentTimeMillis() - client.webApp.getIconUpdateTime() > DateUtils.WEEK_IN_MILLIS)) {
                FaviconCache cache = client.faviconCache;
                long appId = client.webApp.id;
                // The cache is told an update for this app has begun before Glide starts the
                // asynchronous load, and the FaviconTarget receives the bitmap for the same app
                // id.
                cache.beginUpdate(appId);
                try {
                    Glide.with(cache.context).load(url).asBitmap().into(new FaviconTarget(cache, appId));
                } catch (IllegalArgumentException ex) {
                    // Glide can throw IllegalArgumentException, for example when its context is a
                    // destroyed activity; the icon fetch is then dropped and logged.
                    Timber.e(ex, "Error getting touch icon");
                }
            }
        }

        @Override
        public void onRequestFocus(WebView view) {
            ((BrowserPresenter) tabHost).onRequestFocus(tabId);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            ((BrowserPresenter) tabHost).onShowCustomView(tabId, view, callback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (!isIncognito) {
                WebChromeHandler delegate = ((WebTabClient) tabHost).browserView;
                if (delegate != null) {
                    // Outside incognito, the file chooser is shown only when a browserView exists;
                    // otherwise false tells the WebView that no chooser is shown.
                    return delegate.onShowFileChooser(filePathCallback, fileChooserParams);
                }
            }

            return false;
        }
    }

    // Keeps page storage in the web app's preferences under a key prefix.
    class LocalStorageBridge {
        // Only a page on one of the web app's own hosts may use its stored data.
        private boolean isTrustedPage() {
            return ((WebTabClient) tabHost).isTrustedDomain(pageHost);
        }

        @JavascriptInterface
        public void clear() {
            if (!isTrustedPage()) {
                return;
            }
            // WebTabClient is used through its BrowserPresenter type, and nothing is cleared when
            // the presenter has no view.
            BrowserPresenter presenter = (WebTabClient) tabHost;
            if (presenter.view != null) {
                Timber.d("LocalStorage: clear all");
                WebApp webApp = presenter.webApp;
                AppPrefs appPrefs = webApp.profile;
                if (appPrefs != null) {
                    // Only keys with the bridge prefix are removed, so the profile's other
                    // preferences are kept.
                    for (String storedKey : appPrefs.prefs.getAll().keySet()) {
                        if (storedKey.startsWith("unnative_loc_strg_")) {
                            webApp.profile.remove(storedKey);
                        }
                    }
                    // apply updates memory at once and writes to disk in the background.
                    webApp.profile.editor.apply();
                }
            }
        }

        @JavascriptInterface
        public String getItem(final String key) {
            if (!isTrustedPage()) {
                return null;
            }
            // A null key returns null. A valid key returns an empty string when there is no view,
            // and otherwise whatever getLocalString gives for it.
            if (key != null) {
                BrowserPresenter presenter = (WebTabClient) tabHost;
                String value;
                if (presenter.view != null) {
                    Timber.d("LocalStorage: get %s", key);
                    value = presenter.webApp.getLocalString(key);
                } else {
                    value = "";
                }
                return value;
            }
            return null;
        }

        @JavascriptInterface
        public void removeItem(final String key) {
            if (!isTrustedPage()) {
                return;
            }
            if (key != null) {
                BrowserPresenter presenter = (WebTabClient) tabHost;
                if (presenter.view != null) {
                    Timber.d("LocalStorage: remove %s", key);
                    WebApp webApp = presenter.webApp;
                    AppPrefs appPrefs = webApp.profile;
                    if (appPrefs != null) {
                        // The prefix is added here, so a page key "a" removes the stored key
                        // "unnative_loc_strg_a".
                        appPrefs.remove("unnative_loc_strg_" + key);
                        webApp.profile.editor.apply();
                    }
                }
            }
        }

        @JavascriptInterface
        public void setItem(final String key, final String value) {
            if (!isTrustedPage()) {
                return;
            }
            // A null key or value is ignored, so JavaScript cannot store null through this method.
            if (key != null && value != null) {
                BrowserPresenter presenter = (WebTabClient) tabHost;
                if (presenter.view != null) {
                    Timber.d("LocalStorage: set %s", key);
                    WebApp webApp = presenter.webApp;
                    AppPrefs appPrefs = webApp.profile;
                    if (appPrefs != null) {
                        // The key is prefixed so that clear can find every entry this bridge wrote
                        // without touching other preferences.
                        String storedKey = "unnative_loc_strg_" + key;
                        appPrefs.editor.putString(storedKey, value);
                        webApp.profile.editor.apply();
                    }
                }
            }
        }
    }

}
