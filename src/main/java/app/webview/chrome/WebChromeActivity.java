/*
 * Base activity that hosts tab web views and implements BrowserView with Android UI: toasts,
 * intents, JavaScript and HTTP auth dialogs, SSL dialogs built by the presenter, and a fullscreen
 * overlay for web custom views such as video. showCustomView places the custom view in a black
 * container on the window's decor view and remembers the previous fullscreen state, which
 * hideCustomView restores; customView, customViewContainer and customViewCallback are set on show
 * and cleared by a full hide. Back moves through the current tab's history or closes that tab.
 * Subclasses supply the container that holds the tab views.
 */
package app.webview.chrome;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import app.presenter.PresenterActivity;
import app.ui.list.TabWebView;
import app.webapp.WebTab;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import com.garrevia.unnative.R;

import java.util.concurrent.Callable;

import timber.log.Timber;

public abstract class WebChromeActivity extends PresenterActivity<BrowserContract> implements BrowserView {
	/**
	 * Last state applied by setFullscreen; onResume applies it again.
	 */
	public boolean fullscreen;
	/**
	 * Fullscreen state from before a custom view was shown, restored when it is hidden.
	 */
	public boolean previousFullscreen;
	/**
	 * Non-null while a custom view is shown; a second show request is refused while it is set.
	 */
	public View customView;
	public FrameLayout customViewContainer;
	public WebChromeClient.CustomViewCallback customViewCallback;

