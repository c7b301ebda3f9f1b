package app.remoteapp.index;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * Handle error while trying to acquire app index.
 */
public class IndexErrorHandler implements Action1<Throwable> {

    /**
     * Public so RetryClickListener can reach the activity to start a reload.
     */
    public final RemoteAppActivity activity;

    // constructor

    public IndexErrorHandler(RemoteAppActivity activity) {
        this.activity = activity;
    }

    // Action1 interface method

    @Override
    public void call(Throwable error) {
        // Input must be a Throwable. The spinner is hidden first so it does not stay behind the
        // indefinite Snackbar, which stays until retried or dismissed.
        // hide progress spinner
        RemoteAppActivity.getProgressBar(activity).setVisibility(View.GONE);
        // Offer the possibility to retry.
        Snackbar
            .make(
                activity.gridContainer,
                R.string.app_index_could_not_get,
                Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.app_index_retry, new RetryClickListener(this))
            .show();
        Timber.e(error, "Error getting app index");
    }
}
