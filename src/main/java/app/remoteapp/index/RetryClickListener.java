package app.remoteapp.index;

import android.view.View;

import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

/**
 * Allow user to retry acquiring app index.
 */
public class RetryClickListener implements View.OnClickListener {

    public final IndexErrorHandler errorHandler;

    // constructor

    public RetryClickListener(IndexErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    // View.OnClickListener interface method

    @Override
    public void onClick(View v) {
        // Reaches the activity through the error handler, so this listener keeps no reference of
        // its own.
        RemoteAppActivity.loadApps(errorHandler.activity);
    }
}
