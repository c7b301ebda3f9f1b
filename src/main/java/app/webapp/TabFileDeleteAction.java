/*
 * RxJava action that ignores the emitted value and deletes the tab's saved-state file from tabDir,
 * for the timestamp given at construction, if that file exists.
 */
package app.webapp;

import java.io.File;

import rx.functions.Action1;

public class TabFileDeleteAction implements Action1<Object> {

    public final WebTab tab;
    public final File tabDir;
    public final long timestamp;

    public TabFileDeleteAction(WebTab tab, File tabDir, long timestamp) {
        this.tab = tab;
        this.tabDir = tabDir;
        this.timestamp = timestamp;
    }

    @Override
    public void call(Object ignored) {
        tab.deleteSavedState(tabDir, timestamp);
    }

}
