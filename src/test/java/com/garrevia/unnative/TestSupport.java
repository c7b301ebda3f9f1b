/*
 * Static helpers for the Robolectric tests: the application context, a fresh WebAppDao over the
 * app's database helper, and a polling wait that drives the main looper.
 */
package com.garrevia.unnative;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.icons.WebAppFactory;
import app.webapp.DatabaseHelper;
import app.webapp.WebAppDao;

import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: the app's own DAO, and waiting for work that the app moves to other threads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static WebAppDao dao() {
        // Each call builds a new DAO; the tests rely on each one seeing rows written through the
        // others.
        return new WebAppDao(new DatabaseHelper(context()), new WebAppFactory(context()));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs posted main-thread work, such as results sent back from background
            // threads, before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }
}
