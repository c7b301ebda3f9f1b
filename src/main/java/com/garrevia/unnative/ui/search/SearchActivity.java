/*
 * Hosts nothing but a full-screen search dialog. Each onStart creates a SearchDialogFragment with
 * no app chosen (id -1) and the app grid shown, and this activity receives its callbacks. A ready
 * search launches the chosen web app with the search URL; dismissing the dialog or pausing the
 * activity finishes it.
 */
package com.garrevia.unnative.ui.search;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.util.BundleFiles;
import app.search.config.SearchDialogFragment;

public class SearchActivity extends AppCompatActivity implements SearchDialogFragment.SearchCallback {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onSearchReady(long webAppId, String searchUrl) {
        BundleFiles.launchWebApp(this, webAppId, searchUrl);
    }

    @Override
    public void onSearchDismissed() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause ends the activity as soon as the user leaves it.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
        Bundle args = new Bundle();
        args.putLong("app_id_key", -1);
        args.putBoolean("show_app_grid_key", true);
        searchDialogFragment.setArguments(args);
        searchDialogFragment.setupFullscreen(getSupportFragmentManager());
    }


}
