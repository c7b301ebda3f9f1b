package app.webapp;

import timber.log.Timber;

import e.l.b_2;

/**
 * Error callback. The value it receives must be a Throwable, which it logs.
 */
public class TabDestroyErrorAction implements b_2 {

    public TabDestroyErrorAction(WebTab tab) {
    }

    @Override
    public void a(Object o) {
        final Throwable t = (Throwable) o;
        Timber.d.b(t, "Error destroying tab state");
    }

}
