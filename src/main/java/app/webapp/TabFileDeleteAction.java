package app.webapp;

import java.io.File;

import e.l.b_2;

/**
 * Deletes the tab's saved state file. The timestamp must be the one used when the state was saved.
 */
public class TabFileDeleteAction implements b_2<Object> {

    public final WebTab tab;
    public final File tabDir;
    public final long timestamp;

    public TabFileDeleteAction(WebTab tab, File tabDir, long timestamp) {
        this.tab = tab;
        this.tabDir = tabDir;
        this.timestamp = timestamp;
    }

    @Override
    public void a(Object ignored) {
        tab.deleteSavedState(tabDir, timestamp);
    }

}
