/*
 * Shows and edits the settings of one stored web app, identified by an id passed in the launch
 * intent. The activity reads a title and colours from intent extras, themes its toolbar and
 * window, and places an AppSettingsFragment carrying that id. The fragment loads the WebApp
 * through WebAppDao and builds its preferences in code, grouped into five categories. Switch and
 * list values live in a shared-preferences file named after the id, while search, share,
 * primary-host, cookie and authentication edits go to the WebApp object. Export writes the app's
 * JSON to external storage; on API 23 and up it first asks for storage permission, and request
 * code 222 links that request to onRequestPermissionsResult.
 */
package com.garrevia.unnative.ui.webactivity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.BundleFiles;

import app.webapp.DatabaseHelper;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.search.config.SearchConfigFragment;
import app.icons.FaviconCache;
import app.icons.FingerprintHelper;
import app.icons.WebAppFactory;

import com.google.android.material.snackbar.Snackbar;
import com.garrevia.unnative.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AppPreferenceActivity extends AppCompatActivity
{
	public Toolbar toolbar;
	/**
	 * Id of the app being edited, read from the intent in onCreate; -1 when the extra is absent.
	 * onRequestPermissionsResult reads it again to reload the app for export.
	 */
	public long appId = -1;

	/**
	 * Builds the settings screen for the app whose id arrives in its arguments under "app_id". The
	 * preferences are created in onViewCreated rather than inflated, and each listener shares the
	 * one WebApp instance loaded there.
	 */
	public static class AppSettingsFragment extends PreferenceFragment
	{
		@Override 
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState); 
			// The resource gives the fragment a root PreferenceScreen, which getPreferenceScreen()
			// returns further down so the code-built categories can be added to it.
			addPreferencesFromResource(R.xml.empty_prefs);
		}
		
		@Override
		public void onViewCreated(final View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			
			final Activity activity = getActivity();
			Bundle args = getArguments();
			
			// With no arguments, or an id of 0 or less (such as the default -1), nothing is added
			// and the screen stays empty.
			if (args != null) 
			{
				final long appId = args.getLong("app_id", -1);

				final WebAppDao dao = new WebAppDao(new DatabaseHelper(activity),
								new WebAppFactory(activity));

				if (appId > 0) 
				{
					// This single WebApp is captured by every listener below, so an edit made in
					// one dialog is visible to the next dialog opened.
					final WebApp webApp = dao.getById(appId);
							
					// Gives each app its own preference file, named by its id (app 7 uses file
					// "7"). It is set before any preference is attached, so keys such as
					// "allowHttp" and their default values are read from and written to that
					// per-app file.
					getPreferenceManager().setSharedPreferencesName(Long.toString(appId));
							
					// search
					final Preference searchPref = new Preference(activity);
					String searchJson = webApp.getSearchUrl();
					String searchUrl = "";
					// The stored search value is a JSON object whose "url" field becomes the
					// summary. If it does not parse or has no "url", the error is logged and the
					// summary stays empty.
					try {
						JSONObject searchObj = new JSONObject(searchJson);
						searchUrl = searchObj.getString("url");
					} catch (JSONException e) {
						Timber.i("Search JSON not valid");
					}
					searchPref.setTitle(R.string.pref_title_search_url);
					searchPref.setSummary(searchUrl);
					searchPref.setKey("searchUrl");
					// Opens the search editor full screen. The click returns true to mark the
					// click as handled.
					searchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference searchPreference) {
							final SearchConfigFragment fragment = new SearchConfigFragment();
							Bundle bundle = new Bundle();
							bundle.putLong("app_id_key", appId);
							fragment.setArguments(bundle);
							// Accepts the new JSON only if it parses and contains "url". On
							// success the whole JSON string is stored on the WebApp and only the
							// url is shown as the summary; otherwise nothing changes.
							fragment.setListener(new SearchConfigFragment.SearchCallback() {
								@Override
								public void onSearchConfigChanged(String json) {
									try {
										JSONObject jsonObject = new JSONObject(json);
										String url = jsonObject.getString("url");
										webApp.setSearchUrl(json);
										searchPref.setSummary(url);
									} catch (JSONException e) {
										Timber.w("Search JSON not valid");
									}
								}
							});

							// The cast requires this fragment to be hosted by
							// AppPreferenceActivity, since that class supplies the support
							// fragment manager the search fragment needs.
							fragment.setupFullscreen(((AppPreferenceActivity)getActivity()).getSupportFragmentManager());
							return true;
						}
					});

					final Preference sharePref = new Preference(activity);
					sharePref.setTitle(R.string.pref_title_share_url);
					String shareUrl = webApp.getShareUrl();
					sharePref.setSummary(shareUrl);
					sharePref.setKey("shareUrl");
					sharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference preference) {
							final EditText editText = new EditText(activity);
							editText.setInputType(InputType.TYPE_CLASS_TEXT);
							// The field is prefilled with the share URL currently held by the
							// WebApp, so it reflects earlier edits made in this session.
							editText.setText(webApp.getShareUrl());

							AlertDialog.Builder alertBuilder =
							  new AlertDialog.Builder(activity);
							alertBuilder.setMessage(R.string.pref_msg_share_url);
							alertBuilder.setView(editText);
							alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// The text is stored exactly as typed, with no checks. The
									// dialog has no cancel button, so dismissing it any other way
									// keeps the old value.
									webApp.setShareUrl(editText.getText().toString());
									sharePref.setSummary(editText.getText().toString());
								}
							});
							alertBuilder.create().show();
							return true;
						}
					});

					final Preference primaryPref = new Preference(activity);
					primaryPref.setTitle(R.string.pref_title_primary_domains);
					Set<String> primarySet = webApp.getPrimaryHosts();
					StringBuilder primaryBuilder = new StringBuilder();
					// Joins the hosts with ';' and then drops the final separator:
					// {"a.com","b.com"} becomes "a.com;b.com;" and then "a.com;b.com". The trim
					// assumes at least one host; with none, substring(0, -1) would throw.
					for (String acceptedHost : primarySet) {
						primaryBuilder.append(acceptedHost).append(";");
					}
					primaryPref.setSummary(new StringBuilder(
							primaryBuilder.substring(0, primaryBuilder.length() - 1)).toString());
					primaryPref.setKey("primaryHosts");
					primaryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference preference) {
							AlertDialog.Builder alertBuilder =
							  new AlertDialog.Builder(activity);
							final EditText editText = new EditText(activity);
							editText.setInputType(InputType.TYPE_CLASS_TEXT);

							// Rebuilds the joined list from the WebApp instead of reusing the
							// summary, so the dialog shows the hosts as currently held after
							// earlier edits.
							StringBuilder primaryBuilder = new StringBuilder();
							for (String primaryHost : webApp.getPrimaryHosts()) {
								primaryBuilder.append(primaryHost).append(";");
							}
							editText.setText(
							  new StringBuilder(primaryBuilder.substring(0, primaryBuilder.length() - 1))
							  .toString()
							);

							alertBuilder.setMessage(R.string.pref_msg_primary_domains);
							alertBuilder.setView(editText);
							alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									String text = editText.getText().toString();
									// The raw ';'-separated text goes to setPrimaryHosts(String),
									// in the same form the summary and the dialog show.
									webApp.setPrimaryHosts(text);
									primaryPref.setSummary(text);
								}
							});
							alertBuilder.create().show();
							return true;
						}
					});

					// export
					Preference exportPref = new Preference(activity);
					exportPref.setTitle(R.string.pref_title_export_data);
					exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference preference) {
							// Below API 23, where the permission is granted at install, the export
							// runs at once. From API 23 it waits for the permission callback on
							// the activity, matched there by request code 222.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
								showExportResult(activity, webApp);
							} else {
								getActivity().requestPermissions(
								  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								  222);
							}
							return true;
						}
					});

					SwitchPreference allowHttp = new SwitchPreference(activity);
					allowHttp.setTitle(R.string.pref_title_allow_insecure);
					allowHttp.setSummary(R.string.pref_msg_allow_insecure);
					allowHttp.setKey("allowHttp");
					// Defaults set here apply only when the per-app file has no stored value for
					// the key.
					allowHttp.setDefaultValue(false);

					SwitchPreference alwaysLoadFresh = new SwitchPreference(activity);
					alwaysLoadFresh.setTitle(R.string.pref_title_always_load_fresh);
					alwaysLoadFresh.setSummary(R.string.pref_msg_always_load_fresh);
					alwaysLoadFresh.setKey("alwaysLoadFresh");
					alwaysLoadFresh.setDefaultValue(false);

					SwitchPreference limitToPrimary = new SwitchPreference(activity);
					limitToPrimary.setTitle(R.string.pref_title_limit_to_primary);
					limitToPrimary.setSummary(R.string.pref_msg_limit_to_primary);
					limitToPrimary.setKey("limitToPrimaryDomains");
					// Checked disables dependents: while limiting to primary domains is on, the
					// new-tab switch that depends on it is greyed out.
					limitToPrimary.setDisableDependentsState(true);
					limitToPrimary.setDefaultValue(true);

					ListPreference keepRecents = new ListPreference(activity);
					keepRecents.setTitle(R.string.pref_title_keep_in_recents);
					keepRecents.setKey("keepInRecents");
					keepRecents.setEntries(R.array.keep_in_recents_entries);
					keepRecents.setEntryValues(R.array.keep_in_recents_values);
					// The default entry value is read from a string resource, so it must match one
					// of the keep_in_recents_values entries for a summary to be found.
					keepRecents.setDefaultValue(getActivity().getResources().getString(R.string.keep_in_recents_default));

					final ListPreference finalKeepRecents = keepRecents;
					keepRecents.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Context context = activity;
							WebApp app = webApp;

							// Greater than N admits API 25 and up, where ShortcutManager exists.
							// The launcher shortcut whose id is the app id is rebuilt with the new
							// intent; updateShortcuts only changes shortcuts that already exist.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
								ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
								// stored first, so the launch intent below carries the new value
								app.profile.editor.putString("keepInRecents", (String) newValue).apply();
								Intent browseIntent = BundleFiles.createLaunchIntent(context, app.id);
								shortcutManager.updateShortcuts(Collections.singletonList(
								  new ShortcutInfo.Builder(context, Long.toString(app.id))
								    .setIcon(new FaviconCache(context, null).createIcon(app.id))
								    .setShortLabel(app.getDisplayName())
								    .setIntent(browseIntent)
								    .build()
								));
							}
				
							// Finds the label that matches the chosen value. For values
							// ["a","b","c"] and a new value of "b", index 1 is found and
							// entries[1] becomes the summary.
							for (int i = 0; i < finalKeepRecents.getEntryValues().length; i++) {
								if (finalKeepRecents.getEntryValues()[i].equals(newValue)) {
									finalKeepRecents.setSummary(finalKeepRecents.getEntries()[i]);
									break;
								}
							}

							// Returning true lets the ListPreference store the new value in the
							// per-app file.
							return true;
						}
					});

					SwitchPreference newTabSwitch = new SwitchPreference(activity);
					newTabSwitch.setTitle(R.string.pref_title_non_primary_new_tab);
					newTabSwitch.setSummary(R.string.pref_msg_non_primary_new_tab);
					newTabSwitch.setKey("openNonPrimaryInNewTab");
					newTabSwitch.setDefaultValue(false);

					SwitchPreference saveCookies = new SwitchPreference(activity);
					saveCookies.setTitle(R.string.pref_title_save_cookies);
					saveCookies.setSummary(R.string.pref_msg_save_cookies);
					saveCookies.setKey("saveCookies");
					// False means dependents are disabled while this switch is off, so "save only
					// primary cookies" can be set only while cookies are saved.
					saveCookies.setDisableDependentsState(false);
					saveCookies.setDefaultValue(true);

					SwitchPreference savePrimaryCookiesOnly = new SwitchPreference(activity);
					savePrimaryCookiesOnly.setTitle(R.string.pref_title_save_only_primary);
					savePrimaryCookiesOnly.setSummary(R.string.pref_msg_save_only_primary);
					savePrimaryCookiesOnly.setKey("onlySavePrimaryCookies");
					savePrimaryCookiesOnly.setDefaultValue(false);

					SwitchPreference blockUnknownApps = new SwitchPreference(activity);
					blockUnknownApps.setTitle(R.string.pref_title_block_unknown_apps);
					blockUnknownApps.setSummary(R.string.pref_msg_block_unknown_apps);
					blockUnknownApps.setKey("blockUnknownApps");
					blockUnknownApps.setDefaultValue(false);

					Preference clearCookies = new Preference(activity);
					clearCookies.setTitle(R.string.pref_title_clear_cookies);
					clearCookies.setSummary(R.string.pref_msg_clear_cookies);
					clearCookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference preference) {
							AlertDialog.Builder alertBuilder =
							  new AlertDialog.Builder(activity);
							alertBuilder.setTitle(R.string.dialog_title_clear_cookies);
							alertBuilder.setMessage(R.string.dialog_msg_clear_cookies);
							alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Empties the cookies held on the WebApp, then clears the
									// WebView cookie store as well.
									webApp.setCookies(new HashSet<String>());
									// KITKAT_WATCH is API 20, so removeAllCookies(callback) is
									// used from API 21. The older removeAllCookie() covers earlier
									// releases. CookieManager is one store for the whole process,
									// so this clears cookies for every web app, not only this one.
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
										CookieManager.getInstance().removeAllCookies(null);
									} else {
										CookieManager.getInstance().removeAllCookie();
									}
								}
							});
							alertBuilder.setNegativeButton(R.string.cancel, null);
							alertBuilder.create().show();
							return true;
						}
					});

					SwitchPreference authWithFingerprint = new SwitchPreference(activity);
					authWithFingerprint.setTitle(R.string.pref_title_enable_authentication);
					authWithFingerprint.setSummary(R.string.pref_msg_enable_authentication);
					// This switch has no key, so it is not stored in the preference file. Its
					// state is seeded from the WebApp and written back only through the flags
					// below.
					authWithFingerprint.setChecked(webApp.isAuthenticationEnabled());
					authWithFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							WebApp app = webApp;
							Boolean newBoolValue = (Boolean) newValue;

							// toggle the authentication flag bit only when the value changed
							if (app.isAuthenticationEnabled() != newBoolValue) {
								// XOR with 4 flips that one flag bit and leaves the others as they
								// are, then the app is saved.
								app.flags ^= 4;
								app.save();
							}
							return true;
						} 
					});

					PreferenceCategory generalCategory = new PreferenceCategory(getActivity());
					generalCategory.setTitle(R.string.pref_category_domain_access);

					PreferenceCategory cookieCategory = new PreferenceCategory(getActivity());
					cookieCategory.setTitle(R.string.pref_category_cookies);

					PreferenceCategory browserBehaviourCategory = new PreferenceCategory(getActivity());
					browserBehaviourCategory.setTitle(R.string.pref_category_behaviour);

					PreferenceCategory integrationCategory = new PreferenceCategory(getActivity());
					integrationCategory.setTitle(R.string.pref_category_integration);

					PreferenceCategory backupCategory = new PreferenceCategory(getActivity());
					backupCategory.setTitle(R.string.pref_category_backup);

					// layout
					PreferenceScreen preferenceScreen = getPreferenceScreen();
					preferenceScreen.addPreference(generalCategory);
					preferenceScreen.addPreference(cookieCategory);
					preferenceScreen.addPreference(browserBehaviourCategory);
					preferenceScreen.addPreference(integrationCategory);
					preferenceScreen.addPreference(backupCategory);

					// general
					generalCategory.addPreference(primaryPref);
					generalCategory.addPreference(limitToPrimary);
					generalCategory.addPreference(newTabSwitch);
					// cookies
					cookieCategory.addPreference(saveCookies);
					cookieCategory.addPreference(savePrimaryCookiesOnly);
					cookieCategory.addPreference(clearCookies);
					// behaviour
					browserBehaviourCategory.addPreference(alwaysLoadFresh);
					browserBehaviourCategory.addPreference(allowHttp);
					// The authentication switch appears only on API 23 and up and only when the
					// fingerprint helper reports hardware is available.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						FingerprintHelper fingerprintHelper = new FingerprintHelper(activity, null);
						if (fingerprintHelper.isFingerprintAvailable()) {
							browserBehaviourCategory.addPreference(authWithFingerprint);
						}
					}

					// integration
					integrationCategory.addPreference(keepRecents);
					integrationCategory.addPreference(blockUnknownApps);
					integrationCategory.addPreference(searchPref);
					integrationCategory.addPreference(sharePref);

					// backup
					backupCategory.addPreference(exportPref);

					// enable / disable view
					newTabSwitch.setDependency("limitToPrimaryDomains");
					savePrimaryCookiesOnly.setDependency("saveCookies");

					// show the selected entry as summary
					keepRecents.setSummary(keepRecents.getEntry());
				}
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		this.setContentView(R.layout.empty_toolbar_layout);
		final ViewGroup layoutRoot = findViewById(R.id.layout_root);
		
		toolbar = findViewById(R.id.toolbar);
		
		final Intent intent = getIntent();		
		// Without the id extra, appId stays -1 and the fragment shows an empty screen.
		appId = intent.getLongExtra("PREFERENCES_APP_ID_EXTRA", -1);
		String name = intent.getStringExtra("PREFERENCES_APP_NAME_EXTRA");
		// A missing or empty name falls back to the generic settings title.
		if (name == null || "".equals(name) ){
			name = this.getResources().getString(R.string.menu_settings);
		}
		// Colours fall back to the theme's primary colours when the caller passes none.
		int color = intent.getIntExtra("PREFERENCES_APP_COLOR_EXTRA",
							this.getResources().getColor(R.color.primary));
		int colorDark = intent.getIntExtra("PREFERENCES_APP_COLOR_SEC_EXTRA",
								this.getResources().getColor(R.color.primary_dark));
		
		final FragmentManager fragmentManager = getFragmentManager();		
   		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();		
   		AppSettingsFragment settingsFragment = new AppSettingsFragment();
   		Bundle fragmentArgs = new Bundle();
   		fragmentArgs.putLong("app_id", this.appId);
   		settingsFragment.setArguments(fragmentArgs);
   		// The settings fragment uses the framework fragment manager, while the search editor uses
   		// the support manager from getSupportFragmentManager().
   		fragmentTransaction.replace(R.id.layout_root, settingsFragment);
   		fragmentTransaction.commit();

		toolbar.setTitle(name);
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toolbar.setBackgroundColor(color);
		// Status and navigation bar colours can only be set from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(colorDark);
			getWindow().setNavigationBarColor(colorDark);
		}
	}

	/**
	 * Returns true only if the app serialises to JSON, both folders exist or are created, and the
	 * file write succeeds. Any of these failing returns false, and a write error is logged.
	 */
	public static boolean exportBackup(WebApp webApp) {
		boolean result = false;
		String json = webApp.toJson();
		if (json != null) {
			File exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/unnative");
			boolean dirReady;
			// mkdir makes only one level, so "unnative" is ensured before "unnative/backups". If
			// the first step fails, the second is skipped and dirReady stays false.
			if (!exportDir.exists()) {
				dirReady = exportDir.mkdir();
			} else {
				dirReady = true;
			}
			if (dirReady) {
				File backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/unnative/backups");
				if (!backupDir.exists()) {
					dirReady = backupDir.mkdir();
				}
			}
			if (dirReady) {
				// The file is named from the display name, so an app called "Mail" goes to
				// <external storage>/unnative/backups/Mail.json. An existing file with that name
				// is overwritten.
				final String filename = webApp.getDisplayName() + ".json";
				final String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/unnative/backups/";
				File exportFile = new File(backupPath, filename);
				try {
					FileOutputStream outputStream = new FileOutputStream(exportFile);
					outputStream.write(json.getBytes());
					outputStream.close();
					result = true;
				} catch (IOException e) {
					Timber.e(e, "Export file write failed");
				}
			}
		}
		return result;
	}
	
	/**
	 * Runs the export synchronously on the calling thread, then reports success, with the app's
	 * name, or failure in a long Snackbar on the window's decor view.
	 */
	public static void showExportResult(final Activity activity, final WebApp webApp) {
		Snackbar snackbar = null;

		if (exportBackup(webApp)) {
			snackbar = Snackbar.make(
			  activity.getWindow().getDecorView(),
			  activity.getString(R.string.app_exported, webApp.getDisplayName()),
			  Snackbar.LENGTH_LONG);
		} else {
			snackbar = Snackbar.make(
			  activity.getWindow().getDecorView(),
			  R.string.export_failed,
			  Snackbar.LENGTH_LONG);
		}

		snackbar.show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Scans the parallel permissions and results arrays. An empty result, as when the request
		// is interrupted, leads to no export and no message, and a denial shows nothing.
		if (requestCode == 222) {
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        				// The fragment's WebApp cannot be reached here, so the app is loaded again
        				// from the database using the activity's appId.
        				showExportResult(this, new WebAppDao(
          					new DatabaseHelper(getApplicationContext()),
       					new WebAppFactory(getApplicationContext())).getById(appId));
      				}
				}
			}
		}
	}
}
