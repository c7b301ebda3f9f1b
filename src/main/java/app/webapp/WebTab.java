/*
 * Holds one browser tab's identity, page data and web view, and saves or clears that view's state
 * in a file named from a timestamp and the tab id. toString and fromJson convert the tab's id,
 * title, url, order and parent id to and from a JSON string. saveState writes the view's state on
 * the IO scheduler and then destroys the tab on the main thread, so the view is gone after a
 * successful save. deleteSavedState removes the same file.
 */
package app.webapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;

import app.ui.list.TabWebView;
import app.util.BundleFiles;
import rx.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.schedulers.Schedulers;

import timber.log.Timber;

public class WebTab {

    public int id;
    public int parentId;
    public String title;
    public String url;
    public int order;
    public Bitmap favicon;
    public boolean isHidden;
    public TabWebView webView;
    public List<Pair<String, Boolean>> resourceUrls = new ArrayList<>();
    public boolean isLoading = false;

    public WebTab(int id, String url, String title, int order, int parentId) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.order = order;
        this.parentId = parentId;
    }

    /**
     * Nulls both fields after releasing them, so a second call does nothing and saveState's
     * background write can tell the tab was destroyed.
     */
    public void destroy() {
        if (favicon != null) {
            favicon.recycle();
            favicon = null;
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WebTab)) {
            return false;
        } else {
            WebTab other = (WebTab) obj;
            // True for the same instance or the same id; title, url and view are not compared.
            return super.equals(other) || id == other.id;
        }
    }

    public void deleteSavedState(File appDir, long timestamp) {
        // Must match the name saveState writes. Example: timestamp 1000 and id 7 give "wv-1000-7".
        String tabStateFileName = "wv-" + timestamp + "-" + id;
        File savedState = new File(appDir, tabStateFileName);
        if (savedState.exists()) {
            savedState.delete();
        }
    }

    /**
     * webView must be non-null on entry, because its state is captured into the bundle on the
     * calling thread before any scheduler switch. The file write is skipped if destroy ran before
     * the IO step. On success destroy runs on the main thread; on failure only an error is logged
     * and the tab stays intact.
     */
    public void saveState(final File appDir, final long timestamp) {
        Bundle bundle = new Bundle(ClassLoader.getSystemClassLoader());
        webView.saveState(bundle);

        Observable.just(bundle)
            .subscribeOn(Schedulers.io())
            .doOnNext(state -> {
                if (webView != null) {
                    BundleFiles.saveBundle(appDir, state, "wv-" + timestamp + "-" + id);
                }
            })
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(ignored -> {
                destroy();
            }, t -> {
                Timber.e(t, "Error saving tab state");
            });
    }

    public void addResourceUrl(Pair<String,Boolean> url) {
        resourceUrls.add(url);
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("title", title);
            json.put("url", url);
            json.put("order", order);
            json.put("parent", parentId);
        } catch (JSONException ex) {
            Timber.e(ex, "Error writing WebTab object");
        }

        return json.toString();
    }

    /**
     * All five keys are required. A missing key or bad JSON gives null.
     * The title is the exception: toString leaves out a null title, and it then reads as empty.
     */
    public static WebTab fromJson(String jsonString) {
        WebTab tab = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            if (!json.has("title")) {
                json.put("title", "");
            }
            tab = new WebTab(json.getInt("id"), json.getString("url"), json.getString("title"), json.getInt("order"), json.getInt("parent"));
        } catch (JSONException ex) {
            Timber.e(ex, "Error reading WebTab object");
        }

        return tab;
    }

    /**
     * Same capture as saveState, but the bundle is returned directly, with no file written and no
     * destroy.
     */
    public final Bundle captureState() {
        Bundle bundle = new Bundle(ClassLoader.getSystemClassLoader());
        webView.saveState(bundle);
        return bundle;
    }

}
