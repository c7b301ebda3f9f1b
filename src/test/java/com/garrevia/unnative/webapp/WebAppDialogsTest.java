/*
 * Robolectric tests for the dialogs of WebAppActivity: saving a page as an app, editing an app,
 * page shortcuts and the SSL certificate prompt. Activities are opened and menu items tapped
 * through the launch, page and tap helpers of WebAppMenuTest. SSL errors are raised by calling the
 * WebView's client directly with a recording Handler, and dialogs are found through the fragment
 * manager or as the latest dialog shown. The main looper is idled after each step so that clicks,
 * fragment commits and answers take effect before the assertions.
 */
package com.garrevia.unnative.webapp;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static com.garrevia.unnative.webapp.WebAppMenuTest.launch;
import static com.garrevia.unnative.webapp.WebAppMenuTest.page;
import static com.garrevia.unnative.webapp.WebAppMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.icons.WebAppFactory;
import app.ui.dialog.AppEditDialog;
import app.ui.dialog.CertificateDialog;

import java.util.Date;
import java.util.List;

/**
 * The web app screen's dialogs: save or edit the app, page shortcuts, and the certificate dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppDialogsTest {

    /**
     * Launched with id -1 and a start URL, where the save item is visible. Saving checks the
     * fields in order: an invalid URL, which "set current" restores to the page URL, then an empty
     * name, then a name already taken. Each failure puts an error on its field and keeps the
     * dialog open; only the valid save creates the app and closes the dialog.
     */
    @Test
    public void saveAsAppChecksUrlAndNameThenCreatesTheApp() throws Exception {
        dao().addWebApp("Taken", "https://taken.example/");
        WebAppActivity activity = launch(-1, "https://example.com/page").get();
        // The save dialog fills its URL field from the page, so the test waits until the page has
        // a URL.
        waitFor(() -> page(activity).getUrl() != null);
        assertTrue(activity.navigationView.getMenu().findItem(R.id.menu_save).isVisible());

        tap(activity, R.id.menu_save);
        AppEditDialog edit = fragment(activity, AppEditDialog.class);
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        EditText name = dialog.findViewById(R.id.text_name);
        EditText url = dialog.findViewById(R.id.text_home_url);
        assertEquals("https://example.com/page", url.getText().toString());

        url.setText("example dot com");
        save(dialog);
        assertEquals(activity.getString(R.string.err_invalid_url), url.getError().toString());
        dialog.findViewById(R.id.button_set_current).performClick();
        assertEquals("https://example.com/page", url.getText().toString());
        name.setText("");
        save(dialog);
        assertEquals(activity.getString(R.string.cant_be_empty), name.getError().toString());
        name.setText("Taken");
        save(dialog);
        assertEquals(activity.getString(R.string.app_already_exists, "Taken"), name.getError().toString());
        assertTrue(dialog.isShowing());

        name.setText("Example");
        save(dialog);
        assertEquals("https://example.com/page", dao().getByName("Example").url);
        assertFalse(dialog.isShowing());
    }

    /**
     * The neutral button pins a launcher shortcut whose id is the app id as a decimal string.
     * Renaming and saving updates both the stored app and the pinned shortcut's label.
     */
    @Test
    public void editPinsTheLauncherShortcutAndSaveKeepsItInStep() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        ShortcutManager shortcuts = context().getSystemService(ShortcutManager.class);
        // opening the app publishes it among the launcher's dynamic shortcuts
        waitFor(() -> label(shortcuts.getDynamicShortcuts(), id) != null);

        activity.navigationView.getHeaderView(0).findViewById(R.id.app_edit).performClick();
        AlertDialog dialog = (AlertDialog) fragment(activity, AppEditDialog.class).getDialog();
        EditText name = dialog.findViewById(R.id.text_name);
        assertEquals("Example", name.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("Example", label(shortcuts.getPinnedShortcuts(), id));

        name.setText("Example 2");
        save(dialog);
        assertEquals("Example 2", dao().getById(id).name);
        assertEquals("Example 2", label(shortcuts.getPinnedShortcuts(), id));

        // the app deleted meanwhile: saving tells so and keeps the dialog open
        activity.navigationView.getHeaderView(0).findViewById(R.id.app_edit).performClick();
        dialog = (AlertDialog) fragment(activity, AppEditDialog.class).getDialog();
        name = dialog.findViewById(R.id.text_name);
        // The app is deleted after the dialog opens but before saving, so saving must look the app
        // up again and fail with an error on the name field.
        dao().deleteById(id);
        save(dialog);
        assertEquals(activity.getString(R.string.err_webapp_not_found), name.getError().toString());
        assertTrue(dialog.isShowing());
    }

    /**
     * The first save fails because the name is empty; the second adds a shortcut whose stored
     * entry holds the page URL and the name "Docs". The list then holds two items, Home and Docs.
     * A second "Docs" is rejected as a duplicate.
     */
    @Test
    public void plusSavesThePageAsShortcutRejectingEmptyOrDuplicateAndATapLoadsOne() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, "https://example.com/docs").get();
        waitFor(() -> "https://example.com/docs".equals(page(activity).getUrl()));
        ListView list = activity.rightDrawer.findViewById(R.id.shortcuts_list);

        AlertDialog dialog = openNewShortcut(activity);
        EditText name = dialog.findViewById(R.id.name);
        ((Spinner) dialog.findViewById(R.id.icon_spinner)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.cant_be_empty), name.getError().toString());
        name.setText("Docs");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, list.getAdapter().getCount());
        // The shortcuts live in a string set in the app's own preferences, one encoded entry each.
        assertTrue(WebAppFactory.createAppPrefs(context(), id).prefs.getStringSet("shortcuts", null)
                .contains("1|https://example.com/docs|Docs|1"));

        dialog = openNewShortcut(activity);
        name = dialog.findViewById(R.id.name);
        name.setText("Docs");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.shortcut_already_exists), name.getError().toString());
        assertTrue(dialog.isShowing());

        // tapping the Home entry loads it in the current tab
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
        assertEquals("https://example.com/", shadowOf(page(activity)).getLastLoadedUrl());
    }

    /**
     * The dialog shows each distinguished name one part per line, and the validity range as the
     * two Date strings with " to \n" between them. Accepting proceeds and stores the issued-to
     * name in the app's row. A later activity for the same app then proceeds on the same
     * certificate without showing any dialog.
     */
    @Test
    public void acceptingAnSslErrorProceedsAndStoresTheCertificateSoTheNextErrorPasses() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        SslCertificate cert = new SslCertificate("CN=example.com,O=Example", "CN=Test CA,O=Test",
                new Date(0), new Date(2000000000000L));
        Handler answer = sslError(activity, cert);

        AlertDialog dialog = (AlertDialog) fragment(activity, CertificateDialog.class).getDialog();
        assertEquals("CN=example.com\nO=Example", text(dialog, R.id.issued_to));
        assertEquals("CN=Test CA\nO=Test", text(dialog, R.id.issued_by));
        assertEquals(new Date(0) + " to \n" + new Date(2000000000000L), text(dialog, R.id.expires));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("proceed", answer.result);
        assertEquals(cert.getIssuedTo().getDName(), dao().getById(id).certIssuedTo);

        WebAppActivity later = launch(id, null).get();
        assertEquals("proceed", sslError(later, cert).result);
        assertTrue(later.getSupportFragmentManager().getFragments().isEmpty());
    }

    /**
     * Three ways end in cancel: the negative button, cancelling the dialog, and pausing the
     * screen. answers == 1 shows that closing the dialog on pause does not answer the page a
     * second time. After stop, the error is refused at once instead of opening a dialog.
     */
    @Test
    public void cancellingOrClosingTheCertificateDialogCancelsTheLoad() throws Exception {
        ActivityController<WebAppActivity> controller = launch(dao().addWebApp("Example", "https://example.com/"), null);
        WebAppActivity activity = controller.get();
        SslCertificate cert = new SslCertificate("CN=other", "CN=Other CA", new Date(0), new Date(2000000000000L));

        Handler cancelled = sslError(activity, cert);
        ((AlertDialog) fragment(activity, CertificateDialog.class).getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", cancelled.result);

        Handler closed = sslError(activity, cert);
        fragment(activity, CertificateDialog.class).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", closed.result);

        // leaving the screen closes the dialog and answers the page once
        Handler left = sslError(activity, cert);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", left.result);
        assertEquals(1, left.answers);

        // an error that comes while the screen is stopped is refused, not left waiting
        controller.stop();
        assertEquals("cancel", sslError(activity, cert).result);
    }

    /**
     * Records the last answer the page received and counts every answer, so a second proceed or
     * cancel on the same handler would show up.
     */
    static class Handler extends SslErrorHandler {
        String result;
        int answers;

        @Override
        public void proceed() {
            result = "proceed";
            answers++;
        }

        @Override
        public void cancel() {
            result = "cancel";
            answers++;
        }
    }

    /**
     * Raises an untrusted-certificate error for the given certificate and idles the looper, so the
     * dialog is shown or an immediate answer has arrived by the time this returns.
     */
    static Handler sslError(WebAppActivity activity, SslCertificate cert) {
        Handler handler = new Handler();
        shadowOf(page(activity)).getWebViewClient().onReceivedSslError(page(activity), handler,
                new SslError(SslError.SSL_UNTRUSTED, cert, "https://example.com/"));
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    /**
     * Idles first so pending fragment transactions commit. It returns the first fragment of the
     * type and throws AssertionError if none is shown.
     */
    static <T extends Fragment> T fragment(WebAppActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static AlertDialog openNewShortcut(WebAppActivity activity) {
        activity.rightDrawer.findViewById(R.id.shortcut_add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void save(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Matches shortcuts by the app id as a decimal string and gives null when none matches, which
     * waitFor treats as not yet published.
     */
    static String label(List<ShortcutInfo> shortcuts, long id) {
        for (ShortcutInfo info : shortcuts) {
            if (info.getId().equals(Long.toString(id))) {
                return info.getShortLabel().toString();
            }
        }
        return null;
    }
}
