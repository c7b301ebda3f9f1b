/*
 * Handles a link opened from outside: onCreate keeps the intent's URI and filters the stored web
 * apps to those whose primary hosts match its host. Several matches go into a grid dialog, and
 * onSelected launches the chosen app on the URI; a single match is launched at once; with none,
 * other installed apps are offered through a chooser and a toast is shown. The stopped flag, set
 * in onStop and cleared in onStart, tells a dismissal caused by onStop, which keeps the activity,
 * from the user's dismissal, which finishes it.
 */
package com.garrevia.unnative.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.BundleFiles;

import app.webapp.DatabaseHelper;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.icons.WebAppFactory;
import app.webapp.ui.BaseListAdapter;
import app.webapp.ui.WebappGridAdapter;
import app.webapp.ui.WebappSelectionListener;
import app.webapp.ui.WebappViewHolder;

import com.garrevia.unnative.R;

import java.util.ArrayList;
import java.util.List;

public class OpenWithActivity extends AppCompatActivity implements WebappSelectionListener {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public AlertDialog dialog;
    public Uri uri;
    public boolean stopped = false;

    @Override
    public void onSelected(WebApp webapp) {
        // Dismissing while stopped is false lets the dismiss listener finish the activity as the
        // web app is launched.
        dialog.dismiss();

        String targetUrl = uri.toString();
        BundleFiles.launchWebApp(this, webapp.id, targetUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopped = false;

        uri = getIntent().getData();
        WebAppDao webAppDao = new WebAppDao(new DatabaseHelper(getApplicationContext()), new WebAppFactory(getApplicationContext()));
        List<WebApp> allWebapps = webAppDao.getAllSortedByOrder();

        // filter the webapps by URL primary host match
        final List<WebApp> webapps = filterByHost(allWebapps);

        if (webapps.size() > 1) {
            // show our webapp selector
            final RecyclerView recycler = new RecyclerView(this);

            BaseListAdapter<WebApp, WebappViewHolder> adapter = new WebappGridAdapter(this, false, this);
            adapter.updateItems(webapps);
            recycler.setAdapter(adapter);

            // Starts with one column; the real span count is set after the first layout, once the
            // grid's width is known.
            final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            recycler.setLayoutManager(layoutManager);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(recycler);

            builder.setMessage(R.string.open_with);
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
            dialog = builder.create();
            dialog.show();

            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once, so the span count is computed a single time from the first
                    // measured width.
                    recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // get the span count
                    int viewWidth = (int) (recycler.getMeasuredWidth() / getResources().getDisplayMetrics().density);
                    // The measured width in pixels is converted to dp first; for example, 1080 px
                    // at density 3.0 gives 360 dp, which is passed with the app count and 96.
                    layoutManager.setSpanCount(BundleFiles.gridSpanCount(webapps.size(), 96, viewWidth));
                }
            });
        } else if (webapps.size() == 1) {
            // there is only one, so that's what we launch with
            finish();

            // finish() above only requests the close, so onCreate carries on and the launch below
            // still runs from this context.
            WebApp webApp = webapps.get(0);
            String targetUrl = uri.toString();
            BundleFiles.launchWebApp(this, webApp.id, targetUrl);
        } else {
            // offer other apps to handle this URL
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            List<Intent> targetIntents = new ArrayList<>();
            // On API 23 and later MATCH_ALL is used, so the query is not limited to default
            // matches; older releases use MATCH_DEFAULT_ONLY.
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY));
            for (ResolveInfo ri : activities) {
                // This app's own activities are left out, so the chooser cannot send the link back
                // here.
                if (! ri.activityInfo.packageName.equals(getPackageName())) {
                    targetIntents.add(new Intent(intent).setPackage(ri.activityInfo.packageName));
                }
            }
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            // With an empty Intent as EXTRA_INTENT, the chooser lists only the per-package intents
            // passed as initial intents.
            chooserIntent.putExtra(Intent.EXTRA_INTENT, new Intent());
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Open with");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Intent[targetIntents.size()]));
            startActivity(chooserIntent);

            Toast.makeText(this, R.string.no_suitable_app, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public List<WebApp> filterByHost(List<WebApp> webApps) {
        List<WebApp> filtered = new ArrayList<>();
        // A URI without a host gives null here, and that null is passed to hostMatches as it is.
        String host = uri.getHost();

        for (WebApp webApp: webApps) {
            if (BundleFiles.hostMatches(host, webApp.getPrimaryHosts())) {
                filtered.add(webApp);
            }
        }

        return filtered;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from a stop, the dialog that onStop dismissed is shown again, and the user's
        // dismissal finishes the activity again.
        stopped = false;
        // dialog stays null when fewer than two apps matched, so nothing is shown in that case.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;

        // stopped is set before this dismissal, so the listener sees it and keeps the activity
        // alive.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
