/*
 * Tests the screen that downloads the remote web app catalog, against a local HTTP server that
 * serves an index, one config per app name and a generated PNG for every icon. Each test gets a
 * fresh instance and server, because JUnit builds a new instance per test. The setup starts the
 * server and then builds the index from its port. It then points the app's index preference at
 * that server, so the activity must be started only after the setup has run. Each test waits for
 * views that fill in asynchronously, then checks the category grids, the search filter, the import
 * into the DAO with its name-clash dialog, and the retry after a malformed index.
 */
package com.garrevia.unnative.remoteapp;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.main.MainActivity;
import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import app.webapp.WebApp;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * "Get web apps": the remote index served on this machine, its category grids, the search and the import on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAppScreenTest {

    private final MockWebServer server = new MockWebServer();
    private String base;
    /**
     * Body served for /index.json. The dispatcher reads this field on each request, so a test can
     * replace it before starting the activity or before pressing retry.
     */
    private String index;
    /**
     * Counts index downloads; atomic because the dispatcher runs on the server's thread while the
     * test reads on the main thread.
     */
    private final AtomicInteger indexRequests = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        // Routes by request path: the index, per-name configs, icons, and 404 for anything else.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Exact match, so a path with a query string would fall through to the 404.
                if (path.equals("/index.json")) {
                    indexRequests.incrementAndGet();
                    return new MockResponse().setBody(index);
                }
                if (path.startsWith("/config/")) {
                    String name = path.substring("/config/".length());
                    String host = name.toLowerCase();
                    return new MockResponse().setBody("{\"name\":\"" + name + "\",\"url\":\"https://" + host
                            + ".example/\",\"shareUrl\":\"https://" + host + ".example/s?u=%{url}\"}");
                }
                if (path.startsWith("/icon/")) {
                    // Every icon path gets the same PNG, with an image content type so the loader
                    // decodes it.
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(png());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system choose a free port on loopback; getPort() reports it afterwards.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        // Three entries in two categories: Work holds Mail and Atlas, Reading holds News. Work
        // appears first, and the grid test expects that order.
        index = "{\"apps\":["
                + entry("mail", "Mail", "Work") + "," + entry("news", "News", "Reading") + ","
                + entry("maps", "Atlas", "Work") + "]}";
        // commit() rather than apply() writes the preference synchronously, so the activity sees
        // the local index path as soon as it is created.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("remote_app_index_path", base + "/index.json").commit();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Builds one index entry with no JSON escaping, so the arguments must not contain quotes. For
     * ("maps", "Atlas", "Work") the config is base + "/config/Atlas", so the imported app is named
     * Atlas, while the icon is base + "/icon/maps.png".
     */
    private String entry(String id, String name, String category) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"config\":\"" + base + "/config/" + name
                + "\",\"icon\":\"" + base + "/icon/" + id + ".png\",\"category\":\"" + category + "\"}";
    }

    /** A 16x16 PNG icon, written by the JVM's image encoder. */
    private static Buffer png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 16x16 image is enough, because the icon only has to decode as a PNG.
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
            return new Buffer().write(out.toByteArray());
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail; an AssertionError makes the
            // failure show up in the test.
            throw new AssertionError(e);
        }
    }

    private RemoteAppActivity start() {
        // setup() takes the activity through create, start and resume, so the index download has
        // already been triggered when this returns.
        return Robolectric.buildActivity(RemoteAppActivity.class).setup().get();
    }

    /** Category label, then the tile titles of its grid: "Work:Mail,Atlas". */
    private static String grid(View category) {
        // Builds strings like "Work:Mail,Atlas", so one assertion covers a category's label and
        // its tile order.
        StringBuilder text = new StringBuilder(((TextView) category.findViewById(R.id.category_text)).getText() + ":");
        text.append(titles(category.findViewById(R.id.app_grid)));
        return text.toString();
    }

    private static String titles(RecyclerView grid) {
        StringBuilder text = new StringBuilder();
        // Walks only the attached child views, not the adapter items, so it sees tiles that have
        // been laid out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            text.append(i > 0 ? "," : "").append(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText());
        }
        return text.toString();
    }

    @Test
    public void indexShowsOneGridPerCategoryAndQueryFilters() throws Exception {
        RemoteAppActivity activity = start();
        ViewGroup container = activity.gridContainer;
        // Downloading and binding are asynchronous, so the test waits until both category sections
        // exist and the first grid shows its two tiles.
        waitFor(() -> container.getChildCount() == 2
                && ((RecyclerView) container.getChildAt(0).findViewById(R.id.app_grid)).getChildCount() == 2);
        // Tiles keep the index order within a category: Mail comes before Atlas.
        assertEquals("Work:Mail,Atlas", grid(container.getChildAt(0)));
        assertEquals("Reading:News", grid(container.getChildAt(1)));
        // The progress bar must be gone once the grids are shown.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // Favicon of the News tile, which sits in the second category's grid.
        ImageView icon = ((RecyclerView) container.getChildAt(1).findViewById(R.id.app_grid)).getChildAt(0)
                .findViewById(R.id.favicon);
        // the placeholder is replaced by the downloaded icon
        waitFor(() -> icon.getDrawable() instanceof GlideDrawable);

        // "map" matches the id "maps" of Atlas only
        activity.searchView.setQuery("map", true);
        // Search results appear in a separate list, not in the category grids.
        waitFor(() -> activity.recyclerView.getChildCount() == 1);
        assertEquals("Atlas", titles(activity.recyclerView));
        // The category view is hidden while a query is shown.
        assertEquals(View.GONE, activity.mainView.getVisibility());

        // Clearing the query without submitting brings back the categories and hides the result
        // list.
        activity.searchView.setQuery("", false);
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void tapImportsTheEntrysConfig() throws Exception {
        RemoteAppActivity activity = start();
        ViewGroup container = activity.gridContainer;
        // Waits for the Reading grid's single tile, which is the one tapped below.
        waitFor(() -> container.getChildCount() == 2
                && ((RecyclerView) container.getChildAt(1).findViewById(R.id.app_grid)).getChildCount() == 1);

        ((RecyclerView) container.getChildAt(1).findViewById(R.id.app_grid)).getChildAt(0).performClick();
        // The import runs asynchronously. It stores the name from the downloaded config, so the
        // lookup is by "News", not by the entry id.
        waitFor(() -> dao().getByName("News") != null);
        WebApp imported = dao().getByName("News");
        assertEquals("https://news.example/", imported.url);
        assertEquals("https://news.example/s?u=%{url}", imported.getShareUrl());
        // A freshly built main screen reads the DAO, which shows that the import is visible
        // outside this screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.main_list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("News", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // a second tap finds the name taken and offers the settings screen's overwrite-or-rename choice
        ((RecyclerView) container.getChildAt(1).findViewById(R.id.app_grid)).getChildAt(0).performClick();
        // The second tap goes through the same import, which finds the name already taken and
        // shows a dialog instead of adding a row.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog choice = ShadowDialog.getLatestDialog();
        // The title is the "already exists" string formatted with the clashing name.
        assertEquals(activity.getString(R.string.app_already_exists, "News"),
                ((TextView) choice.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.rename),
                ((AlertDialog) choice).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void malformedIndexOffersRetryWhichDownloadsAgain() throws Exception {
        // A truncated, invalid body makes the first index parse fail.
        index = "{\"apps\": [ this is not json";
        RemoteAppActivity activity = start();
        View root = activity.getWindow().getDecorView();
        // Waits for the snackbar's action view, which only exists once the error has been reported
        // with a retry action.
        waitFor(() -> root.findViewById(R.id.snackbar_action) != null);
        TextView message = root.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.app_index_could_not_get), message.getText().toString());
        TextView retry = root.findViewById(R.id.snackbar_action);
        assertEquals(activity.getString(R.string.app_index_retry), retry.getText().toString());
        // Exactly one request was made, so the failure did not trigger any automatic refetch.
        assertEquals(1, indexRequests.get());

        // A valid index with one entry is swapped in before retrying; the dispatcher picks it up
        // on the next request.
        index = "{\"apps\":[" + entry("news", "News", "Reading") + "]}";
        retry.performClick();
        waitFor(() -> activity.gridContainer.getChildCount() == 1);
        // The grid shows the single Reading category, and the counter confirms that retry fetched
        // the index again.
        assertEquals(2, indexRequests.get());
    }
}
