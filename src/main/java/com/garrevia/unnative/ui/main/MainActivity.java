/*
 * Shows the user's saved web apps in a vertical list that can be reordered by dragging, and hosts
 * the navigation drawer, toolbar and add button. onCreate builds the adapter, touch helper and
 * item listener, then gives the adapter and a WebAppDao to the WebappsPresenter, which later
 * handles launching, details, deletion and the open-URL dialog. Dragging reorders the adapter's
 * in-memory list and renumbers sortOrder. When the drag ends, every item is sent on the io
 * scheduler to the sort saver. onStart replaces the drawer toggle so that only one listens to the
 * drawer.
 */
package com.garrevia.unnative.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.BundleFiles;

import app.presenter.PresenterActivity;

import app.search.config.SearchDialogFragment;

import app.icons.WebAppFactory;

import app.webapp.DatabaseHelper;
import app.webapp.WebAppDao;
import app.webapp.WebApp;

import app.webapp.list.SortSaveErrorHandler;
import app.webapp.list.WebappAdapter;
import app.webapp.list.WebappSortSaver;
import app.webapp.list.WebappsPresenter;
import app.webapp.list.WebappsPresenterContract;
import app.webapp.list.WebappsView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.activity.AboutActivity;
import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import rx.Observable;

import java.util.Collections;
import java.util.List;

import rx.schedulers.Schedulers;

public class MainActivity extends PresenterActivity<WebappsPresenterContract> implements WebappsView, SearchDialogFragment.SearchCallback {

    public RecyclerView recyclerView;
    /**
     * toolbar and drawerLayout are set in onCreate and read again in every onStart to build a new
     * drawer toggle, so onStart depends on onCreate having run first.
     */
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * The toggle added at the latest start, removed at the next one.
     */
    public ActionBarDrawerToggle drawerToggle;

