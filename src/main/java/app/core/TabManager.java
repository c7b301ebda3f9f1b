/*
 * Keeps the tabs of one web app. It loads them from the app's saved JSON strings in order, shows
 * them through a list adapter whose clicks select or close tabs, and tracks which tab is current.
 * Selecting a tab builds its web view through the presenter on first use, either restoring saved
 * state from a file or loading the URL, and otherwise resumes the existing view. Closing a tab
 * detaches its view, renumbers and re-parents the remaining tabs, picks the next current tab, and
 * clears stored files in the background. presenter must be set to a BrowserPresenter before tabs
 * are selected, closed or given fetched titles, because each of these casts it.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import app.icons.TitleFetcher;
import app.ui.list.ListItemAdapter;
import app.ui.list.TabWebView;
import app.util.BundleFiles;
import app.webapp.TabDestroyErrorAction;
import app.webapp.TabFileDeleteAction;
import app.webapp.WebApp;
import app.webapp.WebTab;
import app.webapp.WebTabDestroyAction;
import app.webview.chrome.BrowserPresenter;

import com.garrevia.unnative.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class TabManager {
    public WebApp webApp;
    public List<WebTab> tabs = new ArrayList<>();
    public Context context;
    public ListItemAdapter adapter;

    public WebTab currentTab;
    public WebEventListener presenter;

    public TabManager(WebApp webApp, Context context) {
        this.webApp = webApp;
        this.context = context;

        // A null saved set counts as empty, and strings that fromJson cannot parse are skipped.
        Set<String> saved = webApp.getTabs();
        if (saved == null)
            saved = new HashSet<>();

        for (String json : saved) {
            WebTab tab = WebTab.fromJson(json);
            if (tab != null)
                this.tabs.add(tab);
        }

        // Sorts ascending by order, so the list index matches the saved order.
        Collections.sort(tabs, (first, second) -> first.getOrder() - second.getOrder());

        ListItemAdapter.ItemListener listener = new ListItemAdapter.ItemListener() {
            @Override
            public void onItemClick(int id, String url) {
                selectTab(id);
            }

            @Override
            public void onActionClick(int id, String url) {
                closeTab(id);
            }
        };

        // The adapter shares this tabs list, so changes made here appear after
        // notifyDataSetChanged.
        this.adapter = new ListItemAdapter(context, R.layout.drawer_item, tabs, listener, webApp.id);
    }

    public void selectTab(int id) {
        // Choosing the tab that is already current returns early only if it has a web view.
        // Otherwise the old view is paused and detached before the new one is attached.
        if (currentTab != null && currentTab.webView != null) {
            if (currentTab.id == id)
                return;

            currentTab.webView.onPause();
            ((BrowserPresenter) presenter).removeTabView(currentTab.webView);
        }

        // id must belong to a listed tab, because getTab returns null otherwise and the next line
        // dereferences it.
        final WebTab tab = getTab(id);
        if (tab.webView == null) {
            TabWebView tabView = ((BrowserPresenter) this.presenter).createTabView(context, id);

            // The view takes the tab id as its view id.
            tabView.setId(tab.id);
            tabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tabView.setVisibility(View.VISIBLE);
            tab.webView = tabView;

            File filesDir = context.getFilesDir();
            Bundle state = null;

            // Saved state is read only when the web app allows it and has a real id. The file is
            // named "wv-<app id>-<tab id>", for example "wv-3-2" for app 3, tab 2.
            if (!webApp.isAlwaysLoadFresh() && webApp.id != -1) {
                String fileName = "wv-" + webApp.id + "-" + tab.id;
                File stateFile = new File(filesDir, fileName);

                if (stateFile.exists()) {
                    FileInputStream in = null;

                    try {
                        in = new FileInputStream(stateFile);
                        Parcel parcel = Parcel.obtain();
                        // The byte array is sized to the whole file, and a single read call fills
                        // it.
                        byte[] bytes = new byte[(int) in.getChannel().size()];
                        in.read(bytes, 0, bytes.length);
                        parcel.unmarshall(bytes, 0, bytes.length);
                        parcel.setDataPosition(0);

                        state = parcel.readBundle(ClassLoader.getSystemClassLoader());

                        state.putAll(state);
                        parcel.recycle();
                    } catch (FileNotFoundException fie) {
                        //Fails, can't read file, or file is already deleted
                        Timber.d(fie, "Unable to read bundle from storage");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The state file is deleted in every outcome, so a saved state is restored
                        // at most once.
                        stateFile.delete();
                        BundleFiles.closeQuietly(in);
                    }
                }

                boolean restored = false;

                if (state != null) {
                    if (tab.webView != null) {
                        Timber.d("webview state restored");
                        tab.webView.restoreState(state);
                        restored = true;
                    }
                }

                // Without a restored bundle, the tab loads its stored URL.
                if (!restored)
                    ((BrowserPresenter) this.presenter).loadUrl(tabView, tab.url);
            } else {
                ((BrowserPresenter) this.presenter).loadUrl(tabView, tab.url);
            }

            // With no attached screen, the view is built and kept on the tab but not added
            // anywhere.
            if (((BrowserPresenter) this.presenter).view != null)
                ((BrowserPresenter) this.presenter).view.addTabView(tabView);
        } else {
            tab.webView.onResume();

            if (((BrowserPresenter) this.presenter).view != null)
                ((BrowserPresenter) this.presenter).view.addTabView(tab.webView);
        }

        ((BrowserPresenter) presenter).notifyTitle(currentTab, tab);
        // notifyTitle runs first so it still receives the previous current tab along with the new
        // one.
        setCurrentTab(tab.id);
    }

    /**
     * id must match a listed tab, because getTab returns null otherwise and its webView is read
     * next.
     */
    public void closeTab(int id) {
        WebTab tab = getTab(id);

        ((BrowserPresenter) this.presenter).removeTabView(tab.webView);
        List<WebTab> peers = new ArrayList<>();
        int toRemove = -1;
        int parentId = -1;

        // Records the closed tab's index and parent so both can be used after removal.
        for (int j = 0; j < this.tabs.size(); j++) {
            if (this.tabs.get(j).id == id) {
                parentId = this.tabs.get(j).parentId;
                toRemove = j;
                break;
            }
        }

        if (toRemove >= 0) {
            this.tabs.remove(toRemove);
            // Orders are renumbered from 0, and children of the closed tab move to its parent. For
            // example, closing tab 5 whose parent is 2 makes tab 5's children children of 2.
            for (int j = 0; j < this.tabs.size(); j++) {
                this.tabs.get(j).order = j;

                if (this.tabs.get(j).parentId == id) {
                    this.tabs.get(j).parentId = parentId;
                }
            }
        }

        // currentTab must be set here. An empty list finishes the activity, and a known parent is
        // selected next. Otherwise the previous neighbour is chosen: removing index 3 selects
        // index 2, and removing index 0 selects the tab that moved into index 0.
        if (currentTab.id == id) {
            if (tabs.isEmpty()) {
                ((BrowserPresenter) this.presenter).view.finishActivity();
            } else if (parentId > -1) {
                this.selectTab(parentId);
            } else {
                WebTab nextTab = null;
                if (!peers.isEmpty()) {
                    nextTab = peers.get(0);
                } else {
                    int next = toRemove - 1;
                    if (next < 0)
                        next = 0;

                    nextTab = this.tabs.get(next);
                }

                this.selectTab(nextTab.id);
            }
        }

        // File cleanup runs only for app ids above 0. It runs on the IO scheduler, and the destroy
        // or error action then runs on the main thread.
        if (webApp.id > 0) {
            File filesDir = context.getFilesDir();
            long appId = this.webApp.id;

            Observable.just(null)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new TabFileDeleteAction(tab, filesDir, appId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new WebTabDestroyAction(tab), new TabDestroyErrorAction(tab));
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Linear search that returns null when no tab has the id.
     */
    public WebTab getTab(int tabId) {
        for (int j = 0; j < this.tabs.size(); j++) {
            if (this.tabs.get(j).id == tabId) {
                return this.tabs.get(j);
            }
        }

        return null;
    }

    public void setCurrentTab(int id) {
        // The previous current tab gets isHidden false and the new one true. id must exist,
        // because getTab returns null otherwise.
        if (currentTab != null) {
            currentTab.isHidden = false;
        }
        currentTab = getTab(id);
        currentTab.isHidden = true;

        this.adapter.notifyDataSetChanged();
    }

    /**
     * The id search starts at the first tab's id, or 1 if there are none, and counts up until no
     * tab uses it. For example, ids [3, 4, 1] try 3 and 4 and settle on 5. Ids below the starting
     * point are never reused.
     */
    public int addTab(final String url, int parentId, boolean fetchTitle) {
        final int newId;

        if (this.tabs.size() > 0)
            newId = this.tabs.get(0).id;
        else
            newId = 1;

        // The labelled continue restarts the scan after each increment. The outer for has no
        // condition and leaves only through the return.
        search:
        for (int k = newId; ; ) {
            for (WebTab existing : this.tabs) {
                if (existing.id == k) {
                    k++;
                    continue search;
                }
            }

            final int tabId = k;

            if (fetchTitle) {
                // The title is set from a background thread, and only the adapter refresh goes
                // through runCallableOnUiThread. A null or empty title leaves the placeholder in place.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The network fetch runs on its own thread, and an IOException is only
                            // logged.
                            String title = TitleFetcher.fetchTitle(url);

                            if (title == null || title.isEmpty())
                                return;

                            for (WebTab existing : tabs) {
                                if (existing.id == tabId) {
                                    existing.title = title;

                                    // a screen left before the title came has no view to refresh
                                    if (((BrowserPresenter) presenter).view == null)
                                        break;
                                    ((BrowserPresenter) presenter).view.runCallableOnUiThread(new Callable() {
                                        @Override
                                        public Object call() {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    });

                                    break;
                                }
                            }
                        } catch (IOException e) {
                            Timber.e(e, "Could not extract title");
                        }
                    }
                };
                t.start();
            }

            // The new tab gets a single-space placeholder title and an order equal to the old list
            // size, which places it last.
            this.tabs.add(new WebTab(k, url, " ", this.tabs.size(), parentId));

            // The string forms are saved under "tabs" only for an app with a positive id and a
            // profile. apply writes asynchronously.
            Set<String> saved = new LinkedHashSet<>();
            for (WebTab t : this.tabs) {
                saved.add(t.toString());
            }

            if (webApp.id > 0 && webApp.profile != null) {
                webApp.profile.editor.putStringSet("tabs", saved);
                webApp.profile.editor.apply();
            }

            this.adapter.notifyDataSetChanged();

            return k;
        }
    }

    /**
     * Returns each tab's toString form, the same form addTab saves. The HashSet drops the tab
     * order.
     */
    public Set<String> getTabUrls() {
        Set<String> urls = new HashSet<>();

        for (int i = 0; i < this.tabs.size(); i++) {
            urls.add(this.tabs.get(i).toString());
        }

        return urls;
    }
}
