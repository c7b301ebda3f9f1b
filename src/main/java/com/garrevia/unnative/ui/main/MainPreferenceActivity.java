/*
 * Builds the settings screen in code and carries out the web-app import and export it offers. The
 * activity hosts SettingsFragment, which adds five click-only preferences: three open dialogs that
 * save string or int values, and two start an import or an export. An import goes from a document
 * picker to onActivityResult, which reads the chosen file into a string and hands it to
 * importWebApp; if a web app with that name already exists, the overwrite-or-rename dialog hands
 * off to RenameWebAppListener. On API 23 through 32, both actions first request a storage grant,
 * and onRequestPermissionsResult resumes them. An export writes one backup per app through
 * exportWebApps and reports the outcome in a snackbar.
 */
package com.garrevia.unnative.ui.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import app.prefs.AppPrefs;
import app.webapp.DatabaseHelper;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.icons.WebAppFactory;
import app.webapp.list.HostsFetchTask;

import com.google.android.material.snackbar.Snackbar;
import com.garrevia.unnative.BlacklistRetrieverService;
import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.webactivity.AppPreferenceActivity;

import app.util.BundleFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

public class MainPreferenceActivity extends AppCompatActivity {
    /**
     * Request code for the file picker, which is started both from the fragment and from
     * onRequestPermissionsResult; onActivityResult acts only on results that carry this code
     * together with RESULT_OK.
     */
    static final int REQUEST_GET_WEBAPP = 6345;
    /**
     * Set in onCreate before the fragment is attached. The write-permission callback uses it to
     * list every app for export.
     */
    public WebAppDao webAppManager;
    public Toolbar toolbar;

