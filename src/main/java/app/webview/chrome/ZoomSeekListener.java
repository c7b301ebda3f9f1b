/*
 * Previews text zoom while the seek bar moves, using the same progress + 50 mapping, so progress
 * 30 gives 80%, without saving it.
 */
package app.webview.chrome;

import android.widget.SeekBar;

public class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
	public final BrowserPresenter presenter;

	public ZoomSeekListener(BrowserPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		presenter.setFontSize(progress + 50, false);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
