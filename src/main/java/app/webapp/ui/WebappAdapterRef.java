/*
 * Selector that lets holders and click listeners reach the owning grid adapter's selected
 * position.
 */
package app.webapp.ui;

public class WebappAdapterRef implements WebappGridAdapter.Selector {
	public final WebappGridAdapter adapter;
	public WebappAdapterRef(WebappGridAdapter adapter) {
		this.adapter = adapter;
	}
	public int getSelectedPosition() {
		return adapter.selectedPosition;
	}
}
