/*
 * Presents a form for a web app's name and home URL. A negative "app_id" argument creates a new
 * app, and any other id updates that row. onCreate reads the arguments and builds the views and a
 * WebAppDao. onCreateDialog wraps the views in an AlertDialog whose buttons have no listeners.
 * onStart then fills the fields and attaches the listeners, so the save button can keep the dialog
 * open on bad input. save validates, writes through the DAO, notifies the SaveListener, refreshes
 * the launcher shortcut, records the id as the last used app and dismisses.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garrevia.unnative.R;

import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.webapp.DatabaseHelper;
import app.webapp.ui.FullscreenFragment;
import app.icons.FaviconCache;
import app.icons.ShortcutPublisher;
import app.icons.WebAppFactory;
import app.prefs.AppPrefs;

import app.util.BundleFiles;

import java.util.Collections;

/**
 * DialogFragment used to edit the application name/home page
 */
public class AppEditDialog extends FullscreenFragment {

    /**
     * Callback that receives the saved app as read back from the database after the write, not as
     * typed in the fields.
     */
    @FunctionalInterface
    public interface SaveListener {
        void onSave(WebApp app);
    }

    /**
     * Initial home URL and name from the arguments; onStart copies them into the fields, and
     * typing does not change them.
     */
    public String url;
    public String title;

    /**
     * URL supplied as "curr_url"; the current-URL button copies it into the URL field, replacing
     * whatever was typed.
     */
    public String currentUrl;

    public EditText nameEdit;
    public EditText urlEdit;
    public Button currentUrlButton;

    public View contentView;

    /**
     * Row id of the app being edited; save treats a negative value as a new app and replaces it
     * with the id the add returns.
     */
    public long appId;

    public SaveListener saveListener;

    /**
     * Created in onCreate; every lookup and write in onStart and save goes through it, so those
     * must not run before onCreate.
     */
    public WebAppDao webAppDao;

    public AppEditDialog() {
    }

    public void setSaveListener(SaveListener listener) {
        saveListener = listener;
    }

    /**
     * Reads the arguments and inflates the form; the fields are filled later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // A missing "app_id" reads as 0, which neither shows the shortcut button nor counts as new
        // in save.
        appId = args.getLong("app_id");
        title = args.getString("title");
        url = args.getString("url");
        currentUrl = args.getString("curr_url");

        // Inflated here rather than in onCreateDialog so that the fields exist before the dialog
        // does; onStart and save reach them through these references.
        contentView = getActivity().getLayoutInflater().inflate(R.layout.dlg_app_basic_prefs, null);
        nameEdit = contentView.findViewById(R.id.text_name);
        urlEdit = contentView.findViewById(R.id.text_home_url);
        currentUrlButton = contentView.findViewById(R.id.button_set_current);

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity().getApplicationContext());
        webAppDao = new WebAppDao(databaseHelper, new WebAppFactory(getContext()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(contentView);

        // The listener is attached in onStart instead, because AlertDialog dismisses after a
        // builder listener runs, and a failed check in save must leave the dialog open.
        dialogBuilder.setPositiveButton(R.string.save, null);
        // The shortcut button is offered only for an app that already has a positive row id, since
        // pinning looks the app up by that id.
        if (appId > 0) {
            dialogBuilder.setNeutralButton(R.string.menu_shortcut, null);
        }

        final Dialog dialog = dialogBuilder.create();
        // The dialog window does not take input focus
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // call here instead of onCreateDialog so we can control dismissing manually
        final AlertDialog dialog = (AlertDialog) getDialog();
        Button pinButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The id is checked again at click time before the app is fetched and pinned.
        pinButton.setOnClickListener(v -> {
            if (appId > 0) {
                ShortcutPublisher publisher = new ShortcutPublisher(getContext());
                publisher.pinShortcut(webAppDao.getById(appId));
            }
        });

        // The fields are refilled on every onStart, so after the dialog returns from the
        // background any unsaved edits are replaced by the argument values.
        nameEdit.setText(title);
        urlEdit.setText(url);

        // Clear the error if focused
        nameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) nameEdit.setError(null);
        });
        urlEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) urlEdit.setError(null);
        });

        currentUrlButton.setOnClickListener((v) -> {
            urlEdit.setText(currentUrl);
        });

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((v) -> {
            save();
        });
    }

    /**
     * Checks run in order: URL, then name, then name uniqueness. A new app gets its id from
     * addWebApp; an existing one is updated by row id, and success means at least one row changed.
     */
    public void save() {
        boolean success = false;
        // Only a negative id counts as new; 0 and positive ids take the update path.
        boolean isNew = appId < 0;

        String name = nameEdit.getText().toString();
        String url = urlEdit.getText().toString();

        if (!Patterns.WEB_URL.matcher(url).matches() || !(url.startsWith("https://") || url.startsWith("http://"))) {
            urlEdit.setError(getString(R.string.err_invalid_url));
            return;
        }

        // Only the exact empty string is rejected; a name made of spaces passes.
        if ("".equals(name)) {
            nameEdit.setError(getString(R.string.cant_be_empty));
            return;
        }

        // Each failed check returns before anything is saved, leaving the fields editable with the
        // error shown.
        WebApp existingApp = webAppDao.getByName(name);
        // A match on this app's own row is not a clash, so saving without renaming succeeds; a
        // stored id of 0 or less is not treated as a clash either.
        if (existingApp != null && existingApp.id > 0 && existingApp.id != appId) {
            nameEdit.setError(getContext().getString(R.string.app_already_exists, name));
            return;
        }

        if (!isNew) {
            //update
            String[] whereArgs = {Long.toString(appId)};
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("url", url);
            // Writes straight to the DAO's database handle and table; update returns the count of
            // changed rows, so an id with no row gives 0 and failure.
            success = webAppDao.database.update(webAppDao.tableName(), values, "_id IS ?", whereArgs) > 0;
        } else {
            //add
            appId = webAppDao.addWebApp(name, url);
            // The add's result replaces appId even when it fails; only a positive id counts as
            // success.
            if (appId > 0) {
                success = true;
            }
        }
        // An update that changed no row (the app was deleted meanwhile) or a failed add keeps the
        // dialog open with the error shown, and records no id.
        if (!success) {
            nameEdit.setError(getString(R.string.err_webapp_not_found));
            return;
        }

        if (success && saveListener != null) {
            // The listener gets a fresh read of the row, so it sees exactly what was stored.
            WebApp webApp = webAppDao.getById(appId);
            saveListener.onSave(webApp);
        }

        Uri.parse(this.url);

        WebApp webApp = webAppDao.getById(appId);
        Context context = this.getContext();
        // ShortcutManager exists only above API level N. The shortcut id is the app id as a
        // string, so updateShortcuts refreshes the icon, label and launch intent of an already
        // published shortcut with that id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            Intent shortcutIntent = BundleFiles.createLaunchIntent(context, webApp.id);
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, Long.toString(webApp.id))
                    .setIcon(new FaviconCache(context, null).createIcon(webApp.id))
                    .setShortLabel(webApp.getDisplayName())
                    .setIntent(shortcutIntent);
            shortcutManager.updateShortcuts(Collections.singletonList(builder.build()));
        }

        // Stored as "lastWebAppId" only after a successful write, so a failed save never changes
        // it.
        AppPrefs.putLongPref(getContext(), "lastWebAppId", appId);
        dismiss();
    }
}
