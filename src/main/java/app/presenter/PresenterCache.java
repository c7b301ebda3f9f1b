package app.presenter;

import b.e.h;

public class PresenterCache {
  public static PresenterCache instance = new PresenterCache();
  public h<Integer, Presenter> presenters = new h<>();
  /**
   * Last id handed out; it is incremented before use, so ids start at 1.
   */
  public int nextId = 0;
}
