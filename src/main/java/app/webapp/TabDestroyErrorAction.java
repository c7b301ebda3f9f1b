/*
 * RxJava error callback that casts its argument to Throwable and logs it as a failure destroying
 * tab state.
 */
package app.webapp;

import timber.log.Timber;

import rx.functions.Action1;

public class TabDestroyErrorAction implements Action1 {

    public TabDestroyErrorAction(WebTab tab) {
    }

    @Override
    public void call(Object error) {
        final Throwable t = (Throwable) error;
        Timber.e(t, "Error destroying tab state");
    }

}
