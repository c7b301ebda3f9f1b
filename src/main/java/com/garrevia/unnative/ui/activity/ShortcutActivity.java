/*
 * Lets the user pick a stored web app and pins a home-screen shortcut for it. onCreate loads every
 * app once and attaches each one's preferences profile. onStart builds a fresh dialog on every
 * start, either a grid of apps or a message when there are none, and onStop dismisses it. The
 * stopped flag, set in onStop and cleared in onStart, keeps that dismissal from finishing the
 * activity, while a dismissal by the user or by onSelected finishes it.
 */
package com.garrevia.unnative.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.BundleFiles;

import app.webapp.DatabaseHelper;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.icons.ShortcutPublisher;
import app.icons.WebAppFactory;
import app.webapp.ui.BaseListAdapter;
import app.webapp.ui.WebappGridAdapter;
import app.webapp.ui.WebappSelectionListener;
import app.webapp.ui.WebappViewHolder;

import com.garrevia.unnative.R;

import java.util.List;

public class ShortcutActivity extends AppCompatActivity implements WebappSelectionListener {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public AlertDialog dialog;
    public List<WebApp> webapps;
    public boolean stopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopped = false;

        WebAppDao webAppDao = new WebAppDao(new DatabaseHelper(getApplicationContext()), new WebAppFactory(getApplicationContext()));
        List<WebApp> webapps = webAppDao.query(null, null, null, null);

        //Pre-Load profile
        for (WebApp webApp : webapps) {
            // Each app's profile is filled in here, once for each create, rather than on every
            // onStart.
            webApp.profile = webAppDao.settingsStore.createAppPrefs(webApp.id);
        }

        // Kept in the field so each onStart can rebuild the dialog from the same list without
        // querying again.
        this.webapps = webapps;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A restart builds a new dialog, whose dismissal must finish the activity again.
        stopped = false;

        // These are final so the layout listener can capture them; both branches assign them,
        // setting them to null when there is no grid to lay out.
        final GridLayoutManager layoutManager;
        final RecyclerView recycler;

        if (webapps.size() > 0) {
            // show our webapp selector
            recycler = new RecyclerView(this);

            BaseListAdapter<WebApp, WebappViewHolder> adapter = new WebappGridAdapter(this, false, this);
            adapter.updateItems(webapps);
            recycler.setAdapter(adapter);

            layoutManager = new GridLayoutManager(this, 1);
            recycler.setLayoutManager(layoutManager);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(recycler);

            builder.setMessage(R.string.shortcut_to);
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // close/destroy the main activity when the dialog is dismissed
                    if (!stopped) {
                        finish();
                    }
                }
            };
            builder.setOnDismissListener(dismissListener);
            // A new dialog replaces the field on every start; the previous one was already
            // dismissed by onStop.
            dialog = builder.create();
            dialog.show();
        } else {
            // no webapps, show message
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_app_saved);

            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // close/destroy the main activity when the dialog is dismissed
                    if (!stopped) {
                        finish();
                    }
                }
            };
            builder.setOnDismissListener(dismissListener);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.show();

            recycler = null;
            layoutManager = null;
        }


        // The span count is computed only for the grid branch, after the first layout, with the
        // width in dp; for example, 1080 px at density 3.0 is 360 dp.
        if (recycler != null) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first, so the count is set once for each dialog.
                    recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // get the span count
                    int viewWidth = (int) (recycler.getMeasuredWidth() / getResources().getDisplayMetrics().density);
                    layoutManager.setSpanCount(BundleFiles.gridSpanCount(webapps.size(), 96, viewWidth));
                }
            });
        }
    }

    @Override
    public void onSelected(WebApp webapp) {
        // The shortcut is pinned before the dismissal, and because stopped is false, the dismiss
        // listener then finishes the activity.
        new ShortcutPublisher(this).pinShortcut(webapp);

        dialog.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set before dismissing, so the dismiss listener leaves the activity running.
        stopped = true;

        // onStart always assigns dialog before any onStop, so it is never null here.
        dialog.dismiss();
    }
}
