/*
 * Drives the web app screen's drawer menu as a user would and checks what each item changes, both
 * at once and after a restart. launch builds the activity from the app's own launch intent and
 * blocks until the presenter has a current tab with a WebView. page always reads that tab's
 * WebView. tap fires a menu item and then drains the main looper. Persistence checks destroy the
 * first activity and launch again with the same id, so only what was written to storage can show
 * up the second time. launch, page and tap are package-visible, so the prompts tests reuse them.
 */
package com.garrevia.unnative.webapp;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.browser.webclient.WebTabClient;
import app.search.config.SearchDialogFragment;
import app.ui.list.TabWebView;
import app.util.BundleFiles;
import app.webapp.WebApp;

/**
 * The web app screen's drawer menu: each item as a user taps it, and what stays for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppMenuTest {

    /** Opens the web app through the intent the app sends and waits for its first tab. */
    static ActivityController<WebAppActivity> launch(long id, String url) throws Exception {
        // The intent carries only the app id; a non-null url rides in the "webapp_url" extra, and
        // the screen loads it in place of the saved start address.
        Intent intent = BundleFiles.createLaunchIntent(context(), id);
        if (url != null) {
            intent.putExtra("webapp_url", url);
        }
        // setup() takes the activity through create, start and resume, so the screen is fully
        // shown before the tab wait begins.
        ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        WebTabClient client = (WebTabClient) controller.get().presenter;
        // The first tab and its WebView appear asynchronously, and every caller reads page() right
        // after launch, which would hit a null without this wait.
        waitFor(() -> client.tabs.currentTab != null && client.tabs.currentTab.webView != null);
        return controller;
    }

    static TabWebView page(WebAppActivity activity) {
        // Reads the currently selected tab each time, so after a tab switch it returns a different
        // WebView.
        return ((WebTabClient) activity.presenter).tabs.currentTab.webView;
    }

    static void tap(WebAppActivity activity, int itemId) {
        // performIdentifierAction runs the same item handling as a tap in the drawer, without the
        // drawer having to be open.
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        // Menu handlers may post work to the main looper; idling runs it, so dialogs, started
        // intents and view changes exist when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toggleItemsAreSavedAndAppliedOnTheNextStart() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        ActivityController<WebAppActivity> first = launch(id, null);
        WebAppActivity activity = first.get();
        // Baseline check: the default user agent has no desktop marker, so the later assertion
        // shows the toggle caused it.
        assertFalse(page(activity).getSettings().getUserAgentString().contains("X11"));

        tap(activity, R.id.menu_desktop_site);
        tap(activity, R.id.menu_fullscreen);
        tap(activity, R.id.menu_titlebar);
        assertTrue(page(activity).getSettings().getUserAgentString().contains("(X11; Linux x86_64)"));
        assertTrue(activity.isFullscreen());
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        // A full teardown, so the next launch builds a fresh activity that can only pick up the
        // saved toggles.
        first.pause().stop().destroy();

        WebAppActivity again = launch(id, null).get();
        assertTrue(page(again).getSettings().getUserAgentString().contains("(X11; Linux x86_64)"));
        assertTrue(again.isFullscreen());
        assertEquals(View.GONE, again.toolbar.getVisibility());
    }

    @Test
    public void textSizePreviewsLiveAndSetDefaultKeepsItForTheApp() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        ActivityController<WebAppActivity> first = launch(id, null);
        WebAppActivity activity = first.get();

        tap(activity, R.id.menu_font_size);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's layout ids are not used here, so the seek bar is found by walking the decor
        // view.
        SeekBar size = findSeekBar(dialog.getWindow().getDecorView());
        size.setProgress(70);
        // Progress 70 must already show a text zoom of 120 while the dialog is still open, which
        // shows the size is previewed live and not only on confirm.
        assertEquals(120, page(activity).getSettings().getTextZoom());
        // The positive button is the one that keeps the size for the app; the relaunch below
        // expects 120 only because of this click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        assertEquals(120, page(launch(id, null).get()).getSettings().getTextZoom());
    }

    @Test
    public void findInPageOpensTheBarAndBackClosesIt() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Example", "https://example.com/"), null).get();
        tap(activity, R.id.menu_find);
        assertEquals(View.VISIBLE, activity.findBar.getVisibility());
        SearchView findText = activity.findViewById(R.id.findText);
        // Typed text gives the back press something to clear, which the query assertion then
        // checks.
        findText.setQuery("needle", false);

        // Back must close the find bar and clear its query without leaving the screen, as
        // isFinishing confirms.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findBar.getVisibility());
        assertEquals("", findText.getQuery().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareAndOpenWithHandOutTheCurrentPageUrl() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Example", "https://example.com/"),
                "https://example.com/news").get();
        // The extra url loads asynchronously, and sharing before getUrl is set would hand out
        // nothing.
        waitFor(() -> page(activity).getUrl() != null);

        tap(activity, R.id.menu_share);
        // Share wraps an ACTION_SEND in a chooser, so the real share intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.com/news", share.getStringExtra(Intent.EXTRA_TEXT));
        // The subject is the app's saved name, not the page title.
        assertEquals("Example", share.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(activity, R.id.menu_open_with);
        // getNextStartedActivity takes started intents in order, and the chooser was already
        // taken, so this is the open-with intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void searchItemShowsOnlyWithASearchUrlAndOpensTheSearch() throws Exception {
        long plain = dao().addWebApp("Plain", "https://plain.example/");
        // An app saved without a search url keeps the search item hidden.
        assertFalse(launch(plain, null).get().navigationView.getMenu().findItem(R.id.menu_search).isVisible());

        long id = dao().addWebApp("Example", "https://example.com/");
        WebApp app = dao().getById(id);
        // The dao is set on the row read back before setSearchUrl is called on it, and the launch
        // that follows is expected to see the search url.
        app.dao = dao();
        // The search url is stored as a JSON object whose url holds a %{query} placeholder.
        app.setSearchUrl("{\"url\":\"https://example.com/?q=%{query}\"}");
        WebAppActivity activity = launch(id, null).get();
        assertTrue(activity.navigationView.getMenu().findItem(R.id.menu_search).isVisible());
        tap(activity, R.id.menu_search);
        // The search opens as a dialog fragment, which is the first fragment the manager holds at
        // this point.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof SearchDialogFragment);
    }

    @Test
    public void exitClosesTheScreen() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Example", "https://example.com/"), null).get();
        tap(activity, R.id.menu_exit);
        // isFinishing turns true as soon as finish() is called, even before the activity is
        // destroyed.
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first search that returns the first SeekBar in child order, or null when the tree has
     * none.
     */
    static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
