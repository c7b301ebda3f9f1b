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

import shared.tools.web.launch.BundleFiles;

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

import b.b.k.c_2;
import b.b.k.l;
import b.b.k.o;
import b.q.e.j;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.activity.AboutActivity;
import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import e.m.a.i;

import java.util.Collections;
import java.util.List;

import rx.schedulers.Schedulers;

public class MainActivity extends PresenterActivity<WebappsPresenterContract> implements WebappsView, SearchDialogFragment.SearchCallback {

    public RecyclerView recyclerView;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;

    static {
        o.a(true);
    }

    @Override
    public void onBackPressed() {
        // Both edges are checked, so an open drawer on either side takes the back press before the
        // default handling.
        if (drawerLayout.e(Gravity.START) || drawerLayout.e(Gravity.END)) {
            drawerLayout.b();
        } else {
            f_2.a();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        j itemTouchHelper = new j(new j.d_2() {
            @Override
            public boolean a(RecyclerView recyclerView, RecyclerView.c0 viewHolder, RecyclerView.c0 target) {
                return viewHolder.f_2 == target.f_2;
            }

            @Override
            public boolean b(RecyclerView recyclerView, RecyclerView.c0 viewHolder, RecyclerView.c0 target) {
                int fromPosition = viewHolder.c();
                int toPosition = target.c();
                WebappsPresenter presenter = (WebappsPresenter) MainActivity.this.presenter;
                List<WebApp> webApps = presenter.adapter.items;
                // Moves the item one slot at a time by swapping neighbours, so every row between
                // fromPosition and toPosition shifts by one. For example, moving 1 to 3 swaps
                // (1,2) and then (2,3), and the item ends up at 3. Both positions must be valid
                // indices of items. When they are equal, neither loop runs.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(webApps, i, i + 1);

                        // Both swapped slots get their index as sortOrder, so after the loop every
                        // row from the lower to the higher position has sortOrder equal to its
                        // list index. Rows outside that range keep whatever sortOrder they had
                        // before.
                        webApps.get(i).sortOrder = i;
                        webApps.get(i + 1).sortOrder = i + 1;
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(webApps, i - 1, i);

                        webApps.get(i).sortOrder = i;
                        webApps.get(i - 1).sortOrder = i - 1;
                    }
                }
                // The items list is already reordered before the adapter is called with the same
                // two positions, so the list and the call always describe the same move.
                presenter.adapter.a(fromPosition, toPosition);
                return true;
            }

            @Override
            public void a(RecyclerView.c0 viewHolder, int direction) {
                // This dead end is never reached
            }

            @Override
            public int c(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
                // Drag up and down, no swiping
                return 196611;
            }

            @Override
            public boolean e() {
                // No dragging through long pressing
                return false;
            }

            @Override
            public void a(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
                super.a(recyclerView, viewHolder);
                WebappsPresenter presenter = (WebappsPresenter) MainActivity.this.presenter;
                List<WebApp> webApps = presenter.adapter.items;

                // The whole items list is handed over, not only the moved rows, so every sortOrder
                // written in the move callback is included. Work is scheduled with
                // Schedulers.io(). Failures go to SortSaveErrorHandler with the same presenter.
                e.d_2.a(new i(webApps))
                        .b(Schedulers.io())
                        .a(new WebappSortSaver(presenter), new SortSaveErrorHandler(presenter));
            }
        });

