package app.webapp.ui;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

public class FullscreenFragment extends androidx.fragment.app.DialogFragment {
	/**
	 * A dialog restored with its activity is shown again without setupFullscreen: onStart then
	 * makes it focusable, so its fields can be typed in.
	 */
	public boolean restored;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restored = savedInstanceState != null;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (restored) {
			getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	public void setupFullscreen(FragmentManager fragmentManager) {
		show(fragmentManager, null);
		this.getParentFragmentManager().executePendingTransactions();
		// Copy the activity's system UI visibility before making the dialog focusable
		getDialog().getWindow().getDecorView().setSystemUiVisibility(this.getActivity().getWindow().getDecorView().getSystemUiVisibility());
		// Clearing this flag must come after the copy so the dialog adopts the activity's
		// fullscreen state.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
