package app.presenter;

/**
 * Marker for the views that presenters attach to.
 */
public interface CustomViewHost {
}
