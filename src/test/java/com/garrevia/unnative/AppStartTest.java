/*
 * Seeds two web apps through the DAO, starts MainActivity with the launcher intent, and waits
 * until the list has bound both rows. It then prints the toolbar title and each row's name and
 * url, and checks the row order and the title.
 */
package com.garrevia.unnative;

import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garrevia.unnative.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app from its launcher intent and prints what the main screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentShowsTheSavedWebApps() throws Exception {
        // Rows are stored before the activity starts, so the first load already contains both.
        dao().addWebApp("Example", "https://example.com/");
        dao().addWebApp("Wikipedia", "https://en.wikipedia.org/");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestSupport.context(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.main_list);
        // The rows are bound after setup returns, so waitFor keeps idling the main looper until
        // both are attached; a count taken at once could be zero.
        waitFor(() -> list.getChildCount() == 2);

        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            TextView url = list.getChildAt(i).findViewById(R.id.url);
            System.out.println("Row " + (i + 1) + ": " + name.getText() + "  " + url.getText());
            rows.append(name.getText()).append(';');
        }
        // The trailing separators make an extra, missing or reordered row change the string; rows
        // are expected in insertion order.
        assertEquals("Example;Wikipedia;", rows.toString());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
    }
}
