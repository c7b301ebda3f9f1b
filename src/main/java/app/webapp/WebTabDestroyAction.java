/*
 * RxJava action that ignores the emitted value and destroys the held tab's favicon and web view.
 */
package app.webapp;

import rx.functions.Action1;

public class WebTabDestroyAction implements Action1<Object> {

    public final WebTab tab;

    public WebTabDestroyAction(WebTab tab) {
        this.tab = tab;
    }

    @Override
    public void call(Object ignored) {
        tab.destroy();
    }
}
