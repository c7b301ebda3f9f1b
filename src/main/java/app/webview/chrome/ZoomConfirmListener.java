/*
 * Saves the chosen zoom when the dialog button is pressed: progress 0 gives 50% text zoom, 100
 * gives 150%, applied with commit set.
 */
package app.webview.chrome;

import android.content.DialogInterface;
import android.widget.SeekBar;

public class ZoomConfirmListener implements DialogInterface.OnClickListener {
	public final BrowserPresenter presenter;
	public final SeekBar seekBar;

	public ZoomConfirmListener(BrowserPresenter presenter, SeekBar seekBar) {
		this.presenter = presenter;
		this.seekBar = seekBar;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		presenter.setFontSize(seekBar.getProgress() + 50, true);
	}
}
