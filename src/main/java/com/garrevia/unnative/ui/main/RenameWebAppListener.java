/*
 * Asks for a new web-app name when rename is chosen on the duplicate-name prompt. It holds the
 * context, the original JSON and the activity, and passes itself with the name field to
 * RenameConfirmListener, which builds the renamed import from them.
 */
package com.garrevia.unnative.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garrevia.unnative.R;

public final class RenameWebAppListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final String json;
    public final Activity activity;

    public RenameWebAppListener(Context context, String json, Activity activity) {
        this.context = context;
        this.json = json;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text field, built in code, is the dialog's whole custom view. RenameConfirmListener
        // reads its text on OK.
        final EditText nameField = new EditText(this.context);
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus clears any error shown on the field.
                    nameField.setError(null);
                }
            }
        });
        AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(this.context);
        renameDialogBuilder.setTitle(R.string.new_name_title);
        renameDialogBuilder.setMessage(R.string.new_name_msg);
        // custom view for the dialog
        renameDialogBuilder.setView(nameField);
        renameDialogBuilder.setPositiveButton(R.string.ok, new RenameConfirmListener(this, nameField));
        renameDialogBuilder.create().show();
    }
}
