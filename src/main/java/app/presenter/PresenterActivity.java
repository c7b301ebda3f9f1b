/*
 * Keeps an activity's presenter alive across recreation by storing it in PresenterCache under an
 * id saved in the instance state. The view is attached in onStart and detached in onStop. The
 * cache entry is removed on destroy unless the state was saved first.
 */
package app.presenter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SimpleArrayMap;

/**
 * Activity that keeps its presenter in {@link PresenterCache} while it is being recreated.
 *
 * @param <T> presenter type.
 */
public abstract class PresenterActivity<T extends Presenter> extends AppCompatActivity
  implements CustomViewHost {

  public int presenterId = -1;
  public boolean stateSaved;
  public T presenter;

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    if (savedState != null) this.presenterId = savedState.getInt("presenterId");
    // Ids start at 1, so both -1 and the 0 that getInt returns for a missing key mean there is no
    // cached presenter.
    if (this.presenterId > 0) {
      this.presenter = (T) PresenterCache.instance.presenters.get(this.presenterId);
    }
    // Also reached when the saved id has no entry in the cache.
    if (this.presenter == null) {
      this.presenter = createPresenter();
      PresenterCache cache = PresenterCache.instance;
      cache.presenters.put(++cache.nextId, this.presenter);
      this.presenterId = cache.nextId;
    }
  }

  public abstract T createPresenter();

  @Override
  public void onDestroy() {
    super.onDestroy();
    // the presenter is kept when the state was saved for recreation
    if (!this.stateSaved) {
      SimpleArrayMap<Integer, Presenter> presenters = PresenterCache.instance.presenters;
      if (presenters != null) {
        presenters.remove(Integer.valueOf(this.presenterId));
      }
      this.presenterId = -1;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared on resume, so a later destroy without a save removes the presenter.
    this.stateSaved = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("presenterId", this.presenterId);
    super.onSaveInstanceState(outState);
    this.stateSaved = true;
  }

  @Override
  public void onStart() {
    super.onStart();
    this.presenter.attachView(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    this.presenter.detachView();
  }
}