	static {
		// Turns on AppCompat's support for vector drawables referenced from resources, once when
		// the class loads.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	public void runCallableOnUiThread(final Callable callable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					callable.call();
				} catch (Exception e) {
					Timber.e(e, "Callable error");
				}
			}
		});
	}

	@Override
	public void syncCookies() {
		// createInstance must come before getInstance, which throws IllegalStateException when no
		// instance has been created.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onBackPressed() {
		Timber.d("back pressed");
		// With no history left the current tab is closed; super.onBackPressed is not called, so
		// back never goes to the default handling here.
		if (((BrowserPresenter) presenter).tabs.currentTab.webView.canGoBack()) {
			((BrowserPresenter) presenter).tabs.currentTab.webView.goBack();
		} else {
			((BrowserPresenter) presenter).tabs.closeTab(((BrowserPresenter) presenter).tabs.currentTab.id);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the current tab's web view is paused; other tabs are not touched here.
		WebTab currentTab = ((BrowserPresenter) presenter).tabs.currentTab;
		if (currentTab != null) {
			WebView currentWebView = currentTab.webView;
			if (currentWebView != null) {
				currentWebView.onPause();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored fullscreen state is applied again on every resume, before the current tab's
		// web view resumes.
		setFullscreen(fullscreen);
		WebTab currentTab = ((BrowserPresenter) presenter).tabs.currentTab;
		if (currentTab != null) {
			WebView currentWebView = currentTab.webView;
			if (currentWebView != null) {
				currentWebView.onResume();
			}
		}
	}

	public void setFullscreen(boolean enable) {
		Window window = getWindow();
		if (enable) {
			// The window flags hide the status bar and let content extend past the screen
			// decorations; the system UI flags below also hide the navigation bar.
			window.addFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			int uiOptions;
			// IMMERSIVE_STICKY exists from KitKat on, so older versions get the same flags without
			// it and a touch brings the hidden bars back.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			} else {
				uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		} else {
			window.clearFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			// Clearing all system UI flags shows the status and navigation bars again.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}

		// Stored last so isFullscreen and onResume report the state just applied.
		fullscreen = enable;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	@Override
	public void startIntent(Intent intent) {
		try {
			// A missing app for the intent is reported with a toast and logged instead of
			// crashing.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_LONG).show();
			Timber.e(e, "No suitable activity found");
		}
	}

	@Override
	public void showToast(int resId, int duration, Object ... formatArgs) {
		// formatArgs fill the placeholders of the string resource, as getString(resId, args) does.
		Toast.makeText(this, getString(resId, formatArgs), duration).show();
	}

	@Override
	public void showDialog(Dialog dialog) {
		// The window is made not focusable while show runs and focusable again straight after; a
		// dialog without a window is not shown at all.
		Window window = dialog.getWindow();
		if (window != null) {
			window.setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.show();
			window.clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	@Override
	public boolean onJsAlert(int tabId, String url, String message, JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message);
		// OK confirms and cancelling the dialog cancels, so the JsResult is always settled
		// whichever way the dialog closes.
		builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> result.confirm());
		builder.setOnCancelListener(dialog -> result.cancel());
		showDialog(builder.create());
		return true;
	}

	@Override
	public boolean onJsConfirm(int tabId, String url, String message, JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message);
		builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> result.confirm());
		// The cancel button and dismissal both call cancel, so the page's confirm sees false.
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel());
		builder.setOnCancelListener(dialog -> result.cancel());
		showDialog(builder.create());
		return true;
	}

	@Override
	public boolean onJsPrompt(int tabId, String url, String message, String defaultValue, JsPromptResult result) {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// the page's default answer, given back when OK is pressed unchanged
		input.setText(defaultValue);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message);
		builder.setView(input);
		// OK returns the field's current text; cancel or dismissal gives the page null.
		builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> result.confirm(input.getText().toString()));
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel());
		builder.setOnCancelListener(dialog -> result.cancel());
		showDialog(builder.create());
		return true;
	}

	@Override
	public void showCustomView(int id, View view, WebChromeClient.CustomViewCallback callback) {
		// A null view, or a request while one is already shown, is answered by reporting the new
		// view hidden at once.
		if (view == null || customView != null) {
			if (callback != null) {
				try {
					callback.onCustomViewHidden();
				} catch (Exception e) {
					Timber.d(e, "Error hiding custom view");
				}
			}
		} else {
			try {
				// The screen stays on while the custom view is up; a SecurityException only logs.
				view.setKeepScreenOn(true);
			} catch (SecurityException e) {
				Timber.e("WebView is not allowed to keep the screen on");
			}
			customViewCallback = callback;
			customView = view;
			// The decor view is cast to FrameLayout so the black container can cover the whole
			// window above the activity content.
			FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
			customViewContainer = new FrameLayout(this);
			customViewContainer.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
			final VideoView videoView;
			// A VideoView is found either as the view itself or as the focused child of a
			// FrameLayout; any other shape gets no listeners.
			if (view instanceof FrameLayout) {
				videoView = ((FrameLayout) view).getFocusedChild() instanceof VideoView ?
						(VideoView) ((FrameLayout) view).getFocusedChild() : null;
			} else if (view instanceof VideoView) {
				videoView = (VideoView) view;
			} else {
				videoView = null;
			}
			if (videoView != null) {
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false means the error is not marked as handled here.
						return false;
					}
				});
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Reaching the end of playback closes the overlay.
						hideCustomView(id);
					}
				});
			}
			decorView.addView(customViewContainer, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			customViewContainer.addView(customView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			decorView.requestLayout();
			// Saved before forcing fullscreen so hideCustomView can restore it; entering from a
			// normal window stores false, so hiding leaves fullscreen.
			previousFullscreen = fullscreen;
			setFullscreen(true);
		}
	}

	@Override
	public void hideCustomView(int id) {
		// When nothing is shown or there is no callback, a pending callback is still told the view
		// is hidden and cleared, and the overlay is left as it is.
		if (customView == null || customViewCallback == null) {
			if (customViewCallback != null) {
				try {
					customViewCallback.onCustomViewHidden();
				} catch (Exception e) {
					Timber.d(e, "Error hiding custom view");
				}
				customViewCallback = null;
			}
			return;
		}
		try {
			customView.setKeepScreenOn(false);
		} catch (SecurityException e) {
			Timber.e("WebView is not allowed to keep the screen on");
		}
		setFullscreen(previousFullscreen);
		if (customViewContainer != null) {
			// The container is detached from the decor view and emptied, so the custom view no
			// longer has a parent.
			ViewGroup parent = (ViewGroup) customViewContainer.getParent();
			if (parent != null) {
				parent.removeView(customViewContainer);
			}
			customViewContainer.removeAllViews();
		}
		customViewContainer = null;
		customView = null;
		// The callback is told last, after the overlay is gone; it is cleared on every path, so a
		// second hide finds nothing to notify.
		if (customViewCallback != null) {
			try {
				customViewCallback.onCustomViewHidden();
			} catch (Exception e) {
				Timber.d(e, "Error hiding custom view");
			}
		}
		customViewCallback = null;
	}

	@Override
	public void onReceivedHttpAuthRequest(int tabId, final HttpAuthHandler handler, String host, String realm) {
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = app.util.BundleFiles.dpToPx(this, 8);
		layout.setPadding(padding, padding, padding, padding);
		final EditText usernameInput = new EditText(this);
		final EditText passwordInput = new EditText(this);
		usernameInput.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		usernameInput.setHint(R.string.username);
		passwordInput.setHint(R.string.password);
		passwordInput.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The password variation masks the typed characters.
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(usernameInput);
		layout.addView(passwordInput);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.login);
		builder.setView(layout);
		// OK passes both fields as typed, empty ones included, to proceed; cancel aborts the
		// request.
		builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) ->
				handler.proceed(
						usernameInput.getText().toString(),
						passwordInput.getText().toString()));
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> handler.cancel());
		showDialog(builder.create());
	}

	@Override
	public void addTabView(TabWebView webView) {
		// Tab views go into the subclass's container; the presenter decides when to add or remove
		// them.
		getWebViewContainer().addView(webView);
	}

	@Override
	public void removeTabView(TabWebView webView) {
		getWebViewContainer().removeView(webView);
	}

	@Override
	public void onReceivedSslError(boolean info, SslErrorHandler handler, SslError error) {
		// The dialog is built by the presenter; this supplies only the context and fragment
		// manager.
		FragmentManager fragmentManager = getSupportFragmentManager();
		((BrowserPresenter) presenter).showSslDialog(this, info, handler, error, fragmentManager);
	}

	@Override
	public void finishActivity() {
		// finishAndRemoveTask needs API 21 or higher, which is what "> KITKAT_WATCH" checks. Older versions
		// only finish.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			// Also removes the activity's entry from the recent tasks list.
			finishAndRemoveTask();
		} else {
			finish();
		}
	}

	/** Container that holds the tab web views. */
	public abstract ViewGroup getWebViewContainer();
}
