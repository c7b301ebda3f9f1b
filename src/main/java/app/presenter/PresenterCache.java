/*
 * Holds presenters by integer id in one static instance, so recreated activities can find them.
 */
package app.presenter;

import androidx.collection.SimpleArrayMap;

public class PresenterCache {
  public static PresenterCache instance = new PresenterCache();
  public SimpleArrayMap<Integer, Presenter> presenters = new SimpleArrayMap<>();
  public int nextId = 0;
}
