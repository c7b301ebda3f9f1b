/*
 * Drives one web app's browser tabs on top of BrowserPresenter. It decides which pages and
 * sub-resources a tab may load, sends links to tabs or outside apps, and swaps cookies when a
 * different app is shown. restoreSession is the entry point when an app is shown: it hides content
 * behind fingerprint auth when that is enabled, saves or trims the cookies of the app shown
 * before, clears the cookie store, and then opens or selects a tab. shouldOverrideUrl,
 * interceptRequest and routeUrl share the trust rules of isTrustedDomain and isAllowedUrl.
 * seenHosts, hostList, redirectedUrls and userApproved carry state from one of those calls to the
 * next. attachView must run before callbacks that use browserView, and detachView clears it again.
 */
package app.browser.webclient;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.text.format.DateUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import app.ui.dialog.AppEditDialog;
import app.icons.FaviconCache;
import app.icons.FingerprintHelper;
import app.icons.ShortcutPublisher;
import app.prefs.AppPrefs;
import app.util.BundleFiles;
import app.webapp.BlacklistTable;
import app.webapp.DatabaseHelper;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.webapp.WebTab;
import app.webapp.WebappItem;
import app.webview.UrlListAdapter;
import app.webview.chrome.BrowserPresenter;
import app.webview.chrome.BrowserView;

