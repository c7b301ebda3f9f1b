package app.webapp.ui;

import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

public class FullscreenFragment extends androidx.fragment.app.DialogFragment {
	public void setupFullscreen(FragmentManager transaction) {
		show(transaction, null);
		FragmentManager ft = this.getParentFragmentManager();
		ft.executePendingTransactions();
		// Copy the activity's system UI visibility before making the dialog focusable
		getDialog().getWindow().getDecorView().setSystemUiVisibility(this.getActivity().getWindow().getDecorView().getSystemUiVisibility());
		// Clearing this flag must come after the copy so the dialog adopts the activity's
		// fullscreen state.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
