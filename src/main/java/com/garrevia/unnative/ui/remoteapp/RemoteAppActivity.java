/*
 * Shows a searchable grid of web apps listed in a remote JSON index, and imports the configuration
 * of whichever app is tapped. Each onStart starts a thread that calls loadApps, which reads the
 * index address from the default shared preferences and passes it through an Rx chain of fetch,
 * parse, extract, list-parse and group-by-category stages; the result reaches AppCategoryRenderer
 * on the main thread, and any failure reaches IndexErrorHandler. Typing in the search box filters
 * the allApps list into filteredApps and swaps the main view for the grid. A tap fetches the app's
 * config text on its own thread, then hands it to MainPreferenceActivity.importWebApp on the UI
 * thread.
 */
package com.garrevia.unnative.ui.remoteapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.webapp.WebappIndexEntry;
import app.remoteapp.index.AppCategoryRenderer;
import app.remoteapp.index.AppGridAdapter;
import app.remoteapp.index.AppGroupByCategory;
import app.remoteapp.index.AppListParser;
import app.remoteapp.index.AppTapListener;
import app.remoteapp.index.AppsArrayExtractor;
import app.remoteapp.index.IndexErrorHandler;
import app.remoteapp.index.JsonObjectParser;
import app.remoteapp.index.RemoteAppFetcher;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.main.MainPreferenceActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

import timber.log.Timber;

public class RemoteAppActivity extends AppCompatActivity {

    /**
     * The tap listener that AppTileClickListener casts the tile's listener to.
     */
    public interface AppTapHandler extends AppTapListener {
        void onAppTapped(WebappIndexEntry entry);
    }

    public Toolbar toolbar;
    public SearchView searchView;
    public View mainView;
    public RecyclerView recyclerView;
    public AppGridAdapter adapter;
    public List<WebappIndexEntry> allApps;
    public List<WebappIndexEntry> filteredApps;
    public AppTapListener appClickListener;
    public ProgressBar progressBar;
    public LinearLayout gridContainer;

    static {
        // AppCompatDelegate.setCompatVectorFromResourcesEnabled is a process-wide switch, so it is
        // set once when the class loads rather than per instance.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public RemoteAppActivity() {
        // Both lists exist from construction, so the adapter and the search filter never see null
        // even before any index has loaded.
        allApps = new ArrayList<>();
        filteredApps = new ArrayList<>();
    }

    /**
     * Runs on a background thread: fetches the remote app index and shows the result.
     */
    public static void loadApps(final RemoteAppActivity activity) {
        activity.progressBar.setVisibility(View.VISIBLE);
        SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String defaultIndex = "https://webapps.example/index.json";
        // If the "remote_app_index_path" preference was never set, the built-in index address is
        // used.
        final String indexUrl = pref.getString("remote_app_index_path", defaultIndex);

        // Each stage receives the previous stage's output and is given the activity. Because of
        // subscribeOn(Schedulers.newThread()), the network read runs on a thread of its own;
        // observeOn then moves the result and any error back to the main thread. An exception in
        // any stage skips the remaining maps and goes to IndexErrorHandler.
        Observable.just(indexUrl)
                .map(new RemoteAppFetcher(activity))
                .map(new JsonObjectParser(activity))
                .map(new AppsArrayExtractor(activity))
                .map(new AppListParser(activity))
                .map(new AppGroupByCategory(activity))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AppCategoryRenderer(activity),
                        new IndexErrorHandler(activity));
    }

    /**
     * A static entry point to readUrl; the tap handler calls it from its worker thread.
     */
    public static String fetchIndex(RemoteAppActivity activity, String url) throws IOException {
        return activity.readUrl(url);
    }

    /**
     * Reads the whole resource; lines are joined without separators.
     */
    public final String readUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        // InputStreamReader is built without a charset, so it decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
        StringBuilder buffer = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            buffer.append(line);

        reader.close();
        return buffer.toString();
    }

    public static ProgressBar getProgressBar(RemoteAppActivity activity) {
        return activity.progressBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_app_activity);

        toolbar = findViewById(R.id.app_bar);
        toolbar.setTitle(R.string.get_webapps);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchView = findViewById(R.id.app_search);
        mainView = findViewById(R.id.main_view);
        recyclerView = findViewById(R.id.search_grid);
        searchView.setIconifiedByDefault(false);


        // AppGridAdapter receives this listener, so it is what each tile's tap reaches.
        appClickListener = new AppTapHandler() {
            @Override
            public void onAppTapped(final WebappIndexEntry entry) {
                Thread fetchThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String appJson;

                        try {
                            appJson = fetchIndex(RemoteAppActivity.this, entry.config);
                        } catch (IOException e) {
                            // A failed read is logged and an empty string is still passed on, so
                            // importWebApp is called even when nothing was fetched.
                            appJson = "";
                            Timber.e(e, "Unable read remote index file");
                        }

                        final String appJsonFinal = appJson;
                        // Only the network read stays on the worker thread; the import is posted
                        // to the UI thread.
                        RemoteAppActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainPreferenceActivity.importWebApp(RemoteAppActivity.this,
                                        RemoteAppActivity.this,
                                        appJsonFinal);
                            }
                        });
                    }
                });
                fetchThread.start();
            }
        };


        adapter = new AppGridAdapter(this, appClickListener);
        // filteredApps is still empty here, so the grid stays blank until a non-empty query fills
        // it.
        adapter.updateItems(filteredApps);
        recyclerView.setAdapter(adapter);
        // ROW with WRAP lays tiles out left to right and starts a new line when a row is full.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this, FlexDirection.ROW, FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);
        progressBar = findViewById(R.id.toolbarProgressBar);
        progressBar.setIndeterminate(true);
        gridContainer = findViewById(R.id.app_grid_container);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Clearing the query only swaps the views back; filteredApps keeps its last
                // contents.
                if (TextUtils.isEmpty(query)) {
                    recyclerView.setVisibility(View.GONE);
                    mainView.setVisibility(View.VISIBLE);
                } else {
                    filteredApps.clear();
                    for (WebappIndexEntry entry : allApps) {
                        // Case-insensitive substring match on name or id: the query "Ma" becomes
                        // "ma", which matches a name such as "Gmail" because "gmail" contains
                        // "ma".
                        if (entry.name.toLowerCase().contains(query.toLowerCase()) ||
                                entry.id.toLowerCase().contains(query.toLowerCase()))
                            filteredApps.add(entry);
                    }
                    adapter.updateItems(filteredApps);
                    mainView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Returning true marks the text change as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit to SearchView's default handling, because
                // filtering already happens as the user types.
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        progressBar.setVisibility(View.VISIBLE);
        // The index is fetched again on every onStart, for example each time the user returns to
        // this screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadApps(RemoteAppActivity.this);
            }
        }).start();


    }
}
