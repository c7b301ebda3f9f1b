/*
 * Tests the per-app settings screen and reads each stored value back as the web app screen reads
 * it: through WebApp getters, or through app.profile.prefs with the same defaults. open() starts
 * the activity for an app id, keeps its PreferenceFragment and idles the looper, and it must run
 * before pref() or tap(). pref() finds a preference by title, tap() clicks its list row and idles,
 * editText() finds the first EditText in a dialog, and press() clicks a button of the latest
 * dialog. Tests cover the switches and their per-app isolation, the text dialogs and summaries,
 * clearing cookies after confirmation, recents and fingerprint settings, and the export.
 */
package com.garrevia.unnative.settings;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.webactivity.AppPreferenceActivity;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import app.browser.webclient.WebTabClient;
import app.util.BundleFiles;
import app.webapp.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The per-app settings screen, opened as the web app screen's "Settings" item opens it; each value is read back
 * the way the web app screen reads it (WebApp getters, or the app's own preferences file with the same defaults).
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsScreenTest {

    /**
     * Set by open(); the lookup helpers read them, so they are only valid after open() has run.
     */
    private AppPreferenceActivity activity;
    private PreferenceFragment fragment;

    private void open(long id) {
        Intent intent = new Intent(context(), AppPreferenceActivity.class)
                .putExtra("PREFERENCES_APP_ID_EXTRA", id)
                .putExtra("PREFERENCES_APP_NAME_EXTRA", "Example")
                .putExtra("PREFERENCES_APP_COLOR_EXTRA", 0xff336699)
                .putExtra("PREFERENCES_APP_COLOR_SEC_EXTRA", 0xff113366);
        activity = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
        // The settings fragment is added under R.id.layout_root.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.layout_root);
        // Idles so that the preference list is built before any lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(int title) {
        // Scans the list adapter by title and returns null when nothing matches.
        ListAdapter items = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Preference p = (Preference) items.getItem(i);
            if (activity.getString(title).contentEquals(p.getTitle())) {
                return p;
            }
        }
        return null;
    }

    /** Taps the row of the preference with this title in the screen's list. */
    private Preference tap(int title) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference p = pref(title);
        // Finds the row by identity with the looked-up preference and clicks every position that
        // holds it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        // Lets the click's dialog or stored change settle before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        // Depth-first through view groups; returns the first EditText in child order, or null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesShowTheWebAppsDefaultsAndStoreEachTapForThatAppOnly() {
        long id = dao().addWebApp("Example", "https://example.com/");
        // A second app is used to check that changes stay with the edited app.
        long other = dao().addWebApp("Other", "https://other.example/");
        open(id);

        // shown as the web app screen reads an unset value
        assertTrue(((SwitchPreference) pref(R.string.pref_title_limit_to_primary)).isChecked());
        assertTrue(((SwitchPreference) pref(R.string.pref_title_save_cookies)).isChecked());
        assertFalse(((SwitchPreference) pref(R.string.pref_title_allow_insecure)).isChecked());
        // "open others in a new tab" is off limits while limiting to primary domains
        assertFalse(pref(R.string.pref_title_non_primary_new_tab).isEnabled());

        tap(R.string.pref_title_limit_to_primary);
        tap(R.string.pref_title_non_primary_new_tab);
        tap(R.string.pref_title_save_only_primary);
        tap(R.string.pref_title_save_cookies);
        tap(R.string.pref_title_always_load_fresh);
        tap(R.string.pref_title_allow_insecure);
        tap(R.string.pref_title_block_unknown_apps);

        WebApp app = dao().getById(id);
        // Read with the same defaults as for an unset value: limit true, new tab false, block
        // unknown apps false.
        assertFalse(app.profile.prefs.getBoolean("limitToPrimaryDomains", true));
        assertTrue(app.profile.prefs.getBoolean("openNonPrimaryInNewTab", false));
        assertTrue(app.isOnlySavePrimaryCookies());
        assertFalse(app.isSaveCookies());
        assertTrue(app.isAlwaysLoadFresh());
        assertTrue(app.isAllowHttp());
        assertTrue(app.profile.prefs.getBoolean("blockUnknownApps", false));
        // The other app still has the defaults for insecure loading and cookie saving.
        WebApp untouched = dao().getById(other);
        assertFalse(untouched.isAllowHttp());
        assertTrue(untouched.isSaveCookies());
    }

    @Test
    public void primaryDomainsAndShareUrlDialogsStoreWhatIsTypedAndShowItAsSummary() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        open(id);
        // With no domains set, the summary shows the host of the app's URL.
        assertEquals("example.com", pref(R.string.pref_title_primary_domains).getSummary().toString());

        tap(R.string.pref_title_primary_domains);
        EditText hosts = editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("example.com", hosts.getText().toString());
        // Hosts are separated by "; " and stored as a set of two.
        hosts.setText("example.com; cdn.example.net");
        press(DialogInterface.BUTTON_POSITIVE);

        tap(R.string.pref_title_share_url);
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("https://example.com/share?u=");
        press(DialogInterface.BUTTON_POSITIVE);

        WebApp app = dao().getById(id);
        assertEquals(new HashSet<>(Arrays.asList("example.com", "cdn.example.net")), app.getPrimaryHosts());
        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class,
                BundleFiles.createLaunchIntent(context(), id)).setup().get();
        // A subdomain of a listed host counts as trusted: img.cdn.example.net falls under
        // cdn.example.net.
        assertTrue(((WebTabClient) web.presenter).isTrustedDomain("img.cdn.example.net"));
        // The summary shows the typed text rather than the parsed set.
        assertEquals("example.com; cdn.example.net", pref(R.string.pref_title_primary_domains).getSummary().toString());
        assertEquals("https://example.com/share?u=", app.getShareUrl());
        assertEquals("https://example.com/share?u=", pref(R.string.pref_title_share_url).getSummary().toString());
        // the share screen lists the apps by this flag
        assertEquals(id, dao().getWithShareUrl().get(0).id);
    }

    @Test
    public void clearCookiesEmptiesTheAppsCookiesOnlyAfterConfirming() {
        long id = dao().addWebApp("Example", "https://example.com/");
        // The cookie is stored both in the app's profile prefs and in the WebView cookie store, so
        // clearing can be checked in both places.
        dao().getById(id).setCookies(new HashSet<>(Collections.singleton("sid=1; domain=example.com")));
        CookieManager.getInstance().setCookie("https://example.com/", "sid=1");
        open(id);

        tap(R.string.pref_title_clear_cookies);
        // Cancelling leaves the single stored cookie in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, dao().getById(id).profile.prefs.getStringSet("cookies", null).size());

        tap(R.string.pref_title_clear_cookies);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming empties the stored set and removes the WebView cookie for the site.
        assertTrue(dao().getById(id).profile.prefs.getStringSet("cookies", null).isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"));
    }

    @Test
    public void keepInRecentsAndFingerprintLockAreStoredForTheApp() {
        Context ctx = context();
        // Fakes fingerprint hardware with one enrolled print, a secure keyguard and the
        // fingerprint permission, so the lock switch can be turned on.
        ShadowFingerprintManager fingerprints = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        long id = dao().addWebApp("Example", "https://example.com/");
        open(id);
        // Summary when keepInRecents is unset.
        assertEquals("Default", pref(R.string.pref_title_keep_in_recents).getSummary().toString());

        tap(R.string.pref_title_keep_in_recents);
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 is "Hide", stored as the value "hide".
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        tap(R.string.pref_title_enable_authentication);

        WebApp app = dao().getById(id);
        assertEquals("hide", app.profile.prefs.getString("keepInRecents", "default"));
        assertEquals("Hide", pref(R.string.pref_title_keep_in_recents).getSummary().toString());
        // every launch of the app (main screen, shortcuts) now stays out of the recent apps
        assertTrue((BundleFiles.createLaunchIntent(ctx, id).getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
        // the web app screen locks the app (and sets FLAG_SECURE) by this flag of its row
        assertTrue(app.isAuthenticationEnabled());
    }

    @Test
    public void exportWritesTheAppAsJsonToTheBackupsFolderAndSaysSo() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        dao().getById(id).setAllowHttp(true);
        open(id);

        tap(R.string.pref_title_export_data);
        // Export first asks for WRITE_EXTERNAL_STORAGE; the test answers with a grant so that the
        // write goes ahead.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // The file is named after the app, under unnative/backups in external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "unnative/backups/Example.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("https://example.com/", json.getString("url"));
        // The allowHttp set above is exported under the key allowInsecure.
        assertTrue(json.getBoolean("allowInsecure"));
        // the filter mode the web app screen uses for an app that never set one (a block list)
        assertTrue(json.getBoolean("filterIsBlacklist"));
        // The confirmation appears as a snackbar in the activity's own window.
        TextView snackbar = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(snackbar);
        assertEquals(activity.getString(R.string.app_exported, "Example"), snackbar.getText().toString());
    }
}
