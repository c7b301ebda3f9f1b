package app.remoteapp.index;

/**
 * Marker for the listener that is told when an app tile is tapped.
 */
public interface AppTapListener {
}
