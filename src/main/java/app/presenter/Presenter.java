package app.presenter;

/**
 * Interface between view and business logic.
 *
 * @param <T> view type.
 */
public interface Presenter<T> {

  /**
   * Called whenever previously attached view is not attached to this presenter anymore. Used to
   * remove references to view.
   */
  void detachView();

  /**
   * Called when new view is bound to this presenter.
   *
   * @param view new view bound to presenter.
   */
  void attachView(T view);
}
