/*
 * Tests the About screen and the licences list it opens. They find views by their visible text,
 * tap them as a user would, and read the intents the activity started from its shadow. find
 * searches the view tree depth-first. tapBackArrow clicks the toolbar's image buttons and expects
 * the screen to finish.
 */
package com.garrevia.unnative.about;

import static com.garrevia.unnative.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.activity.AboutActivity;
import com.garrevia.unnative.ui.activity.LibsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * "About" from the drawer and the licences screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    /** The view showing this text, or null. */
    private static TextView find(View view, String text) {
        // Compares the whole text exactly, so a partial or differently worded label is not found;
        // the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the toolbar's back arrow and checks that the screen closes. */
    private static void tapBackArrow(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child is clicked, which reaches the navigation arrow without
            // needing its id.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // isFinishing turns true as soon as finish() is called, so the looper need not run first.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutPageShowsItsEntriesSharesTheAppAndOpensTheLicences() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(context(), AboutActivity.class)).setup().get();
        View page = about.findViewById(R.id.layout_root);
        assertNotNull(((ImageView) page.findViewById(mehdi.sakout.aboutpage.R.id.image)).getDrawable());
        // The literal "Version 1.0" must equal the label exactly, so a version change breaks this
        // lookup.
        assertNotNull(find(page, "Version 1.0"));
        assertNotNull(find(page, about.getString(mehdi.sakout.aboutpage.R.string.about_contact_us)));
        assertNotNull(find(page, about.getString(mehdi.sakout.aboutpage.R.string.about_play_store)));

        // a tap on an entry's text lands on its row
        ((View) find(page, about.getString(R.string.share_app)).getParent()).performClick();
        // getNextStartedActivity removes the oldest recorded start, so each read takes the next
        // intent in order.
        Intent share = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(about.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));

        ((View) find(page, about.getString(R.string.licenses_and_attributions)).getParent()).performClick();
        Intent licences = shadowOf(about).getNextStartedActivity();
        // Only the target class is checked, not extras or flags.
        assertEquals(LibsActivity.class.getName(), licences.getComponent().getClassName());
        tapBackArrow(about);
    }

    @Test
    public void tappingALibraryOpensItsUrlInABrowser() {
        LibsActivity libs = Robolectric.buildActivity(LibsActivity.class,
                new Intent(context(), LibsActivity.class)).setup().get();
        // The ListView is the root layout's first child. Index 1 is the second row laid out, which
        // is expected to be RxJava.
        ListView list = (ListView) ((ViewGroup) libs.findViewById(R.id.layout_root)).getChildAt(0);
        View row = list.getChildAt(1);
        assertEquals("RxJava/ReactiveX", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        row.performClick();
        Intent browser = shadowOf(libs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The library's url becomes the VIEW intent's data, to be opened by any browser.
        assertEquals("https://github.com/ReactiveX/RxJava", browser.getDataString());
        tapBackArrow(libs);
    }
}
