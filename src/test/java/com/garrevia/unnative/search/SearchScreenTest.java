/*
 * Tests search URL templates through three entry points: the editor opened from an app's settings,
 * the search dialog opened from a main-screen row, and the search activity reached through
 * ACTION_SEARCH. Dialogs are shown and their buttons act through posted work, so the helpers idle
 * the main looper before fetching the latest dialog and after each button press. Apps are added
 * through the DAO with a JSON template whose placeholders other than %{search} become filter rows.
 * The tests check that the editor requires %{search}, that the form and raw JSON views round-trip,
 * how the final URL is filled and encoded, that the dialog survives recreation, and how the search
 * activity picks an app.
 */
package com.garrevia.unnative.search;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.main.MainActivity;
import com.garrevia.unnative.ui.search.SearchActivity;
import com.garrevia.unnative.ui.webactivity.AppPreferenceActivity;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.webapp.WebApp;

/**
 * The search URL editor (from the per-app settings), the search dialog (from a main-screen row) and the search
 * screen (from its manifest entry point). The template has two placeholders besides %{search}.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    /**
     * Besides %{search}, the template has %{lang} and %{sort}; the editor offers one filter row
     * for each of them.
     */
    private static final String TEMPLATE = "https://example.com/find?q=%{search}&lang=%{lang}&sort=%{sort}";

    private static AlertDialog dialog() {
        // Runs pending main-thread work first, so a dialog shown by a posted task is already the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the click's handler and anything it posts finish before the test inspects the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor's row for a placeholder: its first child is the placeholder's label. */
    private static ViewGroup row(AlertDialog dialog, String placeholder) {
        // Returns the first row whose label equals the placeholder id, or null when no row
        // matches.
        ViewGroup options = dialog.findViewById(R.id.options);
        for (int i = 0; i < options.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) options.getChildAt(i);
            // contentEquals is used because getText() returns a CharSequence, which need not be a
            // String.
            if (placeholder.contentEquals(((TextView) row.getChildAt(0)).getText())) {
                return row;
            }
        }
        return null;
    }

    private static long appWithSearch(String name, String url, String searchJson) {
        // The search JSON is set on the row fetched back by id; the tests then expect the main
        // screen and the search screen to see it.
        long id = dao().addWebApp(name, url);
        dao().getById(id).setSearchUrl(searchJson);
        return id;
    }

    private static AppPreferenceActivity settings(long id) {
        // The extra carries the app id under the key the settings activity reads.
        Intent settings = new Intent(context(), AppPreferenceActivity.class).putExtra("PREFERENCES_APP_ID_EXTRA", id);
        return Robolectric.buildActivity(AppPreferenceActivity.class, settings).setup().get();
    }

    /** Taps the settings' search URL row, which opens the editor, and returns that row. */
    private static android.preference.Preference tapSearchRow(AppPreferenceActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment lives in R.id.layout_root and lists its preferences in the
        // platform list view.
        ListView list = activity.getFragmentManager().findFragmentById(R.id.layout_root).getView()
                .findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        int searchRow = 0;
        // Scans adapter items by title until the search URL row is found; the loop has no bound,
        // so that row must exist.
        while (!activity.getString(R.string.pref_title_search_url)
                .contentEquals(((android.preference.Preference) items.getItem(searchRow)).getTitle())) {
            searchRow++;
        }
        // Clicks by position with a null view; the row's position doubles as its id.
        list.performItemClick(null, searchRow, searchRow);
        return (android.preference.Preference) items.getItem(searchRow);
    }

    @Test
    public void editorRejectsATemplateWithoutSearchThenSavesRowsAndRawJson() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        AppPreferenceActivity activity = settings(id);
        android.preference.Preference searchRow = tapSearchRow(activity);
        AlertDialog editor = dialog();
        // shown so that its fields take the keyboard
        assertEquals(0, editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        EditText url = editor.findViewById(R.id.search_text);

        // This template has no %{search}, so saving it must fail.
        url.setText("https://example.com/find?lang=%{lang}");
        // The rejected save puts an error on the URL field and leaves the dialog open with nothing
        // stored.
        press(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.err_invalid_search), url.getError().toString());
        assertTrue(editor.isShowing());
        assertFalse(dao().getById(id).isSearchUrlSet());

        // With the full template, lang gets the default "en". Sort becomes a radio filter whose
        // names and values split on ";" and pair by position, giving Best=best and New=new.
        url.setText(TEMPLATE);
        ((EditText) row(editor, "lang").findViewWithTag("default")).setText("en");
        row(editor, "sort").findViewWithTag("radio").performClick();
        ((EditText) row(editor, "sort").findViewWithTag("names")).setText("Best;New");
        ((EditText) row(editor, "sort").findViewWithTag("values")).setText("best;new");
        // The neutral button switches to the raw JSON view, which is built from the current form,
        // so its "url" equals the typed template.
        press(editor, DialogInterface.BUTTON_NEUTRAL);
        EditText raw = editor.findViewById(R.id.search_json);
        assertEquals(View.VISIBLE, raw.getVisibility());
        assertEquals(TEMPLATE, new JSONObject(raw.getText().toString()).getString("url"));
        // Saving from the JSON view stores the app's search URL and closes the editor.
        press(editor, DialogInterface.BUTTON_POSITIVE);

        assertFalse(editor.isShowing());
        WebApp app = dao().getById(id);
        // the bit the main-screen row's search button and the web app's search menu item show by
        assertTrue(app.isSearchUrlSet());
        JSONArray filters = new JSONObject(app.getSearchUrl()).getJSONArray("filters");
        assertEquals(2, filters.length());
        // The settings row's summary shows the template URL, not the JSON.
        assertEquals(TEMPLATE, searchRow.getSummary().toString());
        String stored = filters.toString();
        // The stored filters keep the text default and each radio option as a name/val pair.
        assertTrue(stored, stored.contains("\"default\":\"en\"") && stored.contains("{\"name\":\"New\",\"val\":\"new\"}"));
    }

    @Test
    public void editorFormAsksATypeForAFilterWithoutOneAndSavesAnEmptyLastRadioValue() throws Exception {
        long id = dao().addWebApp("Example", "https://example.com/");
        tapSearchRow(settings(id));
        AlertDialog editor = dialog();
        // Switches to the JSON view to paste a lang filter with no type and a radio sort whose
        // last option has an empty value.
        press(editor, DialogInterface.BUTTON_NEUTRAL);
        ((EditText) editor.findViewById(R.id.search_json)).setText("{\"url\":\"" + TEMPLATE + "\",\"filters\":["
                + "{\"id\":\"lang\"},"
                + "{\"id\":\"sort\",\"type\":\"radio\",\"options\":[{\"name\":\"Best\",\"val\":\"best\"},{\"name\":\"Any\",\"val\":\"\"}]}]}");
        // Switching back parses the pasted JSON into the form rows.
        press(editor, DialogInterface.BUTTON_NEUTRAL);

        // Saving is refused while a filter has no type, with the same error on the URL field.
        press(editor, DialogInterface.BUTTON_POSITIVE);
        EditText url = editor.findViewById(R.id.search_text);
        assertEquals(context().getString(R.string.err_invalid_search), url.getError().toString());
        assertTrue(editor.isShowing());

        // Picking the text type for lang makes the form valid.
        row(editor, "lang").findViewWithTag("text").performClick();
        press(editor, DialogInterface.BUTTON_POSITIVE);
        assertFalse(editor.isShowing());
        String stored = new JSONObject(dao().getById(id).getSearchUrl()).getJSONArray("filters").toString();
        // The empty val of the last radio option survives the form round-trip.
        assertTrue(stored, stored.contains("{\"name\":\"Best\",\"val\":\"best\"},{\"name\":\"Any\",\"val\":\"\"}"));
    }

    @Test
    public void dialogFromAMainScreenRowFillsTheTemplateAndOpensTheApp() throws Exception {
        // lang is a text filter with default "en" and no prefix or suffix; sort is a radio filter
        // with Best and New.
        long id = appWithSearch("Example", "https://example.com/", "{\"url\":\"" + TEMPLATE + "\",\"filters\":["
                + "{\"id\":\"lang\",\"type\":\"text\",\"name\":\"Language\",\"default\":\"en\",\"prefix\":\"\",\"suffix\":\"\"},"
                + "{\"id\":\"sort\",\"type\":\"radio\",\"options\":[{\"name\":\"Best\",\"val\":\"best\"},{\"name\":\"New\",\"val\":\"new\"}]}]}");
        // Launched as from the launcher, so the main screen builds its normal list.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        RecyclerView rows = main.findViewById(R.id.main_list);
        waitFor(() -> rows.getChildCount() == 1);
        View searchButton = rows.getChildAt(0).findViewById(R.id.search_button);
        // The row's search button is shown because the app has a search URL.
        assertEquals(View.VISIBLE, searchButton.getVisibility());

        searchButton.performClick();
        AlertDialog search = dialog();
        ((EditText) search.findViewById(R.id.search_text)).setText("red shoes");
        ViewGroup options = search.findViewById(R.id.options);
        // The options container holds an EditText for each text filter and a RadioGroup for each
        // radio filter.
        for (int i = 0; i < options.getChildCount(); i++) {
            if (options.getChildAt(i) instanceof EditText) {
                ((EditText) options.getChildAt(i)).setText("de");
            } else {
                RadioGroup sort = (RadioGroup) options.getChildAt(i);
                // Child 1 of the sort group is "New".
                sort.getChildAt(1).performClick();
            }
        }
        press(search, DialogInterface.BUTTON_POSITIVE);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.parse(WebAppActivity.WEBAPP_URL_PREFIX + id), opened.getData());
        // "red shoes" fills %{search} as "red%20shoes", the typed "de" replaces lang's default,
        // and sort becomes "new". The activity's data is WEBAPP_URL_PREFIX followed by the app id.
        assertEquals("https://example.com/find?q=red%20shoes&lang=de&sort=new", opened.getStringExtra("webapp_url"));
    }

    @Test
    public void dialogRestoredWithItsScreenTakesTheKeyboard() throws Exception {
        // Empty filters: the test only needs a search button and a dialog.
        appWithSearch("Example", "https://example.com/", "{\"url\":\"" + TEMPLATE + "\",\"filters\":[]}");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        RecyclerView rows = main.get().findViewById(R.id.main_list);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.search_button).performClick();
        AlertDialog search = dialog();

        // recreate() destroys and rebuilds the activity, and the dialog is expected to come back
        // with it.
        main.recreate();
        AlertDialog restored = dialog();
        // The restored dialog is a new instance that is showing, not the original one.
        assertTrue(restored != search && restored.isShowing());
        assertEquals(0, restored.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Test
    public void searchScreenFromItsEntryPointOpensThePickedAppAndEndsWithTheDialog() throws Exception {
        appWithSearch("First", "https://first.example/", "{\"url\":\"https://first.example/?s=%{search}\",\"filters\":[]}");
        long second = appWithSearch("Second", "https://second.example/",
                "{\"url\":\"https://second.example/search?q=%{search}&in=%{host}\",\"filters\":[]}");
        dao().addWebApp("No search", "https://plain.example/");
        // Resolves the ACTION_SEARCH intent within this package to confirm that the manifest
        // routes it to SearchActivity.
        Intent entry = new Intent(Intent.ACTION_SEARCH).setPackage(context().getPackageName());
        ResolveInfo target = context().getPackageManager().resolveActivity(entry, 0);
        assertEquals(SearchActivity.class.getName(), target.activityInfo.name);

        Activity activity = Robolectric.buildActivity(SearchActivity.class,
                entry.setClassName(context(), target.activityInfo.name)).setup().get();
        AlertDialog search = dialog();
        RecyclerView grid = search.findViewById(R.id.app_grid);
        // Only the two apps with a search URL are offered; "No search" is left out.
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 1 is Second; the tap makes it the target app.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((EditText) search.findViewById(R.id.search_text)).setText("tea");
        press(search, DialogInterface.BUTTON_POSITIVE);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(WebAppActivity.WEBAPP_URL_PREFIX + second), opened.getData());
        // "tea" fills %{search}, and %{host} gets the host of the app's URL, "second.example".
        assertEquals("https://second.example/search?q=tea&in=second.example", opened.getStringExtra("webapp_url"));
        // The search activity finishes once it has opened the app.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchScreenSendsNothingWithoutASearchPlaceholderAndAnEmptyValueForAClearedFilter() throws Exception {
        // First's template uses %{query} and has no %{search}, so no search can be built for it.
        appWithSearch("First", "https://first.example/", "{\"url\":\"https://first.example/?s=%{query}\",\"filters\":[]}");
        appWithSearch("Second", "https://second.example/", "{\"url\":\"https://second.example/?q=%{search}&lang=%{lang}\","
                + "\"filters\":[{\"id\":\"lang\",\"type\":\"text\",\"name\":\"Language\"}]}");
        Activity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)).setup().get();
        AlertDialog search = dialog();
        EditText text = search.findViewById(R.id.search_text);
        text.setText("tea");
        // With First still picked, the keyboard's search action starts nothing and the dialog
        // stays open.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(search.isShowing());

        RecyclerView grid = search.findViewById(R.id.app_grid);
        // Picking Second shows its lang text field as the first option.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        EditText lang = (EditText) ((ViewGroup) search.findViewById(R.id.options)).getChildAt(0);
        lang.setText("de");
        // lang has no default, so a field that was typed in and then cleared fills the placeholder
        // with an empty string, giving "lang=".
        lang.setText("");
        press(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://second.example/?q=tea&lang=", shadowOf(activity).getNextStartedActivity().getStringExtra("webapp_url"));
    }

    @Test
    public void searchScreenEndsWhenNoAppHasASearchUrl() {
        dao().addWebApp("No search", "https://plain.example/");
        // No app has a search URL, so the activity finishes during setup without offering a
        // dialog.
        Activity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
