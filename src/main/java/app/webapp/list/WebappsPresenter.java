/*
 * Presenter for the webapp list. While a view is attached, it keeps a reactive query of the webapp
 * table ordered by sort_order, whose results go to the adapter and view through WebappListHandler.
 * It also opens the details and open-URL dialogs, launches webapps, and deletes a webapp with its
 * stored per-app data on an IO thread. The repository and adapter fields must be set before
 * attachView: repository is used at once, and the adapter when results arrive.
 */
package app.webapp.list;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;

import app.database.rx.ReactiveDatabase;
import app.presenter.BasePresenter;
import app.ui.dialog.OpenUrlDialog;
import app.search.config.SearchDialogFragment;
import app.webapp.WebApp;
import app.webapp.WebAppCursorMapper;
import app.webapp.WebAppDao;
import app.webapp.WebTab;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import app.util.BundleFiles;

import timber.log.Timber;

/**
 * The Presenter for WebappsView
 */
public class WebappsPresenter extends BasePresenter<WebappsView> implements WebappsPresenterContract {

    public WebAppDao repository;
    public WebappAdapter adapter;
    public rx.Subscription loadSubscription;

    @Override
    public void attachView(WebappsView webappsView) {
        super.attachView(webappsView);

        // Without this, a second attachView with no detach in between would leave the earlier
        // query subscribed and sending results to the old view.
        if(loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }

        // The repository's database must be a ReactiveDatabase or the cast throws; cursors are
        // mapped to webapps on a new thread and delivered on the main thread, where the handler
        // touches the adapter and view.
        loadSubscription = ((ReactiveDatabase) repository.database)
                .queryReactive("webapp", null, null, null, null, null, "sort_order ASC", null, null, 300)
                .map(new WebAppCursorMapper(repository))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new WebappListHandler(this, webappsView), new WebappListErrorHandler(this));

    }

    @Override
    public void detachView() {
        // Unsubscribing first stops further list results from reaching the handler, which holds
        // the view it was given directly.
        if(loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        view = null;
    }

    public void openWebappDetails(long webappId, FragmentManager fragmentManager) {
        SearchDialogFragment searchDialog = new SearchDialogFragment();
        Bundle argsBundle = new Bundle();
        argsBundle.putLong("app_id_key", webappId);
        // Opens the dialog for this one app with the app grid turned off, both passed as fragment
        // arguments.
        argsBundle.putBoolean("show_app_grid_key", false);
        searchDialog.setArguments(argsBundle);
        searchDialog.setupFullscreen(fragmentManager);
    }

    public void launchWebapp(Context context, long webappId) {
        BundleFiles.launchWebApp(
                context, webappId, null);
    }

    public void showOpenUrlDialog(FragmentManager fragmentManager) {
        OpenUrlDialog openUrlDialog = new OpenUrlDialog();
        openUrlDialog.show(fragmentManager, "open_url");
    }

    public void deleteWebapp(final Context context, final WebApp webapp) {
        // Every step below runs on an IO thread and finishes after this method returns; an
        // exception at any step skips the remaining steps and goes to the error callback.
        rx.Observable.just(webapp).subscribeOn(Schedulers.io()).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object item) {
                WebApp webapp = (WebApp) item;
                // Uses the dao held by the webapp object itself; the later steps need only the
                // in-memory webapp, so they still work after the row is gone.
                webapp.dao.deleteById(webapp.id);

                long webappId = webapp.id;

                // delete favicon if there is one
                File faviconFile = new File(context.getCacheDir().getPath()
                        + "/favicon-" + webappId + ".png");
                // The name is built from the cache dir and the id, for example id 42 gives
                // favicon-42.png; when no such file exists the step is skipped.
                if(faviconFile.exists()) {
                    faviconFile.delete();
                }

                // Strictly greater than N, so this runs only from API 25, where ShortcutManager
                // exists; shortcuts are identified by the webapp id as a string.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                    shortcutManager.disableShortcuts(Collections.singletonList(Long.toString(webappId)));
                }

                Set<String> tabs = webapp.getTabs();
                // A webapp with no saved tabs is treated as an empty set, so the loop does
                // nothing.
                if(tabs == null) {
                    tabs = new HashSet<>();
                }
                for(String tabJson : tabs) {
                    WebTab tab = WebTab.fromJson(tabJson);
                    // Tab entries that fail to parse yield null and are skipped; each parsed tab
                    // deletes its saved state under the files dir for this webapp.
                    if(tab != null) {
                        tab.deleteSavedState(context.getFilesDir(), webapp.id);
                    }
                }

                // The profile preferences are cleared and applied before the preferences named
                // after the id are deleted below.
                webapp.profile.editor.clear();
                webapp.profile.editor.apply();

                // deleteSharedPreferences exists from API 24; older versions delete
                // shared_prefs/<id>.xml under the app data directory, found as the parent of the
                // files dir, and only log if that fails.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context.deleteSharedPreferences(Long.toString(webappId));
                } else {
                    String sharedPrefsFilename = context.getFilesDir().getParent()
                            + "/shared_prefs/" + Long.toString(webappId) + ".xml";
                    File sharedPrefsFile = new File(sharedPrefsFilename);
                    if(!sharedPrefsFile.delete()) {
                        Timber.w("shared prefs could not be deleted");
                    }
                }
            }
        }, new rx.functions.Action1() {
            @Override
            public void call(Object error) {
                Throwable throwable = (Throwable) error;
                Timber.e(throwable, "Error deleting  webapp %s", webapp.getDisplayName());
            }
        });
    }
}