import com.garrevia.unnative.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class WebTabClient extends BrowserPresenter implements WebAppUi {
    /**
     * Set only by attachView, by casting the attached view, and set to null by detachView, so
     * callbacks that may run after detach check it first.
     */
    public WebChromeHandler browserView;
    /**
     * Not created by the constructor, so it must be assigned before addSavedTab runs.
     */
    public List<WebappItem> savedTabs;
    public ShortcutPublisher shortcutPublisher;
    public Bitmap pageIcon;
    /**
     * Hosts that interceptRequest has already met. isAllowedUrl consults the blacklist table only
     * for hosts not in this set.
     */
    public Set<String> seenHosts;
    /**
     * Read as an allow list when isBlacklistMode is false and as a block list when it is true.
     * Blacklist lookups add hosts to it at runtime.
     */
    public Set<String> hostList;
    public boolean isBlacklistMode;
    /**
     * URL to open the next time restoreSession's completion step runs. It is cleared once it has
     * been opened.
     */
    public String pendingUrl;
    /**
     * https URLs that shouldOverrideUrl produced by rewriting an http link. They are remembered so
     * the same link is not rewritten again, and removed when the https load arrives.
     */
    public Set<String> redirectedUrls;
    /**
     * Becomes true once the user accepts the insecure-page warning. For apps with id 0 or below it
     * stands in for the app's allow-http setting.
     */
    public boolean userApproved;
    public FingerprintHelper fingerprintAuth;
    public FingerprintCallback fingerprintListener;
    /**
     * Query parameter names that stripBlockedParams drops. Like the two trusted-domain sets below,
     * it is not created by the constructor and must be assigned before URL checks run.
     */
    public List<String> blockedParams;
    public Set<String> trustedDomains;
    public Set<String> extraTrustedDomains;
    /**
     * App data directory that getCookieDbPath builds the WebView cookie database path from.
     */
    public String dataDir;

    public WebTabClient(DatabaseHelper helper, WebAppDao dao, FaviconCache faviconCache, AppPrefs settings) {
        super(helper, dao, faviconCache, settings);
        hostList = new HashSet<>();
        isBlacklistMode = false;

        seenHosts = new HashSet<>();
        redirectedUrls = new HashSet<>();
        userApproved = false;
        fingerprintAuth = null;
    }

    /**
     * Returns false for a nameless item or one already in savedTabs (by equals). Otherwise it
     * appends the item and hands the app a set of shortcut strings built from savedTabs. That set
     * holds every entry from index 1 onward, in list order, so the entry at index 0 is never in
     * it.
     */
    public boolean addSavedTab(WebappItem item) {
        if (item.name == null || "".equals(item.name)) return false;
        if (!savedTabs.contains(item)) {
            savedTabs.add(item);
            Set<String> shortcuts = new LinkedHashSet<>();
            for (int i = 1; i < savedTabs.size(); i++) {
                Timber.d(savedTabs.get(i).toString());
                shortcuts.add(savedTabs.get(i).toString());
            }
            if (prefs != null) {
                webApp.setShortcuts(shortcuts);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the edit dialog from the app's id, display name, start URL and the current tab's URL,
     * so tabs.currentTab must be non-null. On save, only the name and URL are copied back into
     * webApp.
     */
    public AppEditDialog createFragment() {
        AppEditDialog dialog;
        if (webApp.id > 0) {
            dialog = new AppEditDialog();
        } else {
            dialog = new AppEditDialog();
        }

        Bundle args = new Bundle();
        args.putLong("app_id", webApp.id);
        args.putString("title", webApp.getDisplayName());
        args.putString("url", webApp.url);
        args.putString("curr_url", tabs.currentTab.url);
        AppEditDialog.SaveListener listener = new AppEditDialog.SaveListener() {
            @Override
            public void onSave(WebApp app) {
                webApp.name = app.name;
                webApp.url = app.url;
            }
        };
        dialog.setSaveListener(listener);

        dialog.setArguments(args);
        return dialog;
    }

    public void restoreSession() {
        // The fingerprint helper is requested only on API 23 and up, and only when the app has
        // authentication enabled. If it is absent or reports no fingerprint support, content is
        // shown at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && webApp.isAuthenticationEnabled()) {
            fingerprintListener = new FingerprintCallback();
            fingerprintAuth = browserView.getFingerprint(fingerprintListener);
        }

        if (fingerprintAuth != null && fingerprintAuth.isFingerprintAvailable()) {
            browserView.setFingerprintLockVisible(true);
            browserView.setContentVisible(false);

            // Start listening for authentication events
            fingerprintAuth.startAuthentication();
        } else {
            browserView.setFingerprintLockVisible(false);
            browserView.setContentVisible(true);
        }

        // Captured before any cookie work so the completion step can compare the id shown before
        // with the app now shown, and refresh usage counts only when they differ.
        final long lastAppId = settings.prefs.getLong("lastWebAppId", -1);
        final long nextAppId = webApp.id;

        // Completion step that runs once cookies are in place. With no current tab it opens
        // pendingUrl, or else the app's start URL when there are no tabs, or else selects the
        // first tab. With a current tab it either reloads and reselects that tab, or opens
        // pendingUrl in a new tab.
        Callable<Void> onComplete = new Callable<Void>() {
            @Override
            public Void call() {
                if (tabs.currentTab == null) {
                    Timber.i("initial page load");
                    if (!TextUtils.isEmpty(pendingUrl)) {
                        Timber.i("opening page: %s", pendingUrl);
                        openTab(pendingUrl, -1, false, true);
                        pendingUrl = null;
                    } else if (tabs.tabs.isEmpty()) {
                        openTab(webApp.url, -1, false, true);
                    } else {
                        // tabs.currentTab is null in this branch, so this always picks the first
                        // tab.
                        WebTab tab = tabs.currentTab != null ? tabs.currentTab : tabs.tabs.get(0);
                        tabs.setCurrentTab(tab.id);
                        tabs.selectTab(tab.id);
                    }
                } else if (TextUtils.isEmpty(pendingUrl)) {
                    Timber.i("loading current tab");
                    if (webApp.isAlwaysLoadFresh()) {
                        tabs.currentTab.webView.reload();
                    }
                    tabs.selectTab(tabs.currentTab.id);
                } else {
                    Timber.i("opening overrideUrl: %s", pendingUrl);
                    int tabNumber = tabs.addTab(pendingUrl, -1, false);
                    tabs.selectTab(tabNumber);
                    pendingUrl = null;
                }
                long appId = webApp.id;
                // Usage counts change only for saved apps (id > 0) and only when the shown app
                // differs from the last one, so reopening the same app leaves the counts as they
                // are.
                if (appId > 0 && appId != lastAppId) {
                    syncUsageCounts(appId, lastAppId, shortcutPublisher);
                }
                return null;
            }
        };

        /* Store the cookies of the previously loaded web app, remove all cookies,
         * then switch to the new web app.
         */
        long lastId = settings.prefs.getLong("lastWebAppId", -1);
        // The id read here is the same stored value as lastAppId. getById is given -1 when no app
        // was stored before.
        WebApp lastApp = webAppDao.getById(lastId);
        WebApp thisApp = webAppDao.getById(nextAppId);

        // Get the prefs of the last app
        AppPrefs lastAppPrefs = lastApp != null ? browserView.getProfile(lastApp) : null;

        // Same saved app as last time: the cookie store is kept, and it is cleared only if the app
        // does not save cookies.
        if (nextAppId > 0 && lastId == nextAppId) {
            if (!webApp.isSaveCookies()) {
                // Remove all cookies, then set the current tab.
                removeCookiesThen(onComplete);
            } else {
                if (webApp.isOnlySavePrimaryCookies()) {
                    // Expire the cookies of all domains this app doesn't trust.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Flushing first makes the WebView write its in-memory cookies to the
                        // on-disk database that is read below.
                        CookieManager.getInstance().flush();
                    } else {
                        view.syncCookies();
                    }
                    // The database is opened read-only and only when prefs is set and the cookie
                    // file exists. Otherwise the untrusted-cookie pass is skipped, and the tab is
                    // still set below.
                    SQLiteDatabase db = prefs == null || !new File(getCookieDbPath()).exists() ? null : SQLiteDatabase.openDatabase(getCookieDbPath(), null, SQLiteDatabase.OPEN_READONLY);
                    Set<String> domains = prefs != null ? webApp.getPrimaryHosts() : null;
                    if (db != null && domains != null) {
                        Cursor cursor = db.rawQuery("SELECT * FROM cookies", null);
                        Set<String> cookies = new HashSet<>();
                        try {
                            if (cursor.moveToFirst()) {
                                SimpleDateFormat gmtFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                                gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                while (!cursor.isAfterLast()) {
                                    String host = cursor.getString(cursor.getColumnIndex("host_key"));
                                    // Host keys with a leading dot, such as ".example.com", are
                                    // stripped to "example.com" before the trust check. Cookies of
                                    // trusted hosts are left untouched.
                                    if (isTrustedDomain(host.startsWith(".") ? host.substring(1) : host)) {
                                        cursor.moveToNext();
                                        continue;
                                    }
                                    String name = cursor.getString(cursor.getColumnIndex("name"));
                                    String path = cursor.getString(cursor.getColumnIndex("path"));
                                    // Reads whichever of the two column names this cookie database
                                    // has. If neither column exists, the flag is false.
                                    boolean secure = cursor.getColumnIndex("secure") >= 0
                                            ? cursor.getInt(cursor.getColumnIndex("secure")) != 0
                                            : cursor.getColumnIndex("is_secure") >= 0 && cursor.getInt(cursor.getColumnIndex("is_secure")) != 0;
                                    boolean httpOnly = cursor.getColumnIndex("httponly") >= 0
                                            ? cursor.getInt(cursor.getColumnIndex("httponly")) != 0
                                            : cursor.getColumnIndex("is_httponly") >= 0 && cursor.getInt(cursor.getColumnIndex("is_httponly")) != 0;
                                    // expires_utc is divided by 1000 to turn microseconds into
                                    // milliseconds, then shifted by a fixed offset into the epoch
                                    // java.util.Date uses. A session cookie stored with 0 ends up
                                    // negative, so no expires attribute is added.
                                    long expires = cursor.getLong(cursor.getColumnIndex("expires_utc")) / 1000 - 11644473600000L;
                                    String gmtExpires = "";
                                    if (expires > 0) {
                                        gmtExpires = gmtFormat.format(new Date(expires)) + " GMT";
                                    }

                                    // Rebuilds the cookie with an empty value but the same path,
                                    // domain, flags and expiry, so setCookies below overwrites the
                                    // stored value for that name.
                                    String cookie = name + "=; path=" + path + "; domain=" + host;
                                    if (secure) {
                                        cookie = cookie + "; secure";
                                    }
                                    if (httpOnly) {
                                        cookie = cookie + "; httpOnly";
                                    }
                                    if (expires > 0) {
                                        cookie = cookie + "; expires=" + gmtExpires;
                                    }
                                    Timber.d("remove cookie::%s", cookie);
                                    cookies.add(cookie);
                                    cursor.moveToNext();
                                }
                            }
                        } catch (RuntimeException e) {
                            Timber.e(e, "Error reading cookies from Cookie DB");
                        } finally {
                            cursor.close();
                            db.close();
                        }
                        // The trust filter was already applied while reading, so trustedOnly is
                        // false here.
                        setCookies(cookies, false);
                    }
                }

                // Call the onComplete now to set the current tab.
                try {
                    // Runs synchronously because the cookie store was not cleared on this path.
                    onComplete.call();
                } catch (Exception e) {
                    Timber.e(e, "Exception in callable");
                }
            }
        } else {
            // Different app, or no saved app: the last app's cookies are saved into its profile
            // when it keeps cookies, then the whole store is cleared before the task for the new
            // app runs.
            final LastAppIdTask task = new LastAppIdTask(this, nextAppId, thisApp, onComplete);

            if (lastId > 0 && lastApp != null && lastApp.isSaveCookies()) {
                // Save the last app's cookies from the Cookie database into its preferences.
                // If it limits cookies to its trusted domains, only the cookies of those domains are saved.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                } else {
                    view.syncCookies();
                }
                // Needs the last app's profile and an existing cookie file. With neither, nothing
                // is saved, and the store is still cleared below.
                SQLiteDatabase db = lastAppPrefs == null || !new File(getCookieDbPath()).exists() ? null : SQLiteDatabase.openDatabase(getCookieDbPath(), null, SQLiteDatabase.OPEN_READONLY);
                Set<String> trustedDomains = ((lastApp != null) && (lastAppPrefs != null)) ? lastApp.getPrimaryHosts() : null;
                if (db != null && trustedDomains != null) {
                    Cursor cursor = db.rawQuery("SELECT * FROM cookies", null);
                    Set<String> cookies = new HashSet<>();
                    try {
                        if (cursor.moveToFirst()) {
                            SimpleDateFormat gmtFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                            gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            while (!cursor.isAfterLast()) {
                                String host = cursor.getString(cursor.getColumnIndex("host_key"));
                                String domain = host.startsWith(".") ? host.substring(1) : host;
                                // With primary-only saving, a cookie is kept only if its
                                // dot-stripped host matches one of the last app's primary hosts.
                                // Without it, every cookie is kept.
                                if (!lastApp.isOnlySavePrimaryCookies() || BundleFiles.hostMatches(domain, trustedDomains)) {
                                    String name = cursor.getString(cursor.getColumnIndex("name"));
                                    String value = cursor.getString(cursor.getColumnIndex("value"));
                                    // Cookies with an empty value are not saved.
                                    if (!TextUtils.isEmpty(value)) {
                                        String path = cursor.getString(cursor.getColumnIndex("path"));
                                        boolean secure = cursor.getColumnIndex("secure") >= 0
                                                ? cursor.getInt(cursor.getColumnIndex("secure")) != 0
                                                : cursor.getColumnIndex("is_secure") >= 0 && cursor.getInt(cursor.getColumnIndex("is_secure")) != 0;
                                        boolean httpOnly = cursor.getColumnIndex("httponly") >= 0
                                                ? cursor.getInt(cursor.getColumnIndex("httponly")) != 0
                                                : cursor.getColumnIndex("is_httponly") >= 0 && cursor.getInt(cursor.getColumnIndex("is_httponly")) != 0;
                                        long expires = cursor.getLong(cursor.getColumnIndex("expires_utc")) / 1000 - 11644473600000L;
                                        String gmtExpires = "";
                                        if (expires > 0) {
                                            gmtExpires = gmtFormat.format(new Date(expires)) + " GMT";
                                        }

                                        // Rebuilt as a Set-Cookie style string, for example
                                        // "sid=abc; path=/; domain=.example.com; secure".
                                        // setCookies later pulls the domain back out of it.
                                        String cookie = name + "=" + value + "; path=" + path + "; domain=" + host;
                                        if (secure) {
                                            cookie = cookie + "; secure";
                                        }
                                        if (httpOnly) {
                                            cookie = cookie + "; httpOnly";
                                        }
                                        if (expires > 0) {
                                            cookie = cookie + "; expires=" + gmtExpires;
                                        }
                                        Timber.d("saved cookie::%s", name + "; domain=" + host);
                                        cookies.add(cookie);
                                    }
                                }
                                cursor.moveToNext();
                            }
                        }
                    } catch (RuntimeException e) {
                        Timber.e(e, "Error reading cookies from Cookie DB");
                    } finally {
                        cursor.close();
                        db.close();
                    }
                    // The saved set replaces the last app's stored cookies; cookies that were
                    // filtered out are not carried over.
                    lastApp.setCookies(cookies);
                }
            }

            // Remove all cookies, then run the task for the new app.
            removeCookiesThen(task);
        }
    }

    @Override
    public void attachView(BrowserView view) {
        super.attachView(view);
        // The attached view must be a WebChromeHandler, or this cast throws.
        this.browserView = (WebChromeHandler) view;
    }

    /**
     * Rebuilds the URL with only the query parameters not named in blockedParams, in the order Uri
     * reports them. Uri.getQueryParameter returns the first value of a name, so "?a=1&utm=2&a=3"
     * with blockedParams ["utm"] becomes "?a=1".
     */
    public final Uri stripBlockedParams(Uri url) {
        Set<String> params = url.getQueryParameterNames();
        Uri.Builder strippedUrl = url.buildUpon();
        strippedUrl.clearQuery();
        for (String name : params) {
            if (!blockedParams.contains(name)) {
                strippedUrl.appendQueryParameter(name, url.getQueryParameter(name));
            } else {
                Timber.d("Blocked URL param: %s", name);
            }
        }
        return strippedUrl.build();
    }

    /**
     * Restores the cookies held in the app's own "cookies" set. Nothing happens when prefs is
     * null, and an app without a profile restores nothing.
     */
    public final void restoreCookies(WebApp webApp, AppPrefs prefs) {
        if (prefs != null) {
            Set<String> cookies = webApp.profile != null ? webApp.profile.prefs.getStringSet("cookies", new HashSet<String>()) : new HashSet<String>();
            setCookies(cookies, webApp.isOnlySavePrimaryCookies());
        }
    }

    /**
     * Takes the domain from the first "domain=" attribute of each cookie string and sets the whole
     * string for that domain. Given "sid=abc; path=/; domain=.example.com", the part "
     * domain=.example.com" trims to "domain" and yields ".example.com". Cookies with no domain
     * attribute are skipped. With trustedOnly, cookies whose domain is not trusted are skipped
     * too.
     */
    public final void setCookies(Set<String> cookies, boolean trustedOnly) {
        for (String cookie : cookies) {
            String[] parts = cookie.split(";");
            String domain = null;
            for (String part : parts) {
                String[] vals = part.split("=");
                if (vals.length > 0 && vals[0].trim().equals("domain")) {
                    domain = vals[1];
                    break;
                }
            }
            if (domain != null && (!trustedOnly || isTrustedDomain(domain))) {
                CookieManager.getInstance().setCookie(domain, cookie);
                Timber.d("loaded cookie: %s", domain);
            }
        }
    }

    /**
     * Before KitKat the WebView kept cookies under databases/. Later ones use
     * app_webview/Default/Cookies when that file exists, and app_webview/Cookies otherwise.
     */
    public final String getCookieDbPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return dataDir + "/databases/webviewCookiesChromium.db";
        }
        String defaultPath = dataDir + "/app_webview/Default/Cookies";
        if (new File(defaultPath).exists()) {
            return defaultPath;
        }
        return dataDir + "/app_webview/Cookies";
    }

    /**
     * Only a user gesture opens a window. A child tab is added with an empty URL under the opener,
     * inheriting its history, and selected. Its WebView is then handed back through the transport
     * message. Returning false tells the WebView that no window was created.
     */
    public boolean onCreateWindow(int tabNumber, boolean dialog, boolean userGesture, Message resultMsg) {
        if (userGesture) {
            WebTab tab = tabs.getTab(tabNumber);
            if (tab != null && tab.webView != null) {
                int childTabNumber = tabs.addTab("", tabNumber, true);
                tabs.selectTab(childTabNumber);

                WebTab childTab = tabs.getTab(childTabNumber);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(childTab.webView);
                resultMsg.sendToTarget();
                return true;
            }
        }

        return false;
    }

    /**
     * data: and blob: URLs, and URLs without a host, always pass. When isBlacklistMode is false, a
     * host passes only if it is in hostList; when true, only if it is not. For example, with
     * isBlacklistMode true and "ads.example" in hostList, the result is false. Trusted domains pass
     * either way.
     */
    public final boolean isAllowedUrl(Uri url) {
        if ("data".equals(url.getScheme()) || "blob".equals(url.getScheme())) {
            return true;
        }
        String host = url.getHost();
        if (host == null) {
            return true;
        }
        boolean isHostListed = BundleFiles.hostMatches(host, hostList);
        boolean hostPass = (isHostListed && !isBlacklistMode)
                || (!isHostListed && isBlacklistMode);
        if (!hostPass) {
            // Always allow trusted domains.
            hostPass = isTrustedDomain(host);
        }
        // In blacklist mode, a host that passed and has not yet been seen is checked against the
        // blacklist table, whether or not it is trusted. A hit is added to hostList, so later
        // checks reject it through hostMatches without another table lookup.
        if (isBlacklistMode && hostPass && !seenHosts.contains(host)) {
            BlacklistTable table = new BlacklistTable(databaseHelper);
            if (table.isBlacklisted(host)) {
                hostList.add(host);
                hostPass = false;
            }
        }
        return hostPass;
    }

    @Override
    public void onPageFinished(int tabNumber, String url) {
        super.onPageFinished(tabNumber, url);
        WebTab tab = tabs.getTab(tabNumber);
        // Only pages that have a certificate, that is https pages, are passed on to
        // showCertificate.
        if (webApp != null && tab != null && tab.webView != null && tab.webView.getCertificate() != null) {
            showCertificate(tab.webView.getCertificate(), url);
        }
    }

    @Override
    public void onPageStarted(int tabId, String url, Bitmap favicon) {
        super.onPageStarted(tabId, url, favicon);
        WebTab tab = tabs.getTab(tabId);
        if (tab == null) return;
        // Resets the blocked-resource list that interceptRequest fills, so showResourceUrls lists
        // only the current page.
        tab.resourceUrls.clear();
    }

    @Override
    public void onFaviconReceived(int tabNumber, Bitmap icon) {
        super.onFaviconReceived(tabNumber, icon);
        WebTab tab = tabs.getTab(tabNumber);

        if (tab != null && tab.webView != null) {

            // Only apps with id 0 or above, on a trusted host, may store the favicon.
            if (webApp.id >= 0 && isTrustedDomain(Uri.parse(tabs.getTab(tabNumber).url).getHost())) {
                // only overwrite the saved favicon if none was saved, it was saved in the last
                // 30 seconds, or it is older than a week
                if (webApp.getIconUpdateTime() <= 0 || (System.currentTimeMillis() - webApp.getIconUpdateTime()) < 30000 ||
                        (System.currentTimeMillis() - webApp.getIconUpdateTime()) > DateUtils.WEEK_IN_MILLIS) {
                    faviconCache.saveIcon(webApp.id, icon);
                }
            } else if (Uri.parse(tabs.currentTab.url).getHost().equals(Uri.parse(webApp.url).getHost())) {
                /* We can assume that tabs.currentTab will already have been set by the time this
                 * event is called
                 */
                pageIcon = icon;
                browserView.onIconReceived(pageIcon);
            }
            // Runs whenever the tab exists, whether or not the icon was stored or shown.
            updateTabInfo(tabNumber);
        }
    }

    @Override
    public void showCertificate(SslCertificate cert, String url) {
        // Only saved apps (id > 0), and only pages on the same host as the app's start URL, record
        // certificate details. The fields are copied into webApp first and then written to that
        // app's database row by _id.
        if (webApp.id > 0 && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(webApp.url).getHost())) {
            webApp.certIssuedBy = cert.getIssuedBy().getDName();
            webApp.certIssuedTo = cert.getIssuedTo().getDName();
            webApp.certValidFrom = cert.getValidNotBeforeDate().getTime();
            webApp.certValidTo = cert.getValidNotAfterDate().getTime();

            if (cert.getIssuedBy() != null && cert.getIssuedTo() != null) {
                String[] appId = {Long.toString(webApp.id)};

                // store
                ContentValues values = new ContentValues();
                values.put("cert_issued_by", webApp.getCertIssuedBy());
                values.put("cert_issued_to", webApp.getCertIssuedTo());
                values.put("cert_valid_from", webApp.certValidFrom);
                values.put("cert_valid_to", webApp.certValidTo);

                webAppDao.database.update(webAppDao.tableName(), values, "_id IS ?", appId);
            }
        }
    }

    /**
     * On Lollipop and up the callable runs from the asynchronous removal callback, only after the
     * store is cleared. Earlier versions clear it synchronously and call it right away. In both
     * cases exceptions from the callable are logged, not rethrown.
     */
    public final void removeCookiesThen(final Callable<Void> callable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    try {
                        callable.call();
                    } catch (Exception e) {
                        Timber.e(e, "Exception in callable");
                    }
                }
            });
        } else {
            CookieManager.getInstance().removeAllCookie();
            try {
                callable.call();
            } catch (Exception e) {
                Timber.e(e, "Exception in callable");
            }
        }
    }

    /**
     * Saved apps (id > 0) get the app actions, with search following isSearchUrlSet. Any other
     * app shows only certificate and save.
     */
    public void updateMenu(Menu menu) {
        long appId = webApp.id;
        final MenuItem fullscreenItem = menu.findItem(R.id.menu_fullscreen);

        if (appId > 0) {
            fullscreenItem.setVisible(true);
            menu.findItem(R.id.menu_font_size).setVisible(true);
            menu.findItem(R.id.menu_share).setVisible(true);
            menu.findItem(R.id.menu_desktop_site).setVisible(true);
            menu.findItem(R.id.menu_settings).setVisible(true);
            menu.findItem(R.id.menu_search).setVisible(true);
            // Search is shown only when the app has a search URL set.
            if (!webApp.isSearchUrlSet()) {
                menu.findItem(R.id.menu_search).setVisible(false);
            } else {
                menu.findItem(R.id.menu_search).setVisible(true);
            }
            menu.findItem(R.id.menu_certificate).setVisible(false);
            menu.findItem(R.id.menu_save).setVisible(false);
        } else {
            fullscreenItem.setVisible(false);
            menu.findItem(R.id.menu_font_size).setVisible(false);
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_desktop_site).setVisible(false);
            menu.findItem(R.id.menu_settings).setVisible(false);
            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.menu_certificate).setVisible(true);
            menu.findItem(R.id.menu_save).setVisible(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            if (browserView != null) {
                browserView.setFingerprintHint(R.string.fingerprint_authentication_error, true);
            }
            Timber.w("Authentication error: %d, %s", errMsgId, errString);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            if (browserView != null) {
                browserView.setFingerprintHint(helpString.toString(), false);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            if (browserView != null) {
                browserView.setFingerprintLockVisible(false);
                browserView.setContentVisible(true);
                browserView.setFingerprintHint("", false);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            if (browserView != null) {
                browserView.setFingerprintHint(R.string.fingerprint_authentication_failed, true);
            }
            Timber.d("Authentication failed");
        }
    }

    /**
     * Returning null lets the WebView load the resource. Returning the empty text response stands
     * in for it, so the request is blocked. A tab that is missing or has no WebView gets the empty
     * response.
     */
    public WebResourceResponse interceptRequest(int tabNumber, String url, WebResourceRequest request) {
        // check whether this url is blocked
        Uri resourceUri = Uri.parse(url);
        WebTab tab = tabs.getTab(tabNumber);
        if (tab == null || tab.webView == null) {
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
        }
        Pair<String, Boolean> pair;
        boolean isAllowed = true;
        boolean adBlock = !isAllowedUrl(resourceUri);
        // Saved apps follow their allow-http setting. Other apps allow http only after the user
        // accepted the insecure warning.
        boolean isHttpAllowed = webApp.id > 0 ? webApp.isAllowHttp() : userApproved;
        if (!resourceUri.getScheme().equals("https") && (!isHttpAllowed || !resourceUri.getScheme().equals("http")) || !isAllowedUrl(resourceUri)) {
            isAllowed = false;
        }
        String host = resourceUri.getHost();
        if (host != null) {
            // The host is recorded after isAllowedUrl has run, so the first request to a host is
            // the one that triggers the blacklist table lookup.
            seenHosts.add(host);
        }
        if (adBlock || !isAllowed) {
            pair = new Pair<>(url, false);
            // Blocked URLs are kept per tab, paired with false, so showResourceUrls can list them.
            // onPageStarted clears them for each new page.
            tab.resourceUrls.add(pair);
            Timber.d("Blocking %s", url);
            // return anything that isn't null to avoid the WebView handling the request
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
        }
        return null;
    }

    /**
     * Matches against the union of trustedDomains and extraTrustedDomains, rebuilt on each call,
     * so both sets must be non-null.
     */
    public boolean isTrustedDomain(String host) {
        Set<String> allDomains = new HashSet<>(trustedDomains);
        allDomains.addAll(extraTrustedDomains);
        return BundleFiles.hostMatches(host, allDomains);
    }

    /**
     * Returning true means this method handled the URL and the WebView must not load it. Only
     * https and allowed http fall through to parameter stripping and routeUrl.
     */
    public boolean shouldOverrideUrl(int tabNumber, String url, boolean isRedirect) {
        final Uri parsedUri = Uri.parse(url);
        WebTab tab = tabs.getTab(tabNumber);

        switch (parsedUri.getScheme()) {
            case "https":
                // The https load of a rewritten http link has arrived, so the entry is removed and
                // the same http link can be rewritten again later.
                if (redirectedUrls.contains(url)) {
                    redirectedUrls.remove(url);
                }
                break;
            case "http": {
                String redirectUrl = parsedUri.buildUpon().scheme("https").build().toString();
                if (!redirectedUrls.contains(redirectUrl) && webApp.id > 0 && !webApp.isAllowHttp()) {
                    redirectedUrls.add(redirectUrl);
                    loadUrl(tab.webView, redirectUrl);
                    return true;
                }
                // Apps with id 0 or above send such http links to an outside app. Apps with a
                // negative id ask the user once with the insecure warning, and loading resumes
                // from the dialog's click.
                if (webApp.id <= 0 || !webApp.isAllowHttp()) {
                    if (webApp.id >= 0) {
                        Timber.d("Sending to default app %s", parsedUri.toString());
                        view.showToast(R.string.unsupported_url_scheme, Toast.LENGTH_LONG, parsedUri.getScheme());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(parsedUri);
                        view.startIntent(intent);
                        return true;
                    } else if (!userApproved) {
                        browserView.showInsecureWarning(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                userApproved = true;
                                loadUrl(tab.webView, url);
                            }
                        });
                        return true;
                    }
                }
                break;
            }
            case "mailto": {
                Intent mailToIntent = new Intent(Intent.ACTION_SEND);
                // Only the address part of the mailto URL is passed on, as the recipient of a send
                // intent.
                mailToIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { android.net.MailTo.parse(url).getTo() });
                mailToIntent.setType("text/html");
                view.startIntent(mailToIntent);
                return true;
            }

            case "market": {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(parsedUri);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.startIntent(marketIntent);
                return true;
            }

            // Any other scheme, such as "tel", shows the unsupported-scheme toast. It is then
            // opened by the default outside app unless the app's profile sets blockUnknownApps.
            default:
                view.showToast(R.string.unsupported_url_scheme, Toast.LENGTH_LONG, parsedUri.getScheme());
                AppPrefs prefs = webApp.profile;
                boolean blockUnknownApps = false;
                if (prefs != null) {
                    blockUnknownApps = prefs.prefs.getBoolean("blockUnknownApps", false);
                }
                if (blockUnknownApps) {
                    return true;
                }
                Timber.d("Sending to default app %s", parsedUri.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(parsedUri);
                view.startIntent(intent);
                return true;
        }

        Uri strippedUrl = stripBlockedParams(parsedUri);
        // The last argument is true when stripping removed a parameter, which makes routeUrl load
        // the stripped URL itself.
        return routeUrl(tab, tabNumber, strippedUrl, !strippedUrl.equals(parsedUri));
    }

    /**
     * Lists the URLs loaded and blocked on the current tab's page, and does nothing when there is
     * no current tab.
     */
    public void showResourceUrls(Context context) {
        ListView list = new ListView(context);
        if (tabs.currentTab == null) return;
        // Copied so that onPageStarted clearing the tab's list does not change the list behind the
        // open dialog.
        ArrayList urls = new ArrayList<>(tabs.currentTab.resourceUrls);
        list.setAdapter(new UrlListAdapter(context, R.layout.drawer_item, urls));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(list)
                .create();

        browserView.showDialog(dialog);
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN is ignored. At other levels, each tab that has a WebView either is
     * kept as it is or, for saved apps that do not always load fresh, has its state saved under
     * webApp.id. tabs.currentTab must be non-null, since every tab is compared with it.
     */
    public void onTrimMemory(long appId, final File dataDirectory, int level) {
        Timber.d("Trim memory: %d", level);

        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) return;

        boolean isAppLive = webApp.id == appId;
        for (WebTab tab : tabs.tabs) {
            boolean isCurrentTab = tab.id == tabs.currentTab.id;
            boolean isParentTab = tab.id == tabs.currentTab.parentId;
            if (tab.webView != null) {
                if (isAppLive) {
                    // Keep the current tab, and the tab before it, until memory gets lower
                    if (level != ComponentCallbacks2.TRIM_MEMORY_COMPLETE
                            && (isCurrentTab || level != ComponentCallbacks2.TRIM_MEMORY_MODERATE
                            && level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
                            && (isCurrentTab || isParentTab || level != ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
                            && level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)) {
                        continue;
                    }
                    if (webApp.id > 0 && !webApp.isAlwaysLoadFresh()) {
                        tab.saveState(dataDirectory, webApp.id);
                    }
                } else {
                    // App not live: COMPLETE and RUNNING_CRITICAL keep no tab, MODERATE and
                    // RUNNING_LOW keep only the current tab, and BACKGROUND and RUNNING_MODERATE
                    // keep the current tab and its parent.
                    if (level != ComponentCallbacks2.TRIM_MEMORY_COMPLETE
                            && level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                            && (isCurrentTab || level != ComponentCallbacks2.TRIM_MEMORY_MODERATE
                            && level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
                            && (isCurrentTab || isParentTab || level != ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
                            && level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)) {
                        continue;
                    }
                    if (webApp.id > 0 && !webApp.isAlwaysLoadFresh()) {
                        tab.saveState(dataDirectory, webApp.id);
                    }
                }
            }
        }
    }

    @Override
    public void detachView() {
        // Both references are dropped, so the callbacks that check browserView or view for null do
        // nothing until a view is attached again.
        view = null;
        this.browserView = null;
    }

    /**
     * Returns false only when the WebView should load the URL itself. A URL opens in the app when
     * its host is trusted, or when limitToPrimaryDomains is off (it defaults to on) and
     * isAllowedUrl accepts it. Everything else goes to browserView.openLink.
     */
    public final boolean routeUrl(WebTab tab, int tabNumber, Uri parsedUri, boolean paramsStripped) {
        String currUrl = tab.url;
        boolean isPrimary = isTrustedDomain(parsedUri.getHost());
        boolean isCurrentPrimary = !TextUtils.isEmpty(currUrl) && isTrustedDomain(Uri.parse(currUrl).getHost());
        AppPrefs prefs = webApp.profile;
        // Example: an untrusted link with limitToPrimaryDomains left at its default of true is
        // sent to openLink. With the setting off, it opens in the app if isAllowedUrl accepts it.
        boolean openInApp = isPrimary || !((prefs != null ? prefs.prefs.getBoolean("limitToPrimaryDomains", true) : true) || !isAllowedUrl(parsedUri));
        if (openInApp) {
            Timber.d("current url: %s, isPrimary: %b", currUrl, isCurrentPrimary);
            Timber.d("new url: %s, isPrimary: %b", parsedUri.toString(), isPrimary);

            // Leaving a trusted page for an untrusted one opens a new child tab, but only when
            // openNonPrimaryInNewTab is set.
            boolean openInNewTab = (isCurrentPrimary && !isPrimary) && (prefs != null ? prefs.prefs.getBoolean("openNonPrimaryInNewTab", false) : false);
            if (openInNewTab) {
                openTab(parsedUri.toString(), tab.id, false, true);
                return true;
            } else if (paramsStripped) {
                loadUrl(tabs.getTab(tabNumber).webView, parsedUri.toString());
                return true;
            } else {
                // The WebView loads the URL itself, and the subtitle shows it in advance.
                view.setSubtitle(parsedUri.toString());
            }
            return false;
        } else {
            Timber.d("Rerouting website: %s", parsedUri.toString());

            if (browserView != null) {
                browserView.openLink(tab, parsedUri);
            }
            return true;
        }
    }

    /**
     * Adds a tab under tabNumber (-1 where restoreSession opens a first tab) and selects it only
     * when changeFocus is true. It returns the new tab's number.
     */
    public final int openTab(String url, int tabNumber, boolean inheritHistory, boolean changeFocus) {
        int newTabNumber = tabs.addTab(url, tabNumber, inheritHistory);
        if (changeFocus) {
            tabs.selectTab(newTabNumber);
        }
        return newTabNumber;
    }

    /**
     * Runs on a new thread. The previous app keeps its count, nextAppId is incremented and every
     * other app is decremented. The publisher then gets the list read after the counts change, on
     * that same thread.
     */
    public final void syncUsageCounts(final long nextAppId, final long lastAppId, final ShortcutPublisher publisher) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Counts are changed one app at a time, so the publisher below reads the list
                // again to get the updated values.
                for (WebApp app : webAppDao.getWebApps()) {
                    long appId = app.id;
                    if (appId != lastAppId) {
                        if (appId == nextAppId) {
                            Timber.d("incrementing usage for %s", app.getDisplayName());
                            webAppDao.incrementUsage(appId, databaseHelper);
                        } else {
                            Timber.d("decrementing usage for %s", app.getDisplayName());
                            webAppDao.decrementUsage(appId, databaseHelper);
                        }
                    }
                }
                if (publisher != null) {
                    List<WebApp> apps = webAppDao.getWebApps();
                    publisher.publishShortcuts(apps);
                }
            }
        }).start();
    }

}
