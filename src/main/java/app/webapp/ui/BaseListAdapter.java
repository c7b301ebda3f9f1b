/*
 * Base RecyclerView adapter that keeps its own item list. It reconciles that list with a new one
 * by sending a notification per removed, inserted or moved item instead of refreshing everything.
 * Items are matched with equals through indexOf.
 */
package app.webapp.ui;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<V, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
  public Context context;
  public List<V> items;

  public BaseListAdapter(Context context) {
    this.items = new ArrayList<>();
    this.context = context;
  }

  @Override
  public void onViewRecycled(K holder) {
    super.onViewRecycled(holder);
    holder.getCardView().clearAnimation();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * The first pass walks backward so that removing index i does not shift the indices still to be
   * visited. For example, current A,B,C and new C,A: B is removed, then C moves from 1 to 0,
   * leaving C,A. The given list is read but not kept.
   */
  public void updateItems(List<V> items) {
    // Remove
    for (int i = this.items.size() - 1; i >= 0; i--) {
      if (indexOf(items, this.items.get(i)) < 0) {
        this.items.remove(i);
        notifyItemRangeRemoved(i, 1);
      }
    }

    // Add & move
    for (int i = 0; i < items.size(); i++) {
      V item = items.get(i);
      int position = indexOf(this.items, item);
      if (position < 0) {
        this.items.add(i, item);
        notifyItemRangeInserted(i, 1);
      } else if (position != i) {
        this.items.add(i, this.items.remove(position));
        notifyItemMoved(position, i);
      }
    }
  }

  /**
   * value must be non-null, since equals is called on it. Returns -1 when no element matches.
   */
  public final int indexOf(List<V> list, V value) {
    for (int i = 0; i < list.size(); i++) {
      if (value.equals(list.get(i))) {
        return i;
      }
    }
    return -1;
  }
}
