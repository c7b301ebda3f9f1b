package app.core;

import java.util.Set;

/**
 * Tells the domain tree's rows the dialog's current filter state.
 */
public interface FilterChecker {

    /**
     * True while the dialog is in blacklist mode.
     */
    boolean isLocked();

    /**
     * The app's primary hosts, shown green in the tree.
     */
    Set<String> getPrimaryHosts();
}
