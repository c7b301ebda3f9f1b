/*
 * Applies the name typed in the rename dialog to a pending import. The JSON held by
 * RenameWebAppListener gets its "name" field replaced, and the result goes back through
 * importWebApp. That call checks for a duplicate again, so a name that is still taken brings up
 * the overwrite-or-rename choice once more.
 */
package com.garrevia.unnative.ui.main;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.garrevia.unnative.R;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RenameConfirmListener implements DialogInterface.OnClickListener {
    public final RenameWebAppListener listener;
    public final EditText nameField;

    public RenameConfirmListener(RenameWebAppListener renameWebAppListener, EditText editText) {
        this.listener = renameWebAppListener;
        this.nameField = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String updatedJson;
        String updatedName = this.nameField.getText().toString();
        try {
            // The original JSON is reparsed on each click, so the listener's stored text is never
            // changed.
            JSONObject webAppJson = new JSONObject(this.listener.json);
            webAppJson.put("name", updatedName);
            updatedJson = webAppJson.toString();
        } catch (JSONException e) {
            Timber.e("Incorrectly formatted JSON string");
            // A null result marks a parse failure; the import_failed snackbar is then shown
            // instead of importing.
            updatedJson = null;
        }
        if (updatedJson != null) {
            MainPreferenceActivity.importWebApp(this.listener.context, this.listener.activity, updatedJson);
        } else {
            Snackbar.make(this.listener.activity.getWindow().getDecorView(), R.string.import_failed, Snackbar.LENGTH_LONG).show();
        }
    }
}
