package com.garrevia.unnative.settings;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.garrevia.unnative.BlacklistRetrieverService;
import com.garrevia.unnative.R;
import com.garrevia.unnative.UnnativeApp;
import com.garrevia.unnative.ui.main.MainPreferenceActivity;
import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.browser.webclient.WebTabClient;
import app.util.BundleFiles;
import app.webapp.BlacklistTable;
import app.webapp.DatabaseHelper;
import app.webapp.WebApp;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Main settings (blacklist, app index, blocked params, import, export) and the blacklist refresh
 * the app starts, against an HTTPS server on 127.0.0.1 that the settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {

    /**
     * The action the app's start intent must carry, checked both after launch and after the
     * dialog's update button.
     */
    private static final String ACTION = "com.garrevia.unnative.ACTION_RETRIEVE_BLACKLIST";
    private MockWebServer server;
    /**
     * The process-wide default before the test; stopServer restores it so trust in the throwaway
     * certificate does not carry into other test classes.
     */
    private SSLSocketFactory savedFactory;

    @Before
    public void startServer() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // Port 0 lets the system pick a free port, which url() reads back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Connections that use the default HttpsURLConnection factory now trust the test
        // certificate, so the refresh can reach the server without a trust failure.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    }

    @After
    public void stopServer() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        server.shutdown();
    }

    private String url(String path) {
        return "https://127.0.0.1:" + server.getPort() + path;
    }

    /** A hosts list of n domains, with comments, IP prefixes and a bare IP line to drop. */
    private static String hostsList(int n) {
        // The comment line, the bare IP and the empty line hold no domain, so none of them may end
        // up in the table.
        StringBuilder b = new StringBuilder("# blocked hosts\n10.1.2.3\n\n");
        for (int i = 1; i <= n; i++) {
            b.append(i % 2 == 0 ? "0.0.0.0 " : "").append("ad").append(i).append(".example.com")
                    .append(i % 3 == 0 ? " # tracker.example.net\n" : "\n");
        }
        return b.toString();
    }

    private static Set<String> blacklistRows(BlacklistTable table) {
        // Collected into a set, so neither row order nor repeated rows change what the tests
        // compare.
        Set<String> rows = new HashSet<>();
        Cursor c = table.queryCursor(null, null, null, null, null, null, null);
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("domain")));
        }
        c.close();
        return rows;
    }

    private static void seed(BlacklistTable table) {
        // old.example.org is absent from the served list and ad1.example.com is present. A sync
        // therefore has to drop the first and keep the second, and a skipped sync leaves both.
        for (String d : new String[] {"old.example.org", "ad1.example.com"}) {
            ContentValues v = new ContentValues();
            v.put("domain", d);
            table.insert(v);
        }
    }

    /** Seeds the table, serves the list and runs the service from the intent the app sent at start. */
    private void runRefresh(int domains, BlacklistTable table) throws Exception {
        seed(table);
        // commit() rather than apply(), so the URL is written before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("blacklist_domains_list_path", url("/hosts.txt")).commit();
        // Takes the intent queued when the app started. Each test can take it only once, because
        // the call removes it from the queue.
        Intent sent = shadowOf((Application) context()).getNextStartedService();
        BlacklistRetrieverService service = Robolectric.buildService(BlacklistRetrieverService.class, sent)
                .create().startCommand(0, 1).get();
        // The server holds the request until the list is queued, so the notification is still up.
        assertEquals(context().getString(R.string.refresh_malware_list), shadowOf(service)
                .getLastForegroundNotification().extras.getCharSequence("android.text").toString());
        // The body is built from the requested number of domains; the threshold tests use 20 and
        // 21.
        server.enqueue(new MockResponse().setBody(hostsList(domains)));
        // Polls until the service calls stopSelf, which happens only after the download and the
        // table update finish.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Confirms the one request went to the path stored in the preference.
        assertEquals("/hosts.txt", server.takeRequest().getPath());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The first half checks what the launch already did. The second clears the try time and puts
     * the last success one hour back, then runs onCreate again.
     */
    @Test
    public void appStartRunsTheRefreshOnlyWhenThePeriodHasPassed() {
        Application app = (Application) context();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(ACTION, sent.getAction());
        assertEquals(BlacklistRetrieverService.class.getName(), sent.getComponent().getClassName());
        // The app records a try time when it sends the intent, so this is non-zero after launch.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("blacklist_last_refresh_try_time", 0) > 0);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("blacklist_last_refresh_try_time", 0)
                .putLong("blacklist_last_refresh_time", System.currentTimeMillis() - 3600 * 1000).commit();
        ((UnnativeApp) app).onCreate();
        // One hour is shorter than any refresh period measured in days, so the second onCreate
        // starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * 21 listed domains passes the size check. The table then becomes exactly ad1 to ad21: the
     * seeded old.example.org is gone, and the bare IP and the commented tracker domain were never
     * added.
     */
    @Test
    public void refreshWithMoreThan20DomainsSyncsTheTable() throws Exception {
        BlacklistTable table = new BlacklistTable(new DatabaseHelper(context()));
        runRefresh(21, table);

        Set<String> expected = new HashSet<>();
        for (int i = 1; i <= 21; i++) {
            expected.add("ad" + i + ".example.com");
        }
        assertEquals(expected, blacklistRows(table));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getLong("blacklist_last_refresh_time", 0) > 0);
        // A subdomain of a listed domain counts as blacklisted, even though only ad7.example.com
        // is stored.
        assertTrue(table.isBlacklisted("cdn.ad7.example.com"));
    }

    @Test
    public void refreshWith20DomainsOrFewerLeavesTheTable() throws Exception {
        BlacklistTable table = new BlacklistTable(new DatabaseHelper(context()));
        runRefresh(20, table);

        assertEquals(new HashSet<>(Arrays.asList("old.example.org", "ad1.example.com")), blacklistRows(table));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context()).getLong("blacklist_last_refresh_time", 0));
    }

    /**
     * Two bad list URLs: one has no scheme, the other is plain http aimed at the HTTPS port. Both
     * runs must stop the service, leave the seeded table as it was and let no exception escape any
     * thread.
     */
    @Test
    public void refreshWithAListUrlWithoutSchemeOrOnHttpLeavesTheTableAndStopsTheService() throws Exception {
        BlacklistTable table = new BlacklistTable(new DatabaseHelper(context()));
        seed(table);
        Intent sent = shadowOf((Application) context()).getNextStartedService();
        // What reaches the default handler would end the app's process.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The handler is restored before the last assertion, so a failure there does not leave the
        // replacement installed.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        for (String listUrl : new String[] {"127.0.0.1/hosts.txt", url("/hosts.txt").replace("https:", "http:")}) {
            PreferenceManager.getDefaultSharedPreferences(context()).edit()
                    .putString("blacklist_domains_list_path", listUrl).commit();
            // Both iterations build their service from the same startup intent.
            BlacklistRetrieverService service = Robolectric.buildService(BlacklistRetrieverService.class, sent)
                    .create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        assertEquals(new HashSet<>(Arrays.asList("old.example.org", "ad1.example.com")), blacklistRows(table));
        // Neither URL produces a request that the server records.
        assertEquals(0, server.getRequestCount());
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        assertEquals(Collections.emptyList(), uncaught);
    }

    @Test
    public void stickyRestartWithoutAnIntentStartsNoRefresh() {
        // Built without an intent and only created, so that onStartCommand can be called by hand
        // with a null intent.
        BlacklistRetrieverService service = Robolectric.buildService(BlacklistRetrieverService.class).create().get();
        // The system starts a sticky service again with a null intent after it killed the process.
        service.onStartCommand(null, 0, 1);
        // No foreground notification was posted, which shows that no refresh began.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * setup() runs create, start and resume; idling afterwards lets the preference list fill
     * before rows are tapped.
     */
    private static MainPreferenceActivity openSettings() {
        MainPreferenceActivity activity = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the settings row at the given position and returns the dialog it opens, if any. */
    private static AlertDialog tap(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        // getButton finds the button only while the dialog is showing, so call this after the
        // dialog has been shown.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blacklistDialogSavesUrlAndPeriodAndUpdateNowStartsTheService() {
        MainPreferenceActivity activity = openSettings();
        // Drops the startup intent, so the later getNextStartedService can only see what the
        // dialog's button started.
        shadowOf((Application) context()).clearStartedServices();
        AlertDialog dialog = tap(activity, 0);
        // The period defaults to the three-day choice. Picking "week" is stored as the int 7, and
        // reopening the dialog shows the stored URL and period again.
        assertTrue(((RadioButton) dialog.findViewById(R.id.days3)).isChecked());
        ((EditText) dialog.findViewById(R.id.blacklist_url)).setText(url("/list"));
        ((RadioButton) dialog.findViewById(R.id.week)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(url("/list"), PreferenceManager.getDefaultSharedPreferences(context()).getString("blacklist_domains_list_path", null));
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(context()).getInt("blacklist_refresh_period", 3));

        dialog = tap(activity, 0);
        assertEquals(url("/list"), ((EditText) dialog.findViewById(R.id.blacklist_url)).getText().toString());
        assertTrue(((RadioButton) dialog.findViewById(R.id.week)).isChecked());
        // The negative button starts the refresh service at once.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ACTION, shadowOf((Application) context()).getNextStartedService().getAction());
    }

    @Test
    public void testButtonShowsTheParsedHostsAndClosesItsProgressBox() throws Exception {
        MainPreferenceActivity activity = openSettings();
        AlertDialog dialog = tap(activity, 0);
        ((EditText) dialog.findViewById(R.id.blacklist_url)).setText(url("/test"));
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Served only now, so the progress box is up until the list arrives.
        server.enqueue(new MockResponse().setBody("# list\n127.0.0.1 ads.example.com\n10.0.0.1\n"));

        // Polls until a new dialog replaces the progress box; the fetch finishes off the main
        // thread.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // trim() ignores any line break around the single host.
        assertEquals("ads.example.com", message.getText().toString().trim());
        assertFalse(progress.isShowing());
        assertEquals("/test", server.takeRequest().getPath());
    }

    /** Edits the text dialog at the row: checks the default, types, resets, types again and saves. */
    private static void editTextSetting(Activity activity, int row, String defaultValue, String value) {
        AlertDialog dialog = tap(activity, row);
        EditText text = dialog.findViewById(R.id.text);
        assertEquals(defaultValue, text.getText().toString());
        text.setText("x");
        dialog.findViewById(R.id.button).performClick();
        assertEquals(defaultValue, text.getText().toString());
        text.setText(value);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void appIndexAndBlockedParamsAreSavedAndReadByTheirScreens() throws Exception {
        MainPreferenceActivity activity = openSettings();
        editTextSetting(activity, 1, "https://webapps.example/index.json", url("/index.json"));
        // Saving "ref, sid" becomes the list ["ref", "sid"], which shows the value is split on
        // commas and trimmed.
        editTextSetting(activity, 2, "utm_source, utm_medium, utm_term, utm_content, utm_campaign, utm_reader, utm_place, utm_userid, utm_cid, utm_name, utm_pubreferrer, utm_swu, utm_viz_id, ga_source, ga_medium, ga_term, ga_content, ga_campaign, ga_place, yclid, _openstat, fb_action_ids, fb_action_types, fb_ref, fb_source, action_object_map, action_type_map, action_ref_map, gs_l", "ref, sid");

        // Opening RemoteAppActivity must request the index from the saved URL; an empty app list
        // is enough for that.
        server.enqueue(new MockResponse().setBody("{\"apps\": []}"));
        Robolectric.buildActivity(RemoteAppActivity.class).setup();
        assertEquals("/index.json", server.takeRequest().getPath());

        long id = dao().addWebApp("Example", url("/"));
        // The web screen's WebTabClient reads the saved blocked params when the activity is set
        // up.
        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, BundleFiles.createLaunchIntent(context(), id)).setup().get();
        assertEquals(Arrays.asList("ref", "sid"), ((WebTabClient) web.presenter).blockedParams);
    }

    /**
     * Writes the JSON as UTF-8 to a temp file and returns a result intent with its file URI, like
     * the one a picker would send back.
     */
    private static Intent pickedFile(String json) throws Exception {
        File file = File.createTempFile("app", ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Taps Import and answers the file picker with the given JSON. */
    private static void importFile(MainPreferenceActivity activity, String json) throws Exception {
        // Row 3 launches a chooser for a result; receiveResult then delivers the file as if the
        // user had picked it.
        tap(activity, 3);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pickedFile(json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbarText(Activity activity) {
        // Looks the snackbar up in the decor view and gives null when none is showing.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * The non-ASCII name checks that the file is read as UTF-8, and the snackbar action opens the
     * imported app. Importing the taken name "Mail" asks what to do. The positive button
     * overwrites the same row, keeping its id and replacing url and searchUrl, and reports the
     * import with a toast. The neutral button opens a rename dialog, whose EditText is the first
     * child of the custom panel, and reports the new name with a snackbar.
     */
    @Test
    public void importAddsNewAppsAndAsksOverwriteOrRenameForATakenName() throws Exception {
        dao().addWebApp("First", "https://first.example/");
        long existing = dao().addWebApp("Mail", "https://old-mail.example/");
        MainPreferenceActivity activity = openSettings();

        importFile(activity, "{\"name\": \"Café Ünïcode\", \"url\": \"https://cafe.example/\"}");
        assertEquals(context().getString(R.string.webapp_imported, "Café Ünïcode"), snackbarText(activity));
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(BundleFiles.createLaunchIntent(context(), dao().getByName("Café Ünïcode").id).getData(),
                shadowOf(activity).getNextStartedActivity().getData());

        String mail = "{\"name\": \"Mail\", \"url\": \"https://mail.example/\", \"searchUrl\": \"https://mail.example/?q=%s\"}";
        importFile(activity, mail);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        WebApp overwritten = dao().getById(existing);
        assertEquals("https://mail.example/", overwritten.url);
        assertEquals("https://mail.example/?q=%s", overwritten.getSearchUrl());
        // An app the import did not touch still has an empty search URL.
        assertEquals("", dao().getByName("First").getSearchUrl());
        assertEquals(context().getString(R.string.webapp_imported, "Mail"), ShadowToast.getTextOfLatestToast());

        importFile(activity, mail);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Mail 2");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://mail.example/", dao().getByName("Mail 2").url);
        assertEquals(context().getString(R.string.webapp_imported, "Mail 2"), snackbarText(activity));
    }

    /**
     * Row 4 exports at once, writing "<name>.json" for each app into unnative/backups under
     * external storage, and shows the count in a snackbar.
     */
    @Test
    public void exportAllWritesOneFilePerAppAndReportsTheCount() throws Exception {
        dao().addWebApp("Example", "https://example.com/");
        dao().addWebApp("News", "https://news.example/");
        MainPreferenceActivity activity = openSettings();
        tap(activity, 4);

        File backups = new File(Environment.getExternalStorageDirectory(), "unnative/backups");
        assertEquals(new HashSet<>(Arrays.asList("Example.json", "News.json")),
                new HashSet<>(Arrays.asList(backups.list())));
        assertEquals(context().getString(R.string.x_apps_exported, 2), snackbarText(activity));
    }
}
