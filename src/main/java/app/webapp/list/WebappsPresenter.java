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

import b.j.d.q;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import rx.schedulers.Schedulers;

import shared.launch.webapp.bundle.BundleFiles;

import timber.log.Timber;

/**
 * The Presenter for WebappsView
 */
public class WebappsPresenter extends BasePresenter implements WebappsPresenterContract {

    public WebAppDao repository;
    public WebappAdapter adapter;
    public e.i loadSubscription;

    @Override
    public void attachView(Object attachedView) {
        WebappsView webappsView = (WebappsView) attachedView;
        super.attachView(webappsView);

        // An earlier load subscription is handled before the field is overwritten, so re-attaching
        // does not drop the old one unhandled.
        if(loadSubscription != null && !loadSubscription.a()) {
            loadSubscription.b();
        }

        // Rows come back in ascending sort_order, are mapped to WebApp objects on a new thread,
        // and go to WebappListHandler or WebappListErrorHandler.
        loadSubscription = ((ReactiveDatabase) repository.database)
                .query("webapp", null, null, null, null, null, "sort_order ASC", null, null, 300)
                .c(new WebAppCursorMapper(repository))
                .b(Schedulers.newThread())
                .a(e.j.b.a.a())
                .a(new WebappListHandler(this, webappsView), new WebappListErrorHandler(this));

    }

    @Override
    public void detachView() {
        if(loadSubscription != null && !loadSubscription.a()) {
            loadSubscription.b();
        }
        view = null;
    }

    /**
     * Opens the details dialog for one webapp, with its app grid turned off.
     */
    public void openWebappDetails(long webappId, q fragmentManager) {
        SearchDialogFragment searchDialog = new SearchDialogFragment();
        Bundle argsBundle = new Bundle();
        argsBundle.putLong("app_id_key", webappId);
        argsBundle.putBoolean("show_app_grid_key", false);
        searchDialog.k(argsBundle);
        searchDialog.a(fragmentManager);
    }

    public void launchWebapp(Context context, long webappId) {
        BundleFiles.launch(
                context, webappId, null);
    }

    public void showOpenUrlDialog(q fragmentManager) {
        OpenUrlDialog openUrlDialog = new OpenUrlDialog();
        openUrlDialog.a(fragmentManager, "open_url");
    }

    /**
     * Deletes the database row, then the favicon, shortcut, saved tab state and per-webapp
     * preferences, all on the io scheduler. If a step throws, the later steps are skipped and the
     * error is only logged.
     */
    public void deleteWebapp(final Context context, final WebApp webapp) {
        new e.m.e.l<>(webapp).b(Schedulers.io()).a(new e.l.b() {
            @Override
            public void a(Object o) {
                WebApp webapp = (WebApp) o;
                webapp.dao.deleteById(webapp.id);

                // Example: id 42 gives <cacheDir>/favicon-42.png below.
                long webappId = webapp.id;

                // delete favicon if there is one
                File faviconFile = new File(context.getCacheDir().getPath()
                        + "/favicon-" + webappId + ".png");
                if(faviconFile.exists()) {
                    faviconFile.delete();
                }

                // ShortcutManager exists from API 25, hence greater than N. The shortcut id is the
                // webapp id as a decimal string.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    ShortcutManager mgr = context.getSystemService(ShortcutManager.class);
                    mgr.disableShortcuts(Collections.singletonList(Long.toString(webappId)));
                }

                // A webapp with no tabs has nothing to clean up, and tab JSON that does not parse
                // is skipped.
                Set<String> tabs = webapp.getTabs();
                if(tabs == null) {
                    tabs = new HashSet<>();
                }
                for(String tabJson : tabs) {
                    WebTab tab = WebTab.fromJson(tabJson);
                    if(tab != null) {
                        tab.deleteSavedState(context.getFilesDir(), webapp.id);
                    }
                }

                // Cleared first so that any cached preferences instance is also empty once its
                // file is gone.
                webapp.profile.editor.clear();
                webapp.profile.editor.apply();

                // deleteSharedPreferences needs API 24. Older versions delete
                // <dataDir>/shared_prefs/<id>.xml directly, for example 42.xml.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context.deleteSharedPreferences(Long.toString(webappId));
                } else {
                    String sharedPrefsFilename = context.getFilesDir().getParent()
                            + "/shared_prefs/" + Long.toString(webappId) + ".xml";
                    File sharedPrefsFile = new File(sharedPrefsFilename);
                    if(!sharedPrefsFile.delete()) {
                        Timber.d.e("shared prefs could not be deleted");
                    }
                }
            }
        }, new e.l.b() {
            @Override
            public void a(Object o) {
                Throwable throwable = (Throwable) o;
                Timber.d.b(throwable, "Error deleting  webapp %s", webapp.getDisplayName());
            }
        });
    }
}
