/*
 * Covers the web app screen from start to close: which address it opens, tabs and their restore,
 * link handling, the storage bridge a page sees, request filtering, cookies, usage counting and
 * icons. Each test saves an app through the dao, optionally writes its per-app settings through
 * profile before launch, and starts the activity with launch. Page events are then fed straight to
 * the WebView's clients, whose answers are the results under test. Settings are read when the
 * screen starts, so a test that changes them launches again. The helpers here are private copies
 * of those in the menu tests; launch waits only for a current tab, not for its WebView.
 */
package com.garrevia.unnative.webapp;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;
import com.google.android.material.navigation.NavigationView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.browser.webclient.WebTabClient;
import app.icons.WebAppFactory;
import app.prefs.AppPrefs;
import app.ui.dialog.DomainFilterDialog;
import app.util.BundleFiles;
import app.webapp.BlacklistTable;
import app.webapp.DatabaseHelper;
import app.webapp.WebTab;
import app.webapp.ui.SelectableNodeBinder;

import com.unnamed.b.atv.model.TreeNode;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The web app screen, started through the intent the app sends (unnative://webapp?id=...), with the
 * page callbacks driven on the clients the app sets on its WebViews.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppScreenTest {

    private static ActivityController<WebAppActivity> launch(long id, String url) throws Exception {
        Intent intent = BundleFiles.createLaunchIntent(context(), id);
        if (url != null) {
            intent.putExtra("webapp_url", url);
        }
        ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        // Only the tab is awaited here; webView() may still be null for callers that read it
        // straight away.
        waitFor(() -> client(controller.get()).tabs.currentTab != null);
        return controller;
    }

    private static WebTabClient client(WebAppActivity activity) {
        return (WebTabClient) activity.presenter;
    }

    private static WebView webView(WebAppActivity activity) {
        return client(activity).tabs.currentTab.webView;
    }

    /**
     * Loading happens asynchronously, so this waits for the shadow to record a loadUrl and returns
     * the latest one.
     */
    private static String loaded(WebAppActivity activity) throws Exception {
        ShadowWebView shadow = shadowOf(webView(activity));
        waitFor(() -> shadow.getLastLoadedUrl() != null);
        return shadow.getLastLoadedUrl();
    }

    /**
     * The per-app preferences for the id; tests put values through editor and commit before
     * launching so the screen reads them on start.
     */
    private static AppPrefs profile(long id) {
        return WebAppFactory.createAppPrefs(context(), id);
    }

    /** A link the user follows on the current page, as the WebView reports it. */
    private static boolean follow(WebAppActivity activity, String url) {
        WebView view = webView(activity);
        // True means the screen handled the link itself, by a dialog, an outside app or its own
        // load; false lets the WebView load it in the current tab.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, no redirect and no headers; the filtering tests
        // also pass it for script requests.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static AlertDialog latestDialog() {
        // Dialogs are shown through posted work, so the looper is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Urls in the order of the client's tab list, which is the order the drawer shows.
     */
    private static List<String> tabUrls(WebAppActivity activity) {
        List<String> urls = new ArrayList<>();
        for (WebTab tab : client(activity).tabs.tabs) {
            urls.add(tab.url);
        }
        return urls;
    }

    private static void tapNav(WebAppActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- Open ----

    @Test
    public void openLoadsTheAppUrlOrTheUrlGivenWithIt() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity plain = launch(id, null).get();
        // Without an extra, the saved start url is loaded and the toolbar shows the saved name.
        assertEquals("https://example.com/", loaded(plain));
        assertEquals("Example", plain.toolbar.getTitle().toString());

        WebAppActivity withUrl = launch(id, "https://example.com/news").get();
        assertEquals("https://example.com/news", loaded(withUrl));

        // a link opened for the app while its screen is in the background comes in as a new intent
        ActivityController<WebAppActivity> running = launch(id, null);
        running.pause().stop();
        running.newIntent(BundleFiles.createLaunchIntent(context(), id).putExtra("webapp_url", "https://example.com/later"));
        running.restart().start().resume();
        assertEquals("https://example.com/later", loaded(running.get()));
    }

    @Test
    public void unsavedSiteOpensFromItsUrl() throws Exception {
        // Id -1 has no saved row, so the address comes from the extra and the title is taken from
        // the url, not from a saved name.
        WebAppActivity activity = launch(-1, "https://unsaved.org/start").get();
        assertEquals("https://unsaved.org/start", loaded(activity));
        assertEquals("unsaved", activity.toolbar.getTitle().toString());
    }

    @Test
    public void unknownAppIdShowsNotFoundAndCloses() {
        // Only create() is run, because the screen shows the toast and finishes during create;
        // destroy then releases it.
        ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class,
                BundleFiles.createLaunchIntent(context(), 99)).create();
        assertEquals(context().getString(R.string.err_webapp_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void tabsComeBackOnTheNextStart() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        ActivityController<WebAppActivity> first = launch(id, null);
        WebTabClient client = client(first.get());
        // Opens a second tab with the first as its parent.
        client.openTab("https://example.com/b", client.tabs.currentTab.id, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the WebView's history to an anchored address shows the saved WebView state is
        // restored, not just the tab's stored url.
        shadowOf(webView(first.get())).pushEntryToHistory("https://example.com/b#read");
        first.pause().stop().destroy();

        WebAppActivity next = launch(id, null).get();
        // Both tabs come back in order, listed by their saved urls.
        assertEquals(Arrays.asList("https://example.com/", "https://example.com/b"), tabUrls(next));
        // the second tab comes back from its saved WebView state
        client(next).tabs.selectTab(client(next).tabs.tabs.get(1).id);
        assertEquals("https://example.com/b#read", webView(next).getUrl());
    }

    @Test
    public void savedTabsSkipBrokenEntriesAndNewTabsFillTheFirstFreeId() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        // Saved tabs are a string set of WebTab.toString forms. Ids 1, 3 and 4 are complete, while
        // the entry holding only id 2 is broken and must be skipped without stopping the load.
        profile(id).editor.putStringSet("tabs", new HashSet<>(Arrays.asList(
                new WebTab(3, "https://example.com/c", "C", 1, -1).toString(),
                new WebTab(1, "https://example.com/a", "A", 0, -1).toString(),
                new WebTab(4, "https://example.com/d", null, 2, -1).toString(),
                "{\"id\": 2}"))).commit();
        WebAppActivity activity = launch(id, null).get();
        // The broken entry is gone, and the entry with a null title still loads.
        assertEquals(Arrays.asList("https://example.com/a", "https://example.com/c", "https://example.com/d"), tabUrls(activity));
        assertEquals("https://example.com/a", loaded(activity));
        // With ids 1, 3 and 4 taken, the first free id is 2, so the new tab gets 2 and not 5.
        assertEquals(2, client(activity).openTab("https://example.com/b", -1, false, false));
        // closing the current first tab, which has no parent, selects the tab that takes its place
        client(activity).tabs.closeTab(1);
        // Tab 1 was current and had no parent (-1), so selection moves to tab 3, next in the list.
        assertEquals(3, client(activity).tabs.currentTab.id);
    }

    // ---- Tabs ----

    @Test
    public void popupAddsATabAndTheDrawerSwitchesAndClosesTabs() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        WebView first = webView(activity);
        WebView.WebViewTransport transport = first.new WebViewTransport();
        // The transport rides in the message, as the WebView sends it for a popup; the screen must
        // put the new tab's WebView into it.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, msg));
        assertEquals(2, client(activity).tabs.tabs.size());
        // The popup's tab becomes current, and its WebView is the one handed back through the
        // transport.
        assertEquals(webView(activity), transport.getWebView());

        ListView tabsList = activity.findViewById(R.id.tabs_list);
        assertEquals(2, tabsList.getAdapter().getCount());
        // Rows come straight from the drawer list's adapter; clicking row 0 selects the first tab
        // again.
        tabsList.getAdapter().getView(0, null, tabsList).performClick();
        assertEquals(first, webView(activity));
        // The row's action button closes that tab; closing the tab that isn't current keeps the
        // first tab selected.
        tabsList.getAdapter().getView(1, null, tabsList).findViewById(R.id.action_button).performClick();
        assertEquals(1, tabsList.getAdapter().getCount());
        assertEquals(first, webView(activity));
    }

    @Test
    public void windowCloseAndBackOnTheFirstPageCloseTheTab() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        ActivityController<WebAppActivity> controller = launch(id, null);
        WebAppActivity activity = controller.get();
        client(activity).openTab("https://example.com/b", client(activity).tabs.currentTab.id, false, true);
        WebView second = webView(activity);
        // A page closing its own window removes its tab and leaves only the first.
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        assertEquals(1, client(activity).tabs.tabs.size());

        // With one tab and no history to go back to, back leaves the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerButtonsGoBackForwardAndReload() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        ShadowWebView shadow = shadowOf(webView(activity));
        // Two history entries give both back and forward somewhere to go; only the shadow's call
        // counts are checked.
        shadow.pushEntryToHistory("https://example.com/");
        shadow.pushEntryToHistory("https://example.com/2");
        activity.findViewById(R.id.back_button).performClick();
        activity.findViewById(R.id.forward_button).performClick();
        activity.findViewById(R.id.stop_refresh_button).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());
    }

    // ---- Links ----

    @Test
    public void linkToAnotherHostAsksOrFollowsTheAppSetting() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        // A link to a host that isn't the app's is taken over and a dialog asks, offering three
        // visible buttons.
        assertTrue(follow(activity, "https://other.org/page"));
        AlertDialog dialog = latestDialog();
        assertEquals(3, Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL).stream().filter(b -> dialog.getButton(b).getVisibility() == View.VISIBLE).count());
        // The neutral button sends the link to an outside app as a view intent.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://other.org/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // Without the primary-domain limit and with new tabs for other hosts, the same link opens
        // a second tab after the first; a relaunch is needed for the screen to read the settings.
        profile(id).editor.putBoolean("limitToPrimaryDomains", false).putBoolean("openNonPrimaryInNewTab", true).commit();
        WebAppActivity relaxed = launch(id, null).get();
        assertTrue(follow(relaxed, "https://other.org/page"));
        assertEquals(Arrays.asList("https://example.com/", "https://other.org/page"), tabUrls(relaxed));
    }

    @Test
    public void httpLinkIsUpgradedOrWarnedAboutOnAnUnsavedSite() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity saved = launch(id, null).get();
        // In a saved app, an http link on the app's own host is switched to https and loaded
        // without asking.
        assertTrue(follow(saved, "http://example.com/login"));
        assertEquals("https://example.com/login", loaded(saved));

        WebAppActivity unsaved = launch(-1, "https://unsaved.org/").get();
        // On an unsaved site the http link brings up a warning, and confirming loads it over plain
        // http.
        assertTrue(follow(unsaved, "http://unsaved.org/plain"));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://unsaved.org/plain", loaded(unsaved));
    }

    @Test
    public void mailtoMarketAndOtherSchemesGoToAnOutsideApp() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        // A mailto link becomes an ACTION_SEND with the address in EXTRA_EMAIL as a one-element
        // array.
        assertTrue(follow(activity, "mailto:someone@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"someone@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Market and tel links are handed out unchanged as the intent's data.
        assertTrue(follow(activity, "market://details?id=org.example"));
        assertEquals("market://details?id=org.example", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(follow(activity, "tel:+15550100"));
        assertEquals("tel:+15550100", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void trackingParametersAreStripped() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        // utm_source and fb_ref are removed and id=7 is kept. The screen loads the cleaned address
        // itself, which is why follow returns true.
        assertTrue(follow(activity, "https://example.com/a?utm_source=mail&id=7&fb_ref=x"));
        assertEquals("https://example.com/a?id=7", loaded(activity));
    }

    @Test
    public void longPressOnALinkOffersOpenInTab() throws Exception {
        // A local mock server answers with a real page, so the new tab can get its title from the
        // page.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<html><title>More news</title></html>"));
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getPort() + "/more";
            long id = dao().addWebApp("Example", "https://example.com/");
            WebAppActivity activity = launch(id, null).get();
            WebView view = webView(activity);
            // The hit test says the long-pressed element is a link to this address, which the
            // long-click listener reads.
            shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
            // True means the long press was consumed and the open-in-tab dialog is up.
            assertTrue(shadowOf((View) view).getOnLongClickListener().onLongClick(view));
            // Confirming adds a tab for the link after the current one.
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(Arrays.asList("https://example.com/", link), tabUrls(activity));
            // the new tab is listed in the drawer under the page's title
            waitFor(() -> "More news".equals(client(activity).tabs.tabs.get(1).title));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void leavingTheScreenBeforeANewTabsTitleArrivesDoesNotCrash() throws Exception {
        MockWebServer server = new MockWebServer();
        // The 500 ms header delay makes the title arrive only after the screen has been paused and
        // stopped.
        server.enqueue(new MockResponse().setBody("<html><title>Later</title></html>").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        server.start();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on other threads go to the default handler, so it is swapped for one that
        // records them and restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            String link = "http://127.0.0.1:" + server.getPort() + "/later";
            long id = dao().addWebApp("Example", "https://example.com/");
            ActivityController<WebAppActivity> controller = launch(id, null);
            WebView view = webView(controller.get());
            shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
            shadowOf((View) view).getOnLongClickListener().onLongClick(view);
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            controller.pause().stop();
            WebTabClient client = client(controller.get());
            waitFor(() -> "Later".equals(client.tabs.tabs.get(1).title));
            // Extra time for a crash that would follow the title update to be reported.
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            server.shutdown();
        }
    }

    // ---- Page storage ----

    @Test
    public void pageStorageIsKeptForTheAppsOwnPagesOnly() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        // With the primary-domain limit off, the other host loads in the same tab, which follow
        // confirms by returning false.
        profile(id).editor.putBoolean("limitToPrimaryDomains", false).commit();
        WebAppActivity activity = launch(id, null).get();
        WebView view = webView(activity);
        WebViewClient pages = shadowOf(view).getWebViewClient();
        // The bridge the screen adds to pages under the name LocalStorage; onPageStarted tells the
        // client which page is current, and that decides what the bridge lets the page do.
        Object storage = shadowOf(view).getJavascriptInterface("LocalStorage");
        pages.onPageStarted(view, "https://example.com/", null);
        script(storage, "setItem", "token", "t1");
        assertEquals("t1", script(storage, "getItem", "token"));

        // a page on another host, which the app's setting lets open in the tab, can't read or change it
        assertFalse(follow(activity, "https://other.org/page"));
        pages.onPageStarted(view, "https://other.org/page", null);
        assertNull(script(storage, "getItem", "token"));
        script(storage, "setItem", "token", "x");
        script(storage, "clear");
        // The value lives in the app's preferences under a prefixed key, and the other host's
        // setItem and clear left it unchanged.
        assertEquals("t1", profile(id).prefs.getString("unnative_loc_strg_token", null));
    }

    /** A call that a page's script makes on the object the app adds to the page. */
    private static Object script(Object bridge, String name, String... args) throws Exception {
        // Every bridge method takes only String parameters, so the types come from the argument
        // count.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        // getMethod finds only public methods, and setAccessible still lets invoke work when the
        // bridge class itself isn't public.
        method.setAccessible(true);
        return method.invoke(bridge, (Object[]) args);
    }

    // ---- Filtering ----

    @Test
    public void requestsOutsideTheAllowListOrInTheBlockListsAreBlockedAndListed() throws Exception {
        // tracker.com goes into the shared block table and ads.net into this app's own list; the
        // default filter mode is a block list.
        new BlacklistTable(new DatabaseHelper(context())).syncDomains(new HashSet<>(Collections.singleton("tracker.com")));
        long id = dao().addWebApp("Example", "https://example.com/");
        profile(id).editor.putStringSet("thirdPartyDomains", new HashSet<>(Collections.singleton("ads.net"))).commit();
        WebAppActivity activity = launch(id, null).get();
        WebView view = webView(activity);
        WebViewClient pages = shadowOf(view).getWebViewClient();
        // Null lets the WebView fetch normally; a blocked request gets a response with an empty
        // body.
        assertNull(pages.shouldInterceptRequest(view, request("https://cdn.org/lib.js")));
        // Reporting the load adds the allowed request to the list, so it shows beside the two
        // blocked ones.
        pages.onLoadResource(view, "https://cdn.org/lib.js");
        assertEquals(0, pages.shouldInterceptRequest(view, request("https://ads.net/ad.js")).getData().available());
        // The subdomain is blocked by the shared entry for its parent domain.
        assertNotNull(pages.shouldInterceptRequest(view, request("https://x.tracker.com/t.js")));

        tapNav(activity, R.id.menu_resources);
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Three rows in request order: the allowed cdn script, then the blocked ads and tracker
        // scripts.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is the ads.net request, and its action button copies that url to the clipboard.
        row.findViewById(R.id.action_button).performClick();
        ClipboardManager clipboard = context().getSystemService(ClipboardManager.class);
        assertEquals("https://ads.net/ad.js", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        long allowId = dao().addWebApp("Allow", "https://allow.com/");
        // With filterTypeBlacklist off, the list becomes an allow list: cdn.org passes and any
        // host outside it is blocked.
        profile(allowId).editor.putBoolean("filterTypeBlacklist", false)
                .putStringSet("thirdPartyDomains", new HashSet<>(Collections.singleton("cdn.org"))).commit();
        WebAppActivity allow = launch(allowId, null).get();
        WebView allowView = webView(allow);
        WebViewClient allowPages = shadowOf(allowView).getWebViewClient();
        assertNull(allowPages.shouldInterceptRequest(allowView, request("https://cdn.org/lib.js")));
        assertNotNull(allowPages.shouldInterceptRequest(allowView, request("https://other.net/x.js")));
    }

    @Test
    public void blockListCoversSubdomainsButNeverTheAppsOwnHostsAndHttpNeedsTheSetting() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        profile(id).editor.putStringSet("thirdPartyDomains",
                new HashSet<>(Arrays.asList("ads.net", "static.example.com"))).commit();
        WebAppActivity activity = launch(id, null).get();
        WebView view = webView(activity);
        WebViewClient pages = shadowOf(view).getWebViewClient();
        // A block list entry also covers its subdomains.
        assertNotNull(pages.shouldInterceptRequest(view, request("https://sub.ads.net/x.js")));
        // static.example.com is on the block list but under the app's own host, so it still
        // passes.
        assertNull(pages.shouldInterceptRequest(view, request("https://static.example.com/app.js")));
        // The same host passed over https above; over plain http it is blocked under the default
        // settings.
        assertNotNull(pages.shouldInterceptRequest(view, request("http://cdn.org/lib.js")));
    }

    private static ListView findList(View v) {
        // A ListView is returned, and a leaf that isn't a group ends the search with null.
        if (v instanceof ListView || !(v instanceof ViewGroup)) {
            return v instanceof ListView ? (ListView) v : null;
        }
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void domainFilterDialogShowsSeenHostsAndSaveAppliesThem() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        WebView view = webView(activity);
        WebViewClient pages = shadowOf(view).getWebViewClient();
        // Two subdomains of one domain are seen, so the dialog can group them.
        pages.shouldInterceptRequest(view, request("https://a.cdn.org/1.js"));
        pages.shouldInterceptRequest(view, request("https://b.cdn.org/2.js"));

        tapNav(activity, R.id.menu_3rd_party);
        DomainFilterDialog dialog = (DomainFilterDialog) activity.getSupportFragmentManager().getFragments().get(0);
        // The tree and its checkbox views are built asynchronously, so the wait lasts until the
        // first node's checkbox exists.
        waitFor(() -> dialog.treeRoot.getChildren().size() > 0
                && ((SelectableNodeBinder) dialog.treeRoot.getChildren().get(0).getViewHolder()).checkBox != null);
        TreeNode cdn = dialog.treeRoot.getChildren().get(0);
        assertEquals("cdn.org", cdn.getValue());
        // The parent domain is the top node and the hosts seen under it are its children.
        assertEquals(Arrays.asList("a.cdn.org", "b.cdn.org"), Arrays.asList(
                cdn.getChildren().get(0).getValue(), cdn.getChildren().get(1).getValue()));

        // Switching to allow-list mode and checking the parent node picks the whole domain.
        dialog.whitelistButton.performClick();
        ((SelectableNodeBinder) cdn.getViewHolder()).checkBox.performClick();
        press((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Saving reloads the page once, and stores the domain with filterTypeBlacklist off.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertEquals(Collections.singleton("cdn.org"), profile(id).prefs.getStringSet("thirdPartyDomains", null));
        assertFalse(profile(id).prefs.getBoolean("filterTypeBlacklist", true));
        // The new allow list applies right away to the same client: the cdn subdomain passes and
        // any other host is blocked.
        assertNull(pages.shouldInterceptRequest(view, request("https://a.cdn.org/1.js")));
        assertNotNull(pages.shouldInterceptRequest(view, request("https://other.net/x.js")));
    }

    // ---- Cookies ----

    @Test
    public void switchingAppsSavesTheOldAppsCookiesAndRestoresTheNewOnes() throws Exception {
        long a = dao().addWebApp("A", "https://a.com/");
        long b = dao().addWebApp("B", "https://b.org/");
        // A keeps only cookies for its own hosts, and B has a saved cookie that must come back
        // when B opens.
        profile(a).editor.putBoolean("onlySavePrimaryCookies", true).commit();
        profile(b).editor.putStringSet("cookies", new HashSet<>(Collections.singleton("sid=b1; path=/; domain=b.org"))).commit();
        // A is left only stopped, so its cookies are saved when the next app is launched.
        launch(a, null).pause().stop();

        // the cookie store the WebView keeps in the app's data folder
        File db = new File(context().getApplicationInfo().dataDir + "/app_webview/Cookies");
        db.getParentFile().mkdirs();
        SQLiteDatabase cookies = SQLiteDatabase.openOrCreateDatabase(db, null);
        cookies.execSQL("CREATE TABLE cookies (host_key TEXT, name TEXT, value TEXT, path TEXT, secure INTEGER, httponly INTEGER, expires_utc INTEGER)");
        for (String[] row : new String[][] {{"a.com", "sid", "a1"}, {".tracker.net", "t", "x"}}) {
            // Secure is 1 and expiry is 0 for these rows, which gives a secure cookie with no
            // expires part in the saved string.
            cookies.execSQL("INSERT INTO cookies VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {row[0], row[1], row[2], "/", 1, 0, 0});
        }
        // expires_utc counts microseconds since 1601; this one ends at 2030-01-01 00:00:00 GMT
        cookies.execSQL("INSERT INTO cookies VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {"a.com", "lang", "en", "/", 0, 0, 13537929600000000L});
        cookies.close();

        // a device away from GMT still writes the expiry in GMT
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Launching B is what saves A's cookies and restores B's.
            launch(b, null);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The tracker.net row is gone because A keeps only its own hosts, and the expiry is
        // written in GMT despite the New York zone.
        assertEquals(new HashSet<>(Arrays.asList("sid=a1; path=/; domain=a.com; secure",
                        "lang=en; path=/; domain=a.com; expires=Tue, 01 Jan 2030 00:00:00 GMT")),
                profile(a).prefs.getStringSet("cookies", null));
        // getCookie returns only name=value pairs, so the restored cookie's attributes don't
        // appear.
        assertEquals("sid=b1", CookieManager.getInstance().getCookie("https://b.org/"));
    }

    // ---- Usage and icons ----

    @Test
    public void openingCountsUsageAndPublishesTheThreeMostUsedApps() throws Exception {
        long a = dao().addWebApp("A", "https://a.com/");
        long b = dao().addWebApp("B", "https://b.org/");
        long c = dao().addWebApp("C", "https://c.net/");
        long d = dao().addWebApp("D", "https://d.io/");
        launch(a, null).pause().stop();
        launch(d, null);
        // a: 1 + 1 on its own start; d: 1 - 1 when a started, + 1 now; b and c: 1 - 1 when a started
        ShortcutManager manager = context().getSystemService(ShortcutManager.class);
        Set<String> expected = new HashSet<>(Arrays.asList(Long.toString(a), Long.toString(d), Long.toString(b)));
        // Shortcuts are published asynchronously; a with 2 and d with 1 lead, and of b and c, both
        // at 0, b is the one expected.
        waitFor(() -> shortcutIds(manager).equals(expected));
        assertEquals(2, dao().getById(a).usage);
        assertEquals(1, dao().getById(d).usage);
        assertEquals(0, dao().getById(c).usage);
        ShortcutInfo shortcut = manager.getDynamicShortcuts().stream()
                .filter(s -> s.getId().equals(Long.toString(d))).findFirst().get();
        assertEquals("D", shortcut.getShortLabel().toString());
        // The shortcut opens the app through the same launch intent data the screen is started
        // with.
        assertEquals(BundleFiles.createLaunchIntent(context(), d).getData(), shortcut.getIntent().getData());
    }

    private static Set<String> shortcutIds(ShortcutManager manager) {
        Set<String> ids = new HashSet<>();
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            ids.add(shortcut.getId());
        }
        return ids;
    }

    @Test
    public void siteFaviconIsSavedForTheAppAndShown() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        WebView view = webView(activity);
        Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xff3366cc);
        shadowOf(view).getWebChromeClient().onReceivedIcon(view, icon);
        // The icon is written asynchronously to the cache folder as a PNG named after the app id.
        File saved = new File(context().getCacheDir(), "favicon-" + id + ".png");
        waitFor(saved::exists);
        ImageView header = activity.navigationView.getHeaderView(0).findViewById(R.id.appicon);
        // The drawer header shows the very bitmap the page sent.
        assertEquals(icon, ((BitmapDrawable) header.getDrawable()).getBitmap());

        // on the next start the saved icon gives the screen its colours
        WebAppActivity next = launch(id, null).get();
        // The new screen's title bar colour moves off the theme primary once the saved icon has
        // been read.
        waitFor(() -> next.titleBarColor != context().getColor(R.color.primary));
    }
}
