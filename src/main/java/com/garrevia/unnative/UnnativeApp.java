package com.garrevia.unnative;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import app.prefs.AppPrefs;

import timber.log.Timber;

public class UnnativeApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new NoOpTree());

        // Replaces the default handler for all threads. An uncaught exception reaches this method
        // instead of the platform's handler.
        // It is logged and then handed on to that handler, which ends the process.
        final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Timber.e(e, "Uncaught error");
                if (platformHandler != null) {
                    platformHandler.uncaughtException(t, e);
                }
            }
        });

        // read the last blacklist refresh times and the refresh interval
        long lastTime = AppPrefs.getLongPref(getApplicationContext(),
                "blacklist_last_refresh_time", 0);

        long lastTryTime = AppPrefs.getLongPref(getApplicationContext(),
                "blacklist_last_refresh_try_time", 0);

        int periodInDays = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("blacklist_refresh_period", 3);
        // Cast to long before multiplying. For example, 3 days is 259,200,000 ms, while 25 days is
        // 2,160,000,000 ms, which would overflow an int.
        long period = (long) periodInDays * 24 * 60 * 60 * 1000;

        long now = System.currentTimeMillis();
        // A period of 0 or less turns refresh off. Attempts are at least 3 hours apart (10,800,000
        // ms), even if the last one failed.
        if (period > 0 && now - lastTime > period && (now - lastTryTime) > 3*3600 *1000) {
            // time to start the blacklist retriever
            AppPrefs.putLongPref(this, "blacklist_last_refresh_try_time", now);
            startService(new Intent(this, BlacklistRetrieverService.class)
                    .setAction("com.garrevia.unnative.ACTION_RETRIEVE_BLACKLIST"));
        }
    }

    /**
     * Discards every message logged through this tree.
     */
    public static class NoOpTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // do nothing
        }
    }
}
