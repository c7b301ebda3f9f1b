/*
 * Stores the attached view in a public field, which is cleared to null on detach.
 */
package app.presenter;

public abstract class BasePresenter<T extends CustomViewHost> implements Presenter<T> {
  public T view;

  @Override
  public void detachView() {
    this.view = null;
  }

  public void attachView(T view) {
    this.view = view;
  }
}
