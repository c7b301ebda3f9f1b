/*
 * Asks for a site address and opens it through BundleFiles.launchWebApp with id -1. onCreate
 * builds the text field and wires the keyboard's Go or Enter to submitUrl. onStart replaces the OK
 * button's handler, so that button closes the dialog only when submitUrl accepts the input. The
 * neutral button opens RemoteAppActivity instead.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.remoteapp.RemoteAppActivity;

import app.util.BundleFiles;

import timber.log.Timber;

public class OpenUrlDialog extends androidx.fragment.app.DialogFragment {

    public TextView urlField;
    public View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = getActivity().getLayoutInflater().inflate(R.layout.dlg_open_url, null);
        urlField = view.findViewById(R.id.txtOpenUrl);
        urlField.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT);
        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME Go action or a hardware Enter key-down; true is returned even
                // when submitUrl rejects the text, so the key is consumed either way.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    submitUrl();
                    return true;
                }
                return false;
            }
        });
        urlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                urlField.setError(null); // clear on typing
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.open_site);
        builder.setView(view);

        // No listener is given here; onStart sets one so that the dialog stays open after invalid
        // input.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        // This button keeps the builder's listener, so the dialog closes as the activity starts.
        builder.setNeutralButton(R.string.get_webapps, (dialog, which) -> {
            startActivity(new Intent(getActivity(), RemoteAppActivity.class));
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // call here instead of onCreateDialog so we can control dismissing manually
        final AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submitUrl()) {
                    OpenUrlDialog.this.getDialog().dismiss();
                }
            }
        });
    }

    public boolean submitUrl() {
        Uri url;
        String urlStr = urlField.getText().toString();

        Timber.d("url from textbox: %s", urlStr );
        try {
            if (!urlStr.contains("://")) {
                url = Uri.parse("https://" + urlStr);
            } else {
                urlStr = urlStr.substring(urlStr.indexOf("://") + 3);
                url = Uri.parse("https://" + urlStr);
                if (!"https".equalsIgnoreCase(url.getScheme())) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            // The null drawable shows the error text with the default error icon.
            urlField.setError(getString(R.string.err_invalid_url), null);
            return false;
        }

        if (!URLUtil.isValidUrl(url.toString())
                || url.toString().split("\\.").length < 2) {
            urlField.setError(getString(R.string.err_invalid_url), null);
            return false;
        }

        BundleFiles.launchWebApp(getActivity(), -1L, url.toString());
        return true;

    }
}
