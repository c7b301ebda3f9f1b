/*
 * Touch listener for a row's drag handle: on a finger-down event it asks the owning adapter's
 * ItemTouchHelper to start dragging this row's view holder.
 */
package app.webapp.list;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Starts dragging a webapp row when its drag handle is touched
 */
public class DragTouchListener implements View.OnTouchListener {
    public final WebappAdapter.WebappViewHolder holder;

    public DragTouchListener(final WebappAdapter.WebappViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            holder.getWebappAdapter().itemTouchHelper.startDrag(holder);
        }
        // Returning false leaves the touch unconsumed, so other handlers still receive it.
        return false;
    }
}
