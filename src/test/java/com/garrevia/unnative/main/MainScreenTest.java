/*
 * Tests MainActivity, each driving one feature from the view a user would touch: row taps and
 * buttons, the drag handle, the floating button's address dialog and the navigation drawer. start
 * saves two apps, records their ids in first and second, and waits for both rows; launch alone is
 * used where a test needs different data. The list reloads after database changes without the
 * test's help, so checks that follow a change go through waitFor. names reduces the attached rows
 * to a "Name;" string for comparison.
 */
package com.garrevia.unnative.main;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.activity.AboutActivity;
import com.garrevia.unnative.ui.main.MainActivity;
import com.garrevia.unnative.ui.main.MainPreferenceActivity;
import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import app.icons.FaviconCache;
import app.search.config.SearchDialogFragment;
import app.ui.dialog.OpenUrlDialog;

/**
 * The main screen's jobs, each driven from the view a user touches.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Ids saved by start; they stay zero in tests that call launch directly.
     */
    private long first;
    private long second;

    /** Saves two web apps and starts the main screen from the launcher intent, waiting for rows. */
    private MainActivity start() throws Exception {
        first = dao().addWebApp("Example", "https://example.com/");
        second = dao().addWebApp("Wikipedia", "https://en.wikipedia.org/");
        MainActivity activity = launch();
        waitFor(() -> list(activity).getChildCount() == 2);
        return activity;
    }

    private static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.main_list);
    }

    /**
     * Reads only the rows that are attached, so it shows what is on screen, not what is in the
     * table.
     */
    private static String names(MainActivity activity) {
        StringBuilder rows = new StringBuilder();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void listRefreshesWhenTheTableChanges() throws Exception {
        MainActivity activity = start();
        // Written through a separate DAO while the screen is open, so the list must notice the
        // table change by itself; the new app is expected last.
        dao().addWebApp("Third", "https://third.example/");
        waitFor(() -> names(activity).equals("Example;Wikipedia;Third;"));
    }

    @Test
    public void aSavedFaviconShowsOnItsRow() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        // Any 16x16 bitmap will do; it is saved as PNG at the path FaviconCache gives for this id,
        // before the screen starts.
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new FaviconCache(context(), null).getIconFile(id))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = launch();
        waitFor(() -> list(activity).getChildCount() == 1);
        ImageView favicon = list(activity).getChildAt(0).findViewById(R.id.favicon);
        // the file's bitmap, not the globe placeholder (Glide may show it in a squaring wrapper)
        waitFor(() -> favicon.getDrawable().getCurrent() instanceof GlideBitmapDrawable);
        // The empty text stays hidden while a row is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void withNoSavedAppsTheEmptyTextShows() throws Exception {
        MainActivity activity = launch();
        TextView empty = activity.findViewById(R.id.empty);
        // The empty text appears only after the first, empty load finishes, hence the wait.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_app_saved), empty.getText().toString());

        // an app saved while the screen stays open shows as a row and the text goes
        dao().addWebApp("Example", "https://example.com/");
        waitFor(() -> names(activity).equals("Example;"));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void tappingARowOpensThatWebAppAndCountsTheUse() throws Exception {
        MainActivity activity = start();
        // Index 1 is Wikipedia, the second app saved.
        list(activity).getChildAt(1).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("unnative://webapp?id=" + second, opened.getDataString());
        Robolectric.buildActivity(WebAppActivity.class, opened).setup();
        // The use is expected to be recorded once the web app screen has been created from the
        // captured intent, bringing that app's usage to 2.
        waitFor(() -> dao().getById(second).usage == 2);
    }

    @Test
    public void searchButtonOfARowOpensTheSearchDialogForThatApp() throws Exception {
        MainActivity activity = start();
        // only the app with a search URL shows the button (rows are bound again on the change)
        dao().getById(second).setSearchUrl("https://en.wikipedia.org/w?search=%{search}");
        waitFor(() -> list(activity).getChildAt(1).findViewById(R.id.search_button).getVisibility() == View.VISIBLE);
        View button = list(activity).getChildAt(1).findViewById(R.id.search_button);
        // Example has no search URL, so its button stays hidden.
        assertEquals(View.GONE, list(activity).getChildAt(0).findViewById(R.id.search_button).getVisibility());

        button.performClick();
        SearchDialogFragment search = null;
        // The dialog is found by type among the activity's fragments; if there were several, the
        // last would win.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchDialogFragment) {
                search = (SearchDialogFragment) f;
            }
        }
        assertNotNull(search);
        // appId ties the dialog to the app of the tapped row.
        assertEquals(second, search.appId);
        assertTrue(search.getDialog().isShowing());
    }

    @Test
    public void draggingARowByItsHandleSavesTheNewOrder() throws Exception {
        MainActivity activity = start();
        RecyclerView list = list(activity);
        View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
        int[] rv = new int[2];
        int[] at = new int[2];
        list.getLocationInWindow(rv);
        handle.getLocationInWindow(at);
        // Touch coordinates are relative to the RecyclerView, so the list's window position is
        // subtracted and the point is centred on the handle.
        float x = at[0] - rv[0] + handle.getWidth() / 2f;
        float y = at[1] - rv[1] + handle.getHeight() / 2f;
        float rowHeight = list.getChildAt(0).getHeight();

        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Four moves of a third of a row each carry the finger 4/3 of a row down, past the middle
        // of the second row, so Example should change places with Wikipedia.
        for (int step = 1; step <= 4; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * rowHeight / 3);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + 4 * rowHeight / 3);
        // A second of idle time lets the drop and the saving of the new order finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Sort orders start at zero: after the swap Example is 1 and Wikipedia 0.
        waitFor(() -> dao().getById(first).sortOrder == 1 && dao().getById(second).sortOrder == 0);
        waitFor(() -> names(activity).equals("Wikipedia;Example;"));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling 20 ms after each event lets queued work and animations advance between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void deleteAsksFirstCancelKeepsAndOkRemoves() throws Exception {
        MainActivity activity = start();
        list(activity).getChildAt(0).findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // The title is "Delete " plus the app's name plus "?".
        assertEquals("Delete Example?", title.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel only dismisses the dialog; the app must still exist.
        assertFalse(dialog.isShowing());
        assertNotNull(dao().getById(first));

        list(activity).getChildAt(0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(activity).equals("Wikipedia;"));
        assertNull(dao().getById(first));
    }

    private static OpenUrlDialog openUrlDialog(MainActivity activity, String typed) {
        activity.findViewById(R.id.fab).performClick();
        // The idle lets the fragment transaction commit, so the tag lookup finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        OpenUrlDialog dialog = (OpenUrlDialog) activity.getSupportFragmentManager().findFragmentByTag("open_url");
        dialog.urlField.setText(typed);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void floatingButtonOpensATypedAddressAsAnUnsavedWebApp() throws Exception {
        MainActivity activity = start();
        openUrlDialog(activity, "example.org/page");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("unnative://webapp?id=-1", opened.getDataString());
        assertEquals("https://example.org/page", opened.getStringExtra("webapp_url"));
    }

    @Test
    public void anInvalidAddressShowsTheErrorAndOpensNothing() throws Exception {
        MainActivity activity = start();
        // An address without a dot is rejected and the error shows on the field.
        OpenUrlDialog dialog = openUrlDialog(activity, "nodot");

        assertEquals(activity.getString(R.string.err_invalid_url), dialog.urlField.getError().toString());
        // The dialog stays open so the address can be corrected.
        assertTrue(dialog.getDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawerItemsStartTheirScreensAndBackClosesTheDrawer() throws Exception {
        MainActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        int[] items = {R.id.menu_get_webapps, R.id.menu_settings, R.id.menu_item_about};
        // Parallel to items: entry i is the screen item i must start.
        Class<?>[] screens = {RemoteAppActivity.class, MainPreferenceActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the item's handler without the drawer having to be
            // open.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        // Opened without animation so the check just below holds at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        // Robolectric draws no frames: draw one after the slide's time, as the screen would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Back closed the drawer instead of leaving the screen.
        assertFalse(activity.isFinishing());
    }
}