    static {
        // Runs once when the class loads, before any instance exists, so vector drawables
        // referenced from resources can be inflated by every screen created afterwards.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back closes whichever drawer is open, start or end side, and only reaches the default
        // handling when both are closed.
        if (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // A row may only be dropped over a row of the same view type, so items never cross
                // into a section drawn with another layout.
                return viewHolder.getItemViewType() == target.getItemViewType();
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Both positions come from the live adapter, so the list being edited is the same
                // one the adapter draws.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                WebappsPresenter presenter = (WebappsPresenter) MainActivity.this.presenter;
                List<WebApp> webApps = presenter.adapter.items;
                // Moving one step at a time shifts every row in between by one. For example, a
                // drag from 1 to 3 swaps (1,2) then (2,3), so the dragged item lands at 3 and the
                // former items at 2 and 3 move up to 1 and 2. After each swap, both touched items
                // get sortOrder equal to their new index.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(webApps, i, i + 1);

                        webApps.get(i).sortOrder = i;
                        webApps.get(i + 1).sortOrder = i + 1;
                    }
                } else {
                    // The upward case mirrors this. A drag from 3 to 1 swaps (2,3) then (1,2),
                    // again writing each moved item's index into its sortOrder.
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(webApps, i - 1, i);

                        webApps.get(i).sortOrder = i;
                        webApps.get(i - 1).sortOrder = i - 1;
                    }
                }
                // Only the view is told about the move here; the new order lives in memory until
                // clearView saves it.
                presenter.adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // This dead end is never reached
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag up and down, no swiping
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // No dragging through long pressing
                return false;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // clearView runs when a dragged row is released, so saving happens once per drag
                // rather than on every step of onMove.
                super.clearView(recyclerView, viewHolder);
                WebappsPresenter presenter = (WebappsPresenter) MainActivity.this.presenter;
                List<WebApp> webApps = presenter.adapter.items;

                // Every item in the list is emitted, not just the moved ones, and the work runs on
                // the io scheduler so database writes stay off the main thread. Failures go to
                // SortSaveErrorHandler instead of crashing the stream.
                Observable.from(webApps)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new WebappSortSaver(presenter), new SortSaveErrorHandler(presenter));
            }
        });

        WebappAdapter.WebappAdapterListener listener = new WebappAdapter.WebappAdapterListener() {
            @Override
            public void launchWebApp(long webAppId) {
                ((WebappsPresenter) presenter).launchWebapp(MainActivity.this, webAppId);
            }

            @Override
            public void openWebappDetails(long webAppId) {
                ((WebappsPresenter) presenter).openWebappDetails(webAppId, getSupportFragmentManager());
            }

            @Override
            public void deleteWebapp(final long webAppId) {
                // The app is loaded by id so its display name can appear in the confirmation
                // title. Nothing is deleted until OK is pressed, and Cancel only closes the
                // dialog.
                DatabaseHelper databaseHelper = new DatabaseHelper(MainActivity.this);
                final WebApp selectedWebApp = new WebAppDao(databaseHelper, new WebAppFactory(MainActivity.this)).getById(webAppId);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.delete_webapp, selectedWebApp.getDisplayName()));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((WebappsPresenter) presenter).deleteWebapp(MainActivity.this, selectedWebApp);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        };

        recyclerView = findViewById(R.id.main_list);

        // The adapter gets the same touch helper the callbacks above belong to, along with the
        // listener that routes row actions to the presenter.
        WebappAdapter adapter = new WebappAdapter(this, listener, itemTouchHelper);
        // Enable stable IDs
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Stable IDs are switched on before setAdapter, while the adapter has no registered
        // observers yet. Doing it after this call would throw an IllegalStateException.
        recyclerView.setAdapter(adapter);
        // showEmpty is undone here: once rows arrive (a save while this screen lives), the text goes.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Any insertion, whatever its position or count, hides the empty text.
                findViewById(R.id.empty).setVisibility(View.GONE);
            }
        });

        // Attach the touch helper to the list
        // When the helper is already bound to another list, its listeners are removed and its drag
        // state is cleared first, so one helper never stays registered on two lists. Binding the
        // same list twice does nothing.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The presenter's adapter and repository are plain fields set after the presenter exists.
        // The touch callbacks and listener read presenter.adapter only when events fire, so they
        // see this adapter.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        WebAppDao dao = new WebAppDao(databaseHelper, new WebAppFactory(this.getApplicationContext()));
        WebappsPresenter webappsPresenter = (WebappsPresenter) this.presenter;
        webappsPresenter.adapter = adapter;
        webappsPresenter.repository = dao;

        //UI Part

        //Toolbar
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        //Drawer
        drawerLayout = findViewById(R.id.drawer);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        // The first header view holds the app icon, profile image and name. The icon is hidden,
        // and the profile image gets only a background colour.
        View header = navigationView.getHeaderView(0);
        ImageView appIcon = header.findViewById(R.id.appicon);
        appIcon.setVisibility(View.GONE);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Intent intent;
                // Each matching entry starts its screen and returns true so the drawer marks the
                // item as handled. Ids not listed return false.
                switch (item.getItemId()) {
                    case R.id.menu_get_webapps:
                        intent = new Intent(MainActivity.this, RemoteAppActivity.class);
                        startActivity(intent);
                        return true;
                    case R.id.menu_settings:
                        intent = new Intent(MainActivity.this, MainPreferenceActivity.class);
                        startActivity(intent);
                        return true;
                    case R.id.menu_item_about:
                        intent = new Intent(MainActivity.this, AboutActivity.class);
                        startActivity(intent);
                    default:
                        return false;
                }
            }
        });

        ((ImageView) header.findViewById(R.id.profile_image))
                .setBackgroundColor(getResources().getColor(R.color.primary_dark));
        ((TextView) header.findViewById(R.id.appname)).setText(R.string.app_name);

        //FAB
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUrlDialog();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Small scrolls within 10 pixels either way leave the button as it is. For
                // example, dy of 5 changes nothing, 12 hides it and -12 shows it again.
                if (dy > 10) {
                    fab.hide();
                } else if (dy < -10) {
                    fab.show();
                }
            }
        });
    }


    @Override
    public void onSearchReady(long webAppId, String searchUrl) {
        // The chosen web app is opened directly at the search URL built by the dialog.
        BundleFiles.launchWebApp(this, webAppId, searchUrl);
    }

    @Override
    public void onSearchDismissed() {

    }


    @Override
    public void showEmpty() {
        // Only shows the empty text; the adapter observer registered in onCreate hides it again
        // once rows are inserted.
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
    }

    @Override
    public void showUrlDialog() {
        ((WebappsPresenter) this.presenter).showOpenUrlDialog(getSupportFragmentManager());
    }

    @Override
    public WebappsPresenterContract createPresenter() {
        // Every cast of presenter to WebappsPresenter in this class relies on this method
        // returning that type.
        return new WebappsPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new toggle is built on each start because it is tied to the current toolbar and
        // drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer);

        // Without this removal, each stop and start would leave one more toggle registered on the
        // drawer.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = toggle;
        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match whether the drawer is open right now, which
        // matters when the screen is started again with the drawer left open.
        toggle.syncState();
    }

}
