package com.garrevia.unnative.ui.search;

import android.os.Bundle;

import b.b.k.m;
import b.b.k.o;

import support.util.io.files.BundleFiles;
import app.search.config.SearchDialogFragment;

public class SearchActivity extends m implements SearchDialogFragment.SearchCallback {

    static {
        o.a(true);
    }

    @Override
    public void onSearchReady(long appId, String query) {
        BundleFiles.openApp(this, appId, query);
    }

    @Override
    public void onSearchDismissed() {
        // This activity sets no layout of its own, so it ends with the dialog.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause keeps the activity from staying in the back stack once it loses
        // focus.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new dialog is built on every start.
        SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
        Bundle args = new Bundle();
        args.putLong("app_id_key", -1);
        args.putBoolean("show_app_grid_key", true);
        searchDialogFragment.k(args);
        searchDialogFragment.showDialog(n());
    }


}
