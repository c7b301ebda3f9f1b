package app.webapp.ui;

import android.view.WindowManager;

import b.j.d.q;

public class FullscreenFragment extends b.j.d.c_2 {
	public void setupFullscreen(q transaction) {
		a(transaction, null);
		q ft = this.s();
		ft.d(true);
		ft.j();
		// Copy the activity's system UI visibility before making the dialog focusable
		F0().getWindow().getDecorView().setSystemUiVisibility(this.g().getWindow().getDecorView().getSystemUiVisibility());
		// Clearing this flag must come after the copy so the dialog adopts the activity's
		// fullscreen state.
		F0().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