        WebappAdapter.WebappAdapterListener listener = new WebappAdapter.WebappAdapterListener() {
            @Override
            public void onDeleteRequested(final long webAppId) {
                DatabaseHelper databaseHelper = new DatabaseHelper(MainActivity.this);
                // The web app is read again by id from a new DAO each time a delete is requested.
                // The dialog text and the delete then use that fresh copy, not the adapter row.
                final WebApp selectedWebApp = new WebAppDao(databaseHelper, new WebAppFactory(MainActivity.this)).getWebApp(webAppId);
                l.a_2 dialog = new l.a_2(MainActivity.this);
                dialog.a.f = getString(R.string.delete_webapp, selectedWebApp.getName());
                dialog.c(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((WebappsPresenter) presenter).deleteWebApp(MainActivity.this, selectedWebApp);
                        dialog.dismiss();
                    }
                });
                dialog.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.a().show();
            }
        };

        recyclerView = findViewById(R.id.main_list);

        WebappAdapter adapter = new WebappAdapter(this, listener, itemTouchHelper);
        // Enable stable IDs
        if (adapter.a.a()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        adapter.b_4 = true;
        recyclerView.setLayoutManager(new LinearLayoutManager(1, false));
        // Stable IDs are switched on before setAdapter, while the adapter has no registered
        // observers yet. Doing it after this call would reach the exception above.
        recyclerView.setAdapter(adapter);

        // Attach the touch helper to the list
        RecyclerView list = recyclerView;
        RecyclerView attached = itemTouchHelper.r_2;
        // When the helper is already bound to another list, its listeners are removed and its drag
        // state is cleared first, so one helper never stays registered on two lists. Binding the
        // same list twice does nothing.
        if (attached != list) {
            if (attached != null) {
                attached.b((RecyclerView.m) itemTouchHelper);
                itemTouchHelper.r_2.b(itemTouchHelper.B);
                itemTouchHelper.r_2.b((RecyclerView.p) itemTouchHelper);
                for (int index = itemTouchHelper.p.size() - 1; index >= 0; index--) {
                    j.f animation = itemTouchHelper.p.get(0);
                    itemTouchHelper.m.a(itemTouchHelper.r_2, animation.e);
                }
                itemTouchHelper.p.clear();
                itemTouchHelper.x = null;
                itemTouchHelper.y = -1;
                VelocityTracker velocityTracker = itemTouchHelper.t;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    itemTouchHelper.t = null;
                }
                j.e_2 gestureListener = itemTouchHelper.A;
                if (gestureListener != null) {
                    gestureListener.b = false;
                    itemTouchHelper.A = null;
                }
                if (itemTouchHelper.z != null) {
                    itemTouchHelper.z = null;
                }
            }
            itemTouchHelper.r_2 = list;
            if (list != null) {
                Resources resources = list.getResources();
                // These thresholds are read from the newly bound list's resources and context, so
                // they follow that list's display density.
                itemTouchHelper.f = resources.getDimension(b.q.b_2.item_touch_helper_swipe_escape_velocity);
                itemTouchHelper.g = resources.getDimension(b.q.b_2.item_touch_helper_swipe_escape_max_velocity);
                itemTouchHelper.q = ViewConfiguration.get(itemTouchHelper.r_2.getContext()).getScaledTouchSlop();
                itemTouchHelper.r_2.a((RecyclerView.m) itemTouchHelper);
                itemTouchHelper.r_2.a(itemTouchHelper.B);
                itemTouchHelper.r_2.a((RecyclerView.p) itemTouchHelper);
                itemTouchHelper.A = itemTouchHelper.new e_2();
                itemTouchHelper.z = new b.g.l.d_2(itemTouchHelper.r_2.getContext(), itemTouchHelper.A);
            }
        }

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        WebAppDao dao = new WebAppDao(databaseHelper, new WebAppFactory(this.getApplicationContext()));
        WebappsPresenter webappsPresenter = (WebappsPresenter) this.presenter;
        // The move and clear callbacks read presenter.adapter.items, so the adapter must be
        // assigned here before any drag can start.
        webappsPresenter.adapter = adapter;
        webappsPresenter.repository = dao;

        //UI Part

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        a(toolbar);

        //Drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        View header = navigationView.b(0);
        ImageView appIcon = ((ImageView) header.findViewById(R.id.appicon));
        appIcon.setVisibility(View.GONE);
        navigationView.setNavigationItemSelectedListener(new NavigationView.b_2() {
            @Override
            public boolean a(MenuItem item) {
                Intent intent;
                // The first two items return true after starting their activity. The about item
                // starts its activity and then falls through to return false.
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
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUrlDialog();
            }
        });

        recyclerView.a(new RecyclerView.s() {
            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {

                // Only vertical scrolls of more than 10 pixels in one callback act on the button.
                // Smaller movements in either direction leave it unchanged, so slow scrolling does
                // not toggle it back and forth.
                if (dy > 10) {
                    fab.b();
                } else if (dy < -10) {
                    fab.f();
                }
            }
        });
    }


    @Override
    public void onSearchReady(long webAppId, String searchUrl) {
        BundleFiles.openWebApp(this, webAppId, searchUrl);
    }

    @Override
    public void onSearchDismissed() {

    }


    @Override
    public void showUrlDialog() {
        ((WebappsPresenter) this.presenter).showOpenUrlDialog(n());
    }

    @Override
    public WebappsPresenterContract createPresenter() {
        return new WebappsPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();

        c_2 mDrawerToggle = new c_2(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void a(View view) {
                a(1.0F);
                if (e) {
                    b(g);
                }
            }

            @Override
            public void b(View view) {
                a(0.0F);
                if (e) {
                    b(f);
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.a(mDrawerToggle);
        mDrawerToggle.a();
    }

}
