/*
 * View holder base that exposes the card view the adapter's recycle hook clears.
 */
package app.webapp.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
	public abstract View getCardView();
	public BaseViewHolder(View itemView) {
		super(itemView);
	}
}