    /**
     * A platform PreferenceFragment, so its entries are android.preference types. The screen is
     * inflated from an empty XML resource, and every entry is added in code in onViewCreated.
     */
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Null until retrieveBlacklist runs. It is assigned before the fetch thread starts, so the
         * HostsFetchTask that receives this fragment always finds it set.
         */
        public AlertDialog progressDialog = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String preferencesName;
            // From API 24 the default name comes from the framework. Below that it is built as the
            // package name plus "_preferences", the same default file that the androidx
            // getDefaultSharedPreferences calls in this class read and write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                preferencesName = PreferenceManager.getDefaultSharedPreferencesName(getContext());
            } else {
                preferencesName = getActivity().getPackageName() + "_preferences";
            }
            getPreferenceManager().setSharedPreferencesName(preferencesName);
            // The empty XML supplies the PreferenceScreen that onViewCreated adds to. Without this
            // call getPreferenceScreen would have no screen to add entries to.
            addPreferencesFromResource(R.xml.empty_prefs);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Opens a dialog for the hosts-list source URL and its refresh period. Its three
            // buttons save both values, start the retrieval service, or test-fetch the URL
            // currently in the field.
            Preference blockBrowserPref = new Preference(getActivity());
            blockBrowserPref.setTitle(R.string.pref_title_malware_blocker);
            blockBrowserPref.setSummary(R.string.pref_msg_malware_blocker);
            blockBrowserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    View blacklistView = LayoutInflater.from(SettingsFragment.this.getActivity()).inflate(R.layout.blacklist_pref_layout, null);
                    final EditText blacklistUrl = blacklistView.findViewById(R.id.blacklist_url);
                    ImageButton resetUrlButton = blacklistView.findViewById(R.id.reset_url);
                    RadioGroup daysGroup = blacklistView.findViewById(R.id.blacklist_schedule);
                    final RadioButton never = daysGroup.findViewById(R.id.never);
                    final RadioButton days3 = daysGroup.findViewById(R.id.days3);
                    final RadioButton days7 = daysGroup.findViewById(R.id.week);
                    final RadioButton days30 = daysGroup.findViewById(R.id.month);
                    resetUrlButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            blacklistUrl.setText("https://pgl.yoyo.org/adservers/serverlist.php?mimetype=plaintext");
                        }
                    });
                    // The URL lives in AppPrefs under blacklist_domains_list_path. When that key
                    // is unset, the fallback is the same default that the reset button writes
                    // back.
                    blacklistUrl.setText(AppPrefs.getStringPref(SettingsFragment.this.getActivity(), "blacklist_domains_list_path", "https://pgl.yoyo.org/adservers/serverlist.php?mimetype=plaintext"));
                    // The period in days is read from the default shared preferences, defaulting
                    // to 3. A value of -1 stands for never.
                    int updateSchedule = androidx.preference.PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity().getApplicationContext()).getInt("blacklist_refresh_period", 3);
                    // Maps the stored value to a radio button: -1 checks never, 3 checks days3, 7
                    // checks week and 30 checks month. Any other value leaves all four unchecked.
                    if (updateSchedule != -1) {
                        if (updateSchedule != 3) {
                            if (updateSchedule != 7) {
                                if (updateSchedule == 30) {
                                    days30.setChecked(true);
                                }
                            } else {
                                days7.setChecked(true);
                            }
                        } else {
                            days3.setChecked(true);
                        }
                    } else {
                        never.setChecked(true);
                    }
                    AlertDialog.Builder blacklistDialogBuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                    // custom view for the dialog
                    blacklistDialogBuilder.setView(blacklistView);
                    blacklistDialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The URL text is stored exactly as typed, before the period is worked
                            // out.
                            AppPrefs.putStringPref(SettingsFragment.this.getActivity(), "blacklist_domains_list_path", blacklistUrl.getText().toString());
                            // Starts at 3, so 3 is saved when days3 is checked and also when no
                            // button is checked. For example, never gives -1, week gives 7 and
                            // month gives 30.
                            int days = 3;
                            if (never.isChecked()) {
                                days = -1;
                            } else if (days7.isChecked()) {
                                days = 7;
                            } else if (days30.isChecked()) {
                                days = 30;
                            }
                            SharedPreferences defaultSharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity().getApplicationContext());
                            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                            editor.putInt("blacklist_refresh_period", days);
                            // apply writes to disk asynchronously, so the dialog closes without
                            // waiting.
                            editor.apply();
                        }
                    });
                    // Starts BlacklistRetrieverService with the retrieve action. It saves neither
                    // field, so text or schedule changes made in this dialog are lost when this
                    // button closes it.
                    blacklistDialogBuilder.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SettingsFragment.this.getActivity().startService(new Intent(SettingsFragment.this.getActivity(), BlacklistRetrieverService.class).setAction("com.garrevia.unnative.ACTION_RETRIEVE_BLACKLIST"));
                        }
                    });
                    blacklistDialogBuilder.setNeutralButton(R.string.test, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the text currently in the field, even if unsaved, so a URL
                            // can be tried before it is stored.
                            MainPreferenceActivity.SettingsFragment.retrieveBlacklist(SettingsFragment.this, blacklistUrl.getText().toString());
                        }
                    });
                    blacklistDialogBuilder.create().show();
                    return true;
                }
            });
            // Starts a web-app import by opening a file picker, either directly or after a
            // read-storage grant.
            final Preference importWebAppPref = new Preference(getActivity());
            importWebAppPref.setTitle(R.string.pref_title_import_webapp);
            importWebAppPref.setSummary(R.string.pref_msg_import_webapp);
            importWebAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // From API 23, storage access needs a runtime grant. There the picker is
                    // opened from onRequestPermissionsResult (code 5656) only after the grant.
                    // From API 33 that grant is never given, and the picker needs none.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Intent intent = new Intent();
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory() + "/unnative/backups"), "*/*");
                        intent.setAction("android.intent.action.GET_CONTENT");
                        // Started on the activity rather than the fragment, so the result goes to
                        // MainPreferenceActivity.onActivityResult with REQUEST_GET_WEBAPP.
                        SettingsFragment.this.getActivity().startActivityForResult(Intent.createChooser(intent, "Get Setting file"), MainPreferenceActivity.REQUEST_GET_WEBAPP);
                    } else {
                        // Requested on the activity, so the answer arrives in the activity's
                        // onRequestPermissionsResult under code 5656.
                        SettingsFragment.this.getActivity().requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 5656);
                    }
                    return true;
                }
            });
            Preference exportAllWebAppsPref = new Preference(getActivity());
            exportAllWebAppsPref.setTitle(R.string.pref_title_export_all_webapps);
            exportAllWebAppsPref.setSummary(R.string.pref_msg_export_all_webapps);
            exportAllWebAppsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Below API 23 the export runs at once. From API 23 it runs from
                    // onRequestPermissionsResult (code 352) after the write grant.
                    // From API 33 that grant is never given, so there it runs at once as well.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The fragment holds no DAO of its own, so a fresh one is built here. Apps
                        // are exported in their stored sort order.
                        List<WebApp> apps = new WebAppDao(new DatabaseHelper(SettingsFragment.this.getActivity().getApplicationContext()), new WebAppFactory(SettingsFragment.this.getActivity().getApplicationContext())).getAllSortedByOrder();
                        MainPreferenceActivity.exportWebApps(SettingsFragment.this.getActivity(), apps);
                    } else {
                        SettingsFragment.this.getActivity().requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 352);
                    }
                    return true;
                }
            });
            // Edits the text stored under block_url_params. The default is a list of
            // query-parameter names separated by a comma and a space, and the dialog's button puts
            // that default back in the field.
            Preference urlFiltersPref = new Preference(getActivity());
            urlFiltersPref.setTitle(R.string.pref_title_blocked_params);
            urlFiltersPref.setSummary(R.string.pref_summary_blocked_params);
            urlFiltersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    View blockUrlParamsView = LayoutInflater.from(SettingsFragment.this.getActivity()).inflate(R.layout.dlg_text_button, null);
                    final EditText paramsText = blockUrlParamsView.findViewById(R.id.text);
                    ImageButton button = blockUrlParamsView.findViewById(R.id.button);
                    paramsText.setText(AppPrefs.getStringPref(SettingsFragment.this.getActivity(), "block_url_params", "utm_source, utm_medium, utm_term, utm_content, utm_campaign, utm_reader, utm_place, utm_userid, utm_cid, utm_name, utm_pubreferrer, utm_swu, utm_viz_id, ga_source, ga_medium, ga_term, ga_content, ga_campaign, ga_place, yclid, _openstat, fb_action_ids, fb_action_types, fb_ref, fb_source, action_object_map, action_type_map, action_ref_map, gs_l"));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only resets the field; nothing is stored until Save is pressed.
                            paramsText.setText("utm_source, utm_medium, utm_term, utm_content, utm_campaign, utm_reader, utm_place, utm_userid, utm_cid, utm_name, utm_pubreferrer, utm_swu, utm_viz_id, ga_source, ga_medium, ga_term, ga_content, ga_campaign, ga_place, yclid, _openstat, fb_action_ids, fb_action_types, fb_ref, fb_source, action_object_map, action_type_map, action_ref_map, gs_l");
                        }
                    });
                    AlertDialog.Builder blockUrlParamsDialogBuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                    // custom view for the dialog
                    blockUrlParamsDialogBuilder.setView(blockUrlParamsView);
                    blockUrlParamsDialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the raw text, separators included, as typed.
                            AppPrefs.putStringPref(SettingsFragment.this.getActivity(), "block_url_params", paramsText.getText().toString());
                        }
                    });
                    blockUrlParamsDialogBuilder.create().show();
                    return true;
                }
            });
            // Edits the remote app index URL stored under remote_app_index_path, using the same
            // text-plus-reset-button layout as the URL filter dialog.
            Preference appIndexPref = new Preference(getActivity());
            appIndexPref.setTitle(R.string.pref_title_app_index);
            appIndexPref.setSummary(R.string.pref_summary_app_index);
            appIndexPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    View indexUrlView = LayoutInflater.from(SettingsFragment.this.getActivity()).inflate(R.layout.dlg_text_button, null);
                    final EditText indexText = indexUrlView.findViewById(R.id.text);
                    ImageButton button = indexUrlView.findViewById(R.id.button);
                    indexText.setText(AppPrefs.getStringPref(SettingsFragment.this.getActivity(), "remote_app_index_path", "https://webapps.example/index.json"));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Like the filter dialog, the reset only changes the field until Save
                            // is pressed.
                            indexText.setText("https://webapps.example/index.json");
                        }
                    });
                    AlertDialog.Builder indexDialogBuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                    // custom view for the dialog
                    indexDialogBuilder.setView(indexUrlView);
                    indexDialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPrefs.putStringPref(SettingsFragment.this.getActivity(), "remote_app_index_path", indexText.getText().toString());
                        }
                    });
                    indexDialogBuilder.create().show();
                    return true;
                }
            });
            // The order of these calls is the order shown on screen: hosts list, app index, URL
            // filters, import, export.
            getPreferenceScreen().addPreference(blockBrowserPref);
            getPreferenceScreen().addPreference(appIndexPref);
            getPreferenceScreen().addPreference(urlFiltersPref);
            getPreferenceScreen().addPreference(importWebAppPref);
            getPreferenceScreen().addPreference(exportAllWebAppsPref);
        }

        // shows a non-cancelable progress dialog and fetches the hosts list on a background thread
        public static void retrieveBlacklist(SettingsFragment settingsFragment, String blacklistUrl) {
            // Static, so the fragment whose activity owns the dialog is passed in explicitly.
            // setCancelable(false) keeps the dialog up until code closes it.
            AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(settingsFragment.getActivity());
            progressDialogBuilder.setTitle(R.string.retrieving_hosts);
            progressDialogBuilder.setMessage(R.string.please_wait);
            progressDialogBuilder.setCancelable(false);
            settingsFragment.progressDialog = progressDialogBuilder.create();
            settingsFragment.progressDialog.show();
            // The fetch runs on a plain new thread with the fragment and the URL. Nothing here
            // waits for it or closes the dialog.
            new Thread(new HostsFetchTask(settingsFragment, blacklistUrl)).start();
        }
    }

    /**
     * Parses the name and URL from the JSON, then looks up an existing app by that name. If one
     * exists, the user chooses overwrite or rename; otherwise a new row is added and filled from
     * the JSON. Context is used for dialogs, toasts and the DAO, and the activity's decor view
     * hosts the snackbars.
     */
    public static void importWebApp(final Context context, final Activity activity, final String json) {
        final String urlFinal;
        // This DAO serves the overwrite path and the add path.
        final WebAppDao dao = new WebAppDao(new DatabaseHelper(context), new WebAppFactory(context));
        try {
            // A JSONException thrown here, or by updateFromJson in the add path, goes to the final
            // catch, which only logs.
            Pair nameAndUrl = WebApp.parseNameAndUrl(json);
            String name = null;
            WebApp existing;
            // When no pair comes back, name, URL and the existing app all stay null, so control
            // goes to the add branch.
            if (nameAndUrl != null) {
                name = (String) nameAndUrl.first;
                urlFinal = (String) nameAndUrl.second;
                // A duplicate is decided by name alone, through a separate DAO instance.
                existing = new WebAppDao(new DatabaseHelper(context), new WebAppFactory(context)).getByName(name);
            } else {
                existing = null;
                urlFinal = null;
            }
            // The dialog offers only overwrite and rename buttons.
            if (existing != null) {
                AlertDialog.Builder duplicateDialogBuilder = new AlertDialog.Builder(context);
                String message = context.getString(R.string.app_already_exists, name);
                duplicateDialogBuilder.setTitle(message);
                duplicateDialogBuilder.setMessage(R.string.overwrite_or_rename);
                final WebApp existingFinal = existing;
                final String nameFinal = name;
                DialogInterface.OnClickListener overwriteListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues webAppValues = new ContentValues();
                        webAppValues.put("name", nameFinal);
                        webAppValues.put("url", urlFinal);
                        // Overwrite rewrites only the name and url columns of the existing row,
                        // matched by its _id, so the row keeps its id.
                        dao.database.update(dao.tableName(), webAppValues, "_id IS ?", new String[]{Long.toString(existingFinal.id)});
                        // The row is read back so that the remaining JSON fields are applied to
                        // the stored app.
                        WebApp webApp = dao.getById(existingFinal.id);
                        if (webApp == null) {
                            Snackbar.make(activity.getWindow().getDecorView(), R.string.import_failed, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            // If this throws, the row already carries the new name and URL, but
                            // the rest of the fields are not applied and no toast is shown.
                            webApp.updateFromJson(json);
                            Toast.makeText(context, context.getString(R.string.webapp_imported, nameFinal), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            Timber.e(e, "Incorrectly formatted JSON string");
                        }
                    }
                };
                duplicateDialogBuilder.setPositiveButton(R.string.overwrite, overwriteListener);
                // The rename path gets the original, unmodified JSON; RenameConfirmListener later
                // replaces its name field.
                RenameWebAppListener renameListener = new RenameWebAppListener(context, json, activity);
                duplicateDialogBuilder.setNeutralButton(R.string.rename, renameListener);
                duplicateDialogBuilder.create().show();
            } else {
                // addWebApp returns the new row id, which is used both to read the app back and
                // for the snackbar's open action.
                long webAppId = dao.addWebApp(name, urlFinal);
                final WebApp newWebApp = dao.getById(webAppId);
                if (newWebApp == null) {
                    Snackbar.make(activity.getWindow().getDecorView(), R.string.import_failed, Snackbar.LENGTH_LONG).show();
                    return;
                }
                newWebApp.updateFromJson(json);
                // The indefinite duration keeps the open action on screen until it is dismissed.
                Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView(), context.getString(R.string.webapp_imported, name), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.open, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launches the app just added by its captured id.
                        BundleFiles.launchWebApp(context, webAppId, null);
                    }
                });
                snackbar.show();
            }
        } catch (JSONException e) {
            Timber.e(e, "Incorrectly formatted JSON string");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starts empty, so a cancelled picker, an unreadable file or an unknown scheme never
        // reaches importWebApp.
        String json = "";
        Timber.d("onActivityResult request: %d, result: %d", requestCode, resultCode);
        // A cancelled picker is ignored.
        if (requestCode == REQUEST_GET_WEBAPP && resultCode == RESULT_OK) {
            InputStream inputStream = null;
            Uri uri = data.getData();
            Timber.d(uri.toString());
            try {
                // content URIs are opened through the ContentResolver and file URIs directly from
                // their path. Any other scheme leaves the stream null and nothing is read.
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    inputStream = getContentResolver().openInputStream(uri);
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    inputStream = new FileInputStream(new File(uri.getPath()));
                }
                if (inputStream != null) {
                    StringBuilder buffer = new StringBuilder();
                    // The whole file is read as UTF-8 into one string before parsing, since
                    // importWebApp takes the full JSON text.
                    InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                    while (true) {
                        // Reads one UTF-8 decoded char at a time and appends it.
                        int ch = reader.read();
                        if (ch != -1) {
                            buffer.append((char) ch);
                        } else {
                            // The stream is closed once the end of the file is reached, and only
                            // then does the buffer become the JSON.
                            inputStream.close();
                            json = buffer.toString();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                Timber.e(e, "Could not read file");
            }
            // An empty file, or a read that failed, skips the import.
            if (!json.isEmpty()) {
                Timber.d(json);
                // The activity serves as both context and activity, so dialogs and snackbars
                // attach to this screen.
                importWebApp(this, this, json);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 5656 is the code used by the import preference. A read grant opens the same picker as
        // the direct path.
        if (requestCode == 5656) {
            int i = 0;
            while (i < permissions.length) {
                String permission = permissions[i];
                // A denial does nothing.
                if (permission.equals("android.permission.READ_EXTERNAL_STORAGE") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory() + "/unnative/backups"), "*/*");
                    intent.setAction("android.intent.action.GET_CONTENT");
                    startActivityForResult(Intent.createChooser(intent, "Get Setting file"), REQUEST_GET_WEBAPP);
                }
                i++;
            }
        } else if (requestCode == 352) {
            int i = 0;
            while (i < permissions.length) {
                String permission = permissions[i];
                if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    exportWebApps(this, this.webAppManager.getAllSortedByOrder());
                }
                i++;
            }
        }
    }

    /**
     * Calls AppPreferenceActivity.exportBackup for each app and collects the failures. Exactly one
     * of three snackbars follows: all exported, all failed, or some failed with their names
     * listed.
     */
    public static void exportWebApps(Activity activity, List<WebApp> apps) {
        List<WebApp> failedApps = new ArrayList<>();
        StringBuilder failedAppNames = new StringBuilder();
        for (WebApp webApp : apps) {
            if (!AppPreferenceActivity.exportBackup(webApp)) {
                failedApps.add(webApp);
                // Each failed name is followed by ", "; the last separator is trimmed before
                // display.
                failedAppNames.append(webApp.getDisplayName());
                failedAppNames.append(", ");
            }
        }
        // Checked first, so an empty list gives the exported message with a count of 0, even
        // though the all-failed test would also hold.
        if (failedApps.isEmpty()) {
            Snackbar.make(activity.getWindow().getDecorView(), activity.getResources().getString(R.string.x_apps_exported, apps.size()), Snackbar.LENGTH_LONG).show();
        } else if (failedApps.size() == apps.size()) {
            Snackbar.make(activity.getWindow().getDecorView(), R.string.export_failed, Snackbar.LENGTH_LONG).show();
        } else {
            String failedAppsString = failedAppNames.toString();
            // Drops the trailing ", ". For example, failures A and B build "A, B, ", and the
            // snackbar shows "A, B".
            Snackbar.make(activity.getWindow().getDecorView(), activity.getResources().getString(R.string.export_failed_apps, failedAppsString.substring(0, failedAppsString.length() - 2)), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_toolbar_layout);
        ViewGroup layoutRoot = findViewById(R.id.layout_root);
        this.toolbar = findViewById(R.id.toolbar);
        // Created before the fragment is attached, so the write-permission callback can use it.
        this.webAppManager = new WebAppDao(new DatabaseHelper(this), new WebAppFactory(getApplicationContext()));
        // The platform fragment manager is used because SettingsFragment is a platform
        // PreferenceFragment. It fills layout_root, the root found just above, whose local
        // variable is otherwise unused.
        getFragmentManager().beginTransaction().replace(R.id.layout_root, new SettingsFragment()).commit();
        this.toolbar.setTitle(R.string.menu_settings);
        this.toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow just finishes this activity.
                MainPreferenceActivity.this.finish();
            }
        });
        this.toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
    }
}
