/*
 * Tests the screens other apps reach through intents: OpenWithActivity, ShareActivity,
 * ChooserService's direct-share targets and ShortcutActivity. Before each test two apps are saved
 * whose primary hosts overlap on shared.example and whose share templates differ, so the
 * one-match, many-match and no-match paths can all be reached. Started intents are read from the
 * application's shadow. pick finds the picker dialog's RecyclerView and taps a tile by title once
 * both tiles are bound. assertOpens compares data URIs with createLaunchIntent's instead of
 * hard-coding them.
 */
package com.garrevia.unnative.intents;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.service.chooser.ChooserTarget;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garrevia.unnative.ChooserService;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.activity.OpenWithActivity;
import com.garrevia.unnative.ui.activity.ShareActivity;
import com.garrevia.unnative.ui.activity.ShortcutActivity;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.List;

import app.browser.webclient.WebTabClient;
import app.util.BundleFiles;

/**
 * Open with, Share, direct share and the shortcut picker, each started from the intent its manifest entry takes.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentScreensTest {

    /**
     * Ids of the apps saved before each test.
     */
    private long one;
    private long two;

    @Before
    public void saveTwoApps() throws Exception {
        // Hosts are separated by ';'. The template's %{host}, %{url} and %{text} fields are
        // checked in shareFillsTheChosenAppsTemplate.
        one = save("One", "https://one.example/",
                "{\"primaryHosts\":\"one.example;shared.example\",\"shareUrl\":\"https://%{host}/share?u=%{url}&t=%{text}\"}");
        // Two lists only shared.example, and its template has no %{text}.
        two = save("Two", "https://two.example/",
                "{\"primaryHosts\":\"shared.example\",\"shareUrl\":\"https://%{host}/post?u=%{url}\"}");
    }

    private static long save(String name, String url, String settings) throws Exception {
        long id = dao().addWebApp(name, url);
        // The settings are applied to a freshly loaded row after the insert.
        dao().getById(id).updateFromJson(settings);
        return id;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(context(), cls)).setup().get();
    }

    private static Intent nextStarted() {
        // The application shadow records starts made by any activity, and returns null when none
        // is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Asserts that the intent opens the web app with this id in WebAppActivity, at url (null: its own url). */
    private static void assertOpens(Intent intent, long id, String url) {
        assertEquals(WebAppActivity.class.getName(), intent.getComponent().getClassName());
        // The app id travels in the data URI, so equal URIs mean the same app.
        assertEquals(BundleFiles.createLaunchIntent(context(), id).getData(), intent.getData());
        // A null url asserts that the extra is absent, which launchWebApp does when given no url.
        assertEquals(url, intent.getStringExtra("webapp_url"));
    }

    /** Waits for the picker dialog's grid to show its tiles, then taps the one titled name. */
    private static void pick(String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = findGrid(dialog);
        // Tiles are bound after the dialog appears; every picker in these tests lists both saved
        // apps.
        waitFor(() -> grid.getChildCount() == 2);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private static RecyclerView findGrid(Dialog dialog) {
        // Breadth-first from the decor view, so the RecyclerView nearest the root is returned.
        ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
        ArrayDeque<View> todo = new ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof RecyclerView) {
                return (RecyclerView) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    todo.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no grid in the dialog");
    }

    @Test
    public void openWithMatchesTheLinksHost() throws Exception {
        // one match: that app opens at the link
        Activity single = start(OpenWithActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/a")));
        // one.example/a matches only One, because Two lists only shared.example, so One opens with
        // no picker.
        assertOpens(nextStarted(), one, "https://one.example/a");
        assertTrue(single.isFinishing());

        // several: a grid to pick from, and the pick opens at the link
        Activity several = start(OpenWithActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.shared.example/b")));
        // m.shared.example is a subdomain of shared.example, which both apps list, so nothing
        // starts until a tile is picked.
        assertNull(nextStarted());
        pick("Two");
        assertOpens(nextStarted(), two, "https://m.shared.example/b");
        // The screen finishes after the dialog's dismissal runs on the looper, so this waits
        // instead of asserting at once.
        waitFor(several::isFinishing);

        // several, left and come back to: the grid shows again, and dismissing it closes the screen
        ActivityController<OpenWithActivity> left = Robolectric.buildActivity(OpenWithActivity.class, new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://m.shared.example/b")).setClass(context(), OpenWithActivity.class)).setup();
        // Pause, stop, restart and resume act out a user leaving and coming back.
        left.pause().stop().restart().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        waitFor(left.get()::isFinishing);

        // none: the system chooser of other apps, and the toast
        Activity none = start(OpenWithActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.test/c")));
        // other.test matches no saved host, so the link is passed to the system chooser.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context().getString(R.string.no_suitable_app), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void openWithALinkForAnOpenScreenShowsItAtOnce() throws Exception {
        start(OpenWithActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/a")));
        // The queued launch intent for One is used to build the real WebAppActivity.
        ActivityController<WebAppActivity> screen = Robolectric.buildActivity(WebAppActivity.class, nextStarted()).setup();
        // presenter is cast to WebTabClient so its tab list can be inspected.
        WebTabClient client = (WebTabClient) screen.get().presenter;
        waitFor(() -> client.tabs.currentTab != null && client.tabs.currentTab.webView != null);
        assertEquals(1, client.tabs.tabs.size());
        // Left stopped, like an app in the background, before the second link arrives.
        screen.pause().stop();

        start(OpenWithActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/b")));
        // since Android 9 a stopped screen is restarted before its new intent arrives
        screen.restart().newIntent(nextStarted()).resume();
        waitFor(() -> "https://one.example/b".equals(shadowOf(client.tabs.currentTab.webView).getLastLoadedUrl()));
        // The second link opens in a new tab of the same screen, so the tab count goes from 1 to 2
        // and the current tab loads /b.
        assertEquals(2, client.tabs.tabs.size());
    }

    @Test
    public void shareFillsTheChosenAppsTemplate() throws Exception {
        // The text holds a space and '&' to check encoding: ':', '/', ' ' and '&' must become %3A,
        // %2F, %20 and %26.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://x.test/a b&c").putExtra(Intent.EXTRA_SUBJECT, "Hi there");
        start(ShareActivity.class, new Intent(send));
        assertNull(nextStarted());
        pick("One");
        // One's template gets its own host, the encoded EXTRA_TEXT as %{url}, and the subject as
        // %{text}, with spaces as %20 rather than '+'.
        assertOpens(nextStarted(), one, "https://one.example/share?u=https%3A%2F%2Fx.test%2Fa%20b%26c&t=Hi%20there");

        // direct share: share_webapp_id skips the choice
        Activity direct = start(ShareActivity.class, new Intent(send).putExtra("share_webapp_id", two));
        // Two's template has no %{text}, so the subject does not appear.
        assertOpens(nextStarted(), two, "https://two.example/post?u=https%3A%2F%2Fx.test%2Fa%20b%26c");
        assertTrue(direct.isFinishing());
    }

    @Test
    public void shareWithNoShareUrlShowsTheMessage() throws Exception {
        // With both share URLs empty no app can take the share, so the message shows instead of a
        // picker.
        dao().getById(one).setShareUrl("");
        dao().getById(two).setShareUrl("");
        Activity activity = start(ShareActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "t"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(context().getString(R.string.no_app_share), message.getText().toString());
        assertNull(nextStarted());
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The screen closes only after OK, which needs the looper, hence the wait.
        waitFor(activity::isFinishing);
    }

    @Test
    public void chooserServiceOffersOneTargetPerAppWithAShareUrl() {
        // Only One still has a share URL, so exactly one target is expected.
        dao().getById(two).setShareUrl("");
        ComponentName share = new ComponentName(context(), ShareActivity.class);
        List<ChooserTarget> targets = Robolectric.buildService(ChooserService.class).create().get()
                .onGetChooserTargets(share, null);
        assertEquals(1, targets.size());
        ChooserTarget target = targets.get(0);
        assertEquals("One", target.getTitle().toString());
        assertNotNull(target.getIcon());
        assertEquals(share, target.getComponentName());
        // This extra is the one ShareActivity reads to skip its picker, as in
        // shareFillsTheChosenAppsTemplate.
        assertEquals(one, target.getIntentExtras().getLong("share_webapp_id"));
    }

    @Test
    public void shortcutPickerPinsTheAppAndCloses() throws Exception {
        Activity activity = start(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        pick("Two");
        // The pin request is read back from the ShortcutManager at once, with no looper run in
        // between.
        List<ShortcutInfo> pinned = context().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Two", pinned.get(0).getShortLabel().toString());
        // The shortcut's intent has no webapp_url, so it opens Two at its own address.
        assertOpens(pinned.get(0).getIntent(), two, null);
        waitFor(activity::isFinishing);

        // dismissing the picker closes the screen
        Activity dismissed = start(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        // Cancelling the picker without a pick must still close the screen.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(dismissed::isFinishing);

        // left and come back to: dismissing the new picker still closes the screen
        ActivityController<ShortcutActivity> left = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(context(), ShortcutActivity.class)).setup();
        left.pause().stop().restart().resume();
        ShadowDialog.getLatestDialog().cancel();
        waitFor(left.get()::isFinishing);
    }
}
