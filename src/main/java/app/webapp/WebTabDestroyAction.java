package app.webapp;

import e.l.b_2;

/**
 * Callback that destroys the tab and ignores the value it receives.
 */
public class WebTabDestroyAction implements b_2<Object> {

    public final WebTab tab;

    public WebTabDestroyAction(WebTab tab) {
        this.tab = tab;
    }

    @Override
    public void a(Object ignored) {
        tab.destroy();
    }
}
