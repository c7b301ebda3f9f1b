package com.garrevia.unnative.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;

import b.b.k.l;

import com.garrevia.unnative.R;

/**
 * Handles the rename choice in the duplicate dialog. It opens a second dialog with a name field,
 * and RenameConfirmListener uses that field.
 */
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
        // Built fresh on each click, so no earlier typed name carries over.
        final EditText nameField = new EditText(this.context);
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Clears any error on the field as soon as it gains focus again.
                    nameField.setError(null);
                }
            }
        });
        l.a_2 renameDialogBuilder = new l.a_2(this.context);
        renameDialogBuilder.b(R.string.new_name_title);
        renameDialogBuilder.a(R.string.new_name_msg);
        // custom view for the dialog
        AlertController.b_2 params = renameDialogBuilder.a;
        params.z = nameField;
        params.y = 0;
        params.E = false;
        renameDialogBuilder.c(R.string.ok, new RenameConfirmListener(this, nameField));
        renameDialogBuilder.a().show();
    }
}
