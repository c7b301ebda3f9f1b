/*
 * Takes shared text and a subject and opens them in a stored web app by filling that app's share
 * URL template. onCreate URL-encodes EXTRA_TEXT and EXTRA_SUBJECT into sharedText and
 * sharedSubject. An id from a direct-share target launches that app at once; otherwise every app
 * with a share URL is offered in a grid dialog, and onSelected fills the template for the chosen
 * app. With no such app a message dialog is shown; each dialog's dismissal finishes the activity,
 * and so does onPause.
 */
package com.garrevia.unnative.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import app.icons.WebAppFactory;
import app.webapp.ui.BaseListAdapter;
import app.webapp.ui.WebappGridAdapter;
import app.webapp.ui.WebappSelectionListener;
import app.webapp.ui.WebappViewHolder;

import com.garrevia.unnative.R;

import java.util.List;

import timber.log.Timber;

public class ShareActivity extends AppCompatActivity implements WebappSelectionListener {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    
    public AlertDialog dialog;
    /**
     * Stays empty unless an ACTION_SEND with a text/ type carries EXTRA_TEXT; the value kept here
     * is already URL-encoded.
     */
    public String sharedText = "";
    /**
     * Stays empty unless an ACTION_SEND with a non-null type carries EXTRA_SUBJECT; the value kept
     * here is URL-encoded.
     */
    public String sharedSubject = "";

    @Override
    public void onSelected(WebApp webapp) {
        dialog.dismiss();

        String shareUrl = webapp.getShareUrl();
        // %{host} becomes the host of the app's own URL, %{url} the encoded shared text and
        // %{text} the encoded subject. For example, a shared text of a b&c turns %{url} into
        // a%20b%26c, so its space and ampersand do not split the template's query.
        String targetUrl = shareUrl
                .replace("%{host}", Uri.parse(webapp.url).getHost())
                .replace("%{url}", sharedText)
                .replace("%{text}", sharedSubject)
                ;

        BundleFiles.launchWebApp(this, webapp.id, targetUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Defaults to -1 when absent; only ids above zero, as sent by the share-sheet targets,
        // take the direct path.
        long shareWebappId = intent.getLongExtra("share_webapp_id", -1);

        WebAppDao webAppDao = new WebAppDao(new DatabaseHelper(this), new WebAppFactory(getApplicationContext()));

        // prepare the text
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Timber.d("text: %s", intent.getStringExtra(Intent.EXTRA_TEXT));
            if (type.startsWith("text/") && intent.hasExtra(Intent.EXTRA_TEXT)) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Uri.encode gives null for a null extra, and the next line turns that back into
                // an empty string.
                sharedText = Uri.encode(sharedText);
                if (sharedText == null) sharedText = "";
            }

            if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
                Timber.d("subject: %s", intent.getStringExtra(Intent.EXTRA_SUBJECT));
                sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                sharedSubject = Uri.encode(sharedSubject);
                if (sharedSubject == null) sharedSubject = "";
            }
        }


        // The direct path uses the same token replacement as onSelected and shows no dialog.
        if (shareWebappId > 0) {
            // start the share directly
            WebApp webApp = webAppDao.getById(shareWebappId);
            BundleFiles.launchWebApp(this, shareWebappId,
                    webApp.getShareUrl()
                            .replace("%{host}", Uri.parse(webApp.url).getHost())
                            .replace("%{url}", sharedText)
                            .replace("%{text}", sharedSubject)
                            );
            finish();
        } else {

            final List<WebApp> webapps = webAppDao.getWithShareUrl();

            if (webapps.size() > 0) {
                // show our webapp selector
                final RecyclerView recycler = new RecyclerView(this);

                BaseListAdapter<WebApp, WebappViewHolder> adapter = new WebappGridAdapter(this, false, this);
                adapter.updateItems(webapps);
                recycler.setAdapter(adapter);

                final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
                recycler.setLayoutManager(layoutManager);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(recycler);

                builder.setMessage(R.string.share_to);
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal, including the one in onSelected, finishes the activity.
                        finish();
                    }
                };
                builder.setOnDismissListener(dismissListener);
                dialog = builder.create();
                dialog.show();

                recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // get the span count
                        int viewWidth = (int) (recycler.getMeasuredWidth() / getResources().getDisplayMetrics().density);
                        // Uses the same conversion as the other pickers: measured pixels divided
                        // by density gives dp; for example, 720 px at density 2.0 is 360 dp.
                        layoutManager.setSpanCount(BundleFiles.gridSpanCount(webapps.size(), 96, viewWidth));
                    }
                });
            } else {
                // no webapps, show message
                AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                builder.setMessage(R.string.no_app_share);

                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // close/destroy the main activity when the dialog is dismissed
                        finish();
                    }
                };
                builder.setOnDismissListener(dismissListener);
                // OK only dismisses the dialog; the dismiss listener then finishes the activity.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity finishes whenever it loses the foreground, so leaving the picker or
        // launching a web app ends it instead of leaving it in the back stack.
        finish();
    }
}
