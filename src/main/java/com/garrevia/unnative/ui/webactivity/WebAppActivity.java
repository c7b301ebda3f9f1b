package com.garrevia.unnative.ui.webactivity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import app.core.TabAdapter;
import app.core.TabManager;
import app.icons.FaviconCache;
import app.icons.FingerprintHelper;
import app.icons.ShortcutPublisher;
import app.icons.WebAppFactory;
import app.webview.chrome.BrowserPresenter;
import app.webview.chrome.WebChromeActivity;
import app.webview.chrome.ZoomConfirmListener;
import app.webview.chrome.ZoomSeekListener;
import app.ui.dialog.DomainFilterDialog;
import app.search.config.SearchDialogFragment;
import app.browser.webclient.ItemComparator;
import app.browser.webclient.WebAppUi;
import app.browser.webclient.WebChromeHandler;
import app.browser.webclient.WebTabClient;
import app.webapp.DatabaseHelper;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.webapp.WebTab;
import app.webapp.WebappItem;
import app.ui.list.TabWebView;
import app.prefs.AppPrefs;
import app.presenter.Presenter;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.garrevia.unnative.R;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Action1;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import app.util.BundleFiles;

import timber.log.Timber;

public class WebAppActivity extends WebChromeActivity implements WebChromeHandler,
        SearchDialogFragment.SearchCallback, DomainFilterDialog.FilterListener {

  public static String SCHEME = "unnative";
  public static String ID_PARAM = "id";
  public static String WEBAPP_URL_PREFIX = SCHEME + "://" + "webapp" + "?" + ID_PARAM + "=";

  /**
   * Parent view for the tab web views, handed out by getWebViewContainer; the permission and
   * location snackbars are anchored to it.
   */
  public ViewGroup webContainer = null;
  /**
   * Returned by getProgressBar; applyPalette replaces its progress drawable with a colour taken
   * from the app icon.
   */
  public ProgressBar progressBar = null;
  public Toolbar toolbar;
  public NavigationView navigationView;
  public FrameLayout rightDrawer;
  public DrawerLayout drawerLayout;

  /**
   * Backed by the same list object as the client's savedTabs, so the add-shortcut dialog only has
   * to call notifyDataSetChanged after a successful add.
   */
  public TabAdapter shortcutAdapter;

  // data dir for this app
  public String dataDir;

  /**
   * Created only when SDK_INT is above N (API 25 and up) and null otherwise; onCreate passes it to
   * the web client as is.
   */
  public ShortcutPublisher shortcutPublisher;
  /**
   * The webapp_url extra of the launching intent, which may be null; onCreate copies it into the
   * client's pendingUrl.
   */
  public String overrideUrl;

  // variables for file uploading
  public ValueCallback<Uri> filePathCallback;
  /**
   * Set by onShowFileChooser and answered, then cleared, when onActivityResult sees request code
   * 102; filePathCallback is answered under request code 101.
   */
  public ValueCallback<Uri[]> filePathsCallback;
  /**
   * Used as the chosen uri when a file chooser result with RESULT_OK has neither a data string nor
   * clip data; cleared after every request-102 result.
   */
  public String fileChooserUrl;

  // variables for permission requests
  public GeolocationPermissions.Callback locationCallback;
  /**
   * Set together with locationCallback only when the runtime location permission must be asked
   * first. Both are used and cleared when request 823 comes back granted.
   */
  public String locationOrigin;
  /**
   * The location prompt currently on screen. hideLocationPrompt dismisses it, and its dismissal
   * callback resets it to null through assignSnackbar.
   */
  public Snackbar locationSnackbar;
  /**
   * The audio and video prompts reset themselves to null from their own dismissal callbacks;
   * denyPermission dismisses both.
   */
  public Snackbar audioSnackbar;
  public Snackbar videoSnackbar;
  /**
   * Each keeps the WebView request alive while the system permission dialog is open; it is
   * answered under request codes 511 (audio) and 512 (video), then cleared.
   */
  public PermissionRequest pendingAudioRequest;
  public PermissionRequest pendingVideoRequest;

  /**
   * The same object as the presenter, kept under this type so the many casts below start from one
   * field.
   */
  public WebAppUi webAppUi;
  /**
   * Shown by the menu_find item and hidden by findClose. onBackPressed checks its visibility.
   */
  public View findBar;
  public ImageButton findClose;

  /**
   * While visible, the back key finishes the activity instead of reaching the content behind the
   * lock.
   */
  public View fingerprintView;
  /**
   * Starts as the theme primary colour in onCreate and is overwritten by applyPalette. The
   * settings item passes it on as PREFERENCES_APP_COLOR_EXTRA.
   */
  public int titleBarColor;
  /**
   * Starts as the theme primary-dark colour and is overwritten by applyPalette on Lollipop and
   * later; the settings item passes it as the secondary colour.
   */
  public int statusBarColor;

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    // onPause calls CookieSyncManager.getInstance().stopSync() on the same old platforms, and
    // getInstance needs createInstance to have run first.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // Ensure cookie manager is set up
      CookieSyncManager.createInstance(this);
    }

    // From here on, the presenter prepared by the base activity is reached through this field and
    // cast to whichever interface a step needs.
    webAppUi = (WebAppUi) presenter;

    long appId = -1;

    // only VIEW intents that carry a uri are handled
    if (getIntent() == null || getIntent().getData() == null
        || !Intent.ACTION_VIEW.equals(getIntent().getAction())) {
      // Nothing is set up before this return. onDestroy's null check on the tab manager covers an
      // activity that ends here.
      finish();
      return;
    }
    // read the web app id from the launch uri
    Uri data = getIntent().getData();
    String scheme = data.getScheme();
    // Any other scheme, for example a plain https link, leaves appId at -1, and the page comes
    // from the webapp_url extra as a temporary app.
    if ("unnative".equals(scheme)) {
      appId = Long.parseLong(data.getQueryParameter(ID_PARAM));
    }
    String startUrl = getIntent().getStringExtra("webapp_url");

    // Dependencies
    WebAppDao dao = new WebAppDao(new DatabaseHelper(getApplicationContext()),
        new WebAppFactory(getApplicationContext()));

    WebApp retainedWebApp;
    AppPrefs prefs;
    // An id of 0 or more is looked up in the database. For example, id=12 loads the prefs for app
    // 12 and its stored record, and an id with no record shows a toast and finishes.
    if (appId >= 0) {
      // load the app's own profile
      prefs = WebAppFactory.createAppPrefs(getApplicationContext(), appId);
      retainedWebApp = dao.getById(appId);
      if (retainedWebApp == null) {
        Toast.makeText(this, getString(R.string.err_webapp_not_found), Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
      // Attaching the profile lets the title bar toggle, the icon time and the start-up fullscreen
      // check write to and read from this app's own preferences.
      retainedWebApp.profile = prefs;
    } else {
      // An unsaved app has no profile. Its url comes from the extra only when that is non-empty.
      prefs = null;
      retainedWebApp = new WebApp(null, dao);
      if (startUrl != null && !startUrl.isEmpty()) {
        retainedWebApp.url = startUrl;
      }
    }

    // FLAG_SECURE blocks screenshots and the recent-apps thumbnail while an app with
    // authentication is open.
    if (retainedWebApp.isAuthenticationEnabled()) {
      // prevent screenshots and recent app preview
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    setContentView(R.layout.webapp);
    titleBarColor = getResources().getColor(R.color.primary);
    statusBarColor = getResources().getColor(R.color.primary_dark);

    // save activity views
    webContainer = findViewById(R.id.webContainer);
    progressBar = findViewById(R.id.progressBar);
    toolbar = findViewById(R.id.app_bar);
    setSupportActionBar(toolbar);
    navigationView = findViewById(R.id.navigation_view);
    rightDrawer = findViewById(R.id.right_drawer);
    // The drawer content must be inflated into rightDrawer before the findViewById calls below can
    // find its list and buttons.
    getLayoutInflater().inflate(R.layout.web_right_drawer, rightDrawer);
    findBar = findViewById(R.id.findBar);
    fingerprintView = findViewById(R.id.fingerprintView);

    ListView shortcutsList = rightDrawer.findViewById(R.id.shortcuts_list);
    ListView tabsList = rightDrawer.findViewById(R.id.tabs_list);
    ImageButton shortcutAddButton = rightDrawer.findViewById(R.id.shortcut_add_button);
    ImageButton backButton = rightDrawer.findViewById(R.id.back_button);
    ImageButton forwardButton = rightDrawer.findViewById(R.id.forward_button);
    ImageButton refreshButton = rightDrawer.findViewById(R.id.stop_refresh_button);

    // setup navigation drawer
    View headerLayout = navigationView.getHeaderView(0);
    ImageView imageView = headerLayout.findViewById(R.id.appicon);
    imageView.setImageResource(R.drawable.ic_public_black_24dp);
    // Returning true consumes every touch on the right drawer, so taps in its empty areas do not
    // reach the web view underneath.
    rightDrawer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return true;
      }
    });

    dataDir = getApplicationInfo().dataDir;
    overrideUrl = startUrl;
    // SDK_INT greater than N means API 25 or higher.
    shortcutPublisher = Build.VERSION.SDK_INT > Build.VERSION_CODES.N ? new ShortcutPublisher(this)
        : null;

    // Built on every create but only handed to the presenter when the presenter has no tab manager
    // yet. In that case its presenter link is set first.
    TabManager tabManager = new TabManager(retainedWebApp, this);
    Context context = getApplicationContext();
    FaviconCache faviconManager = new FaviconCache(context, null);

    // Each presenter field is filled only while it is null, so values the presenter already holds
    // are kept.
    if (((BrowserPresenter) webAppUi).webApp == null) {
      ((BrowserPresenter) webAppUi).webApp = retainedWebApp;
    }
    if (((BrowserPresenter) webAppUi).prefs == null) {
      ((BrowserPresenter) webAppUi).prefs = prefs;
    }
    if (((BrowserPresenter) webAppUi).tabs == null) {
      tabManager.presenter = (BrowserPresenter) webAppUi;
      ((BrowserPresenter) webAppUi).tabs = tabManager;
    }

    // set up host filters and shortcuts of the web client
    WebTabClient client = (WebTabClient) webAppUi;
    client.dataDir = dataDir;
    client.pendingUrl = overrideUrl;
    client.shortcutPublisher = shortcutPublisher;
    Timber.i("received overrideUrl: %s", overrideUrl);
    // These defaults apply to an app without prefs: block-list mode with an empty list, so no host
    // is blocked.
    client.isBlacklistMode = true;
    client.hostList = new HashSet<>();
    client.trustedDomains = new HashSet<>();
    client.extraTrustedDomains = new HashSet<>();
    Set<String> shortcuts = new HashSet<>();
    if (client.prefs != null) {
      // For stored apps, "filterTypeBlacklist" chooses whether hostList is a block list (true) or
      // an allow list (false). An app without prefs keeps isBlacklistMode true with an empty list.
      client.isBlacklistMode = client.prefs.prefs.getBoolean("filterTypeBlacklist", true);
      // Copies are taken because the set returned by SharedPreferences.getStringSet must not be
      // modified, and these sets are changed later.
      client.hostList = new HashSet<>(client.prefs.prefs.getStringSet("thirdPartyDomains", new HashSet<String>()));
      client.trustedDomains = new HashSet<>(client.prefs.prefs.getStringSet("primaryHosts", new HashSet<String>()));
      shortcuts = client.webApp.getShortcuts();
      client.desktopSite = client.prefs.prefs.getBoolean("dsktop_site", false);
    }
    if (!client.isBlacklistMode) {
      client.hostList.add(Uri.parse(client.webApp.url).getHost());
    }
    // The start host is added as a primary host only when isTrustedDomain does not already accept
    // it, which keeps the set free of a duplicate entry.
    if (!client.isTrustedDomain(Uri.parse(client.webApp.url).getHost())) {
      client.trustedDomains.add(Uri.parse(client.webApp.url).getHost());
      Timber.d("add primary host: %s", Uri.parse(client.webApp.url).getHost());
    }
    // The list always starts with a Home entry for the app url, with icon 0 and order 1, before
    // any stored shortcut.
    client.savedTabs = new ArrayList<>();
    client.savedTabs.add(new WebappItem("Home", client.webApp.url, 0, 1, false));
    for (String shortcut : shortcuts) {
      // stored as "icon|url|title|order"
      String[] parts = shortcut.split("\\|");
      WebappItem item;
      if (parts.length == 4) {
        item = new WebappItem(parts[2], parts[1], Integer.parseInt(parts[0]),
            Integer.parseInt(parts[3]), true);
      } else {
        item = null;
      }
      if (item != null) {
        client.savedTabs.add(item);
      }
    }
    // The final order, including where Home lands, comes from ItemComparator.
    Collections.sort(client.savedTabs, new ItemComparator(client));

    // block tracking params
    String[] blockedParams = client.settings.prefs.getString("block_url_params", "utm_source, utm_medium, utm_term, utm_content, utm_campaign, utm_reader, utm_place, utm_userid, utm_cid, utm_name, utm_pubreferrer, utm_swu, utm_viz_id, ga_source, ga_medium, ga_term, ga_content, ga_campaign, ga_place, yclid, _openstat, fb_action_ids, fb_action_types, fb_ref, fb_source, action_object_map, action_type_map, action_ref_map, gs_l").split(",");
    for (int i = 0; i < blockedParams.length; i++) {
      blockedParams[i] = blockedParams[i].trim();
    }
    // Arrays.asList returns a fixed-size list backed by the trimmed array.
    client.blockedParams = Arrays.asList(blockedParams);

    // app name in toolbar and navigation drawer
    ((TextView) headerLayout.findViewById(R.id.appname))
        .setText(((BrowserPresenter) webAppUi).webApp.getDisplayName());
    getSupportActionBar().setTitle(((BrowserPresenter) webAppUi).webApp.getDisplayName());

    // The anonymous functions below need a final reference to the app.
    final WebApp finalRetainedWebApp = retainedWebApp;
    // Only stored apps with an id above 0 have an icon file to load.
    if (retainedWebApp.id > 0) {
      // The chain finds the icon file on the io scheduler, shows it in the drawer header on the
      // main thread, and decodes it on the computation scheduler. It then builds a palette or
      // falls back to a cached icon, and finally calls saveIcon on the main thread.
      Observable.just(null)
          .map(new Func1() {
            @Override public Object call(Object o) {
              return faviconManager.getIconFile(finalRetainedWebApp.id);
            }
          })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .map(new Func1() {
            @Override
            public Object call(Object o) {
              File iconFile = (File) o;
              // Runs on the main thread because of the observeOn above, as the Glide load in
              // loadAppIcon targets a view.
              loadAppIcon(iconFile);
              return iconFile;
            }
          })
          .observeOn(Schedulers.computation())
          .map(new Func1() {
            @Override
            public Object call(Object o) {
              File iconFile = (File) o;
              // decodeFile returns null when the file is missing or cannot be decoded; the next
              // step handles that case.
              return BitmapFactory.decodeFile(iconFile.getAbsolutePath(), new BitmapFactory.Options());
            }
          })
          .map(new Func1() {
            @Override
            public Object call(Object o) {
              Bitmap bmp = (Bitmap) o;
              // Without a decoded bitmap, the icon from faviconManager is paired with a null
              // palette. saveIcon then skips applyPalette and uses the task description without a
              // colour.
              if (bmp == null) {
                return new Pair<>(faviconManager.loadIcon(finalRetainedWebApp.id), null);
              } else {
                Palette palette = Palette.from(bmp).generate();
                return new Pair<>(bmp, palette);
              }
            }
          })
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1() {
            @Override
            public void call(Object o) {
              // first is the bitmap and second the palette, or null, as built in the previous
              // step.
              Pair iconPalettePair = (Pair) o;
              saveIcon(finalRetainedWebApp.getDisplayName(), (Bitmap) iconPalettePair.first,
                  (Palette) iconPalettePair.second);
            }
          });
    }

		/* Shortcuts */
    List<WebappItem> items = ((WebTabClient) webAppUi).savedTabs;
    // The adapter gets the savedTabs list itself, so list positions match savedTabs indexes in the
    // click listener below.
    shortcutAdapter = new TabAdapter(this, R.layout.drawer_item, items, ((BrowserPresenter) webAppUi).webApp.id);
    shortcutsList.setAdapter(shortcutAdapter);
    shortcutsList.setDividerHeight(0);
    // Loads the chosen shortcut's url into the current tab through the presenter, so the
    // presenter's loading rules apply.
    shortcutsList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(
          AdapterView<?> parent, View view, int position, long id) {
        Timber.d("load: %s", ((WebTabClient) webAppUi).savedTabs.get(position).url);
        TabWebView webView = ((BrowserPresenter) webAppUi).tabs.currentTab.webView;
        String url = ((WebTabClient) webAppUi).savedTabs.get(position).url;
        ((BrowserPresenter) webAppUi).loadUrl(webView, url);
      }
    });

    /* Open tabs */
    tabsList.setAdapter(((BrowserPresenter) webAppUi).tabs.adapter);

    shortcutAddButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final View dlgView = getLayoutInflater().inflate(
            R.layout.dlg_new_shortcut, null);
        final EditText nameField = (EditText) dlgView
            .findViewById(R.id.name);
        final Spinner iconSpinner = (Spinner) dlgView
            .findViewById(R.id.icon_spinner);
        // Items are icon indexes. getItem returns the position as an Integer, which the OK handler
        // casts back to pick the icon.
        final SpinnerAdapter spinnerAdapter = new SpinnerAdapter(){
          // 8 dp converted to pixels once for all icon views of this spinner.
          final int padding = BundleFiles.dpToPx(WebAppActivity.this, 8);
          // The icon set is fixed, so observers are never notified and registration does nothing.
          @Override public void registerDataSetObserver(DataSetObserver observer) { }
          @Override public void unregisterDataSetObserver(DataSetObserver observer) { }
          @Override public int getCount() { return WebappItem.ICONS.length; }
          @Override public Object getItem(int position) { return position; }
          @Override public long getItemId(int position) { return position; }
          @Override public boolean hasStableIds() { return true; }
          @Override public int getViewTypeCount() { return 1; }
          @Override public int getItemViewType(int position) { return 0; }
          @Override public boolean isEmpty() { return false; }
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(WebAppActivity.this);
            imageView.setColorFilter(getResources().getColor(R.color.component_dark_grey));
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setImageResource(WebappItem.ICONS[position]);
            return imageView;
          }

          @Override
          public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(WebAppActivity.this);
            imageView.setColorFilter(getResources().getColor(R.color.component_dark_grey));
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setImageResource(WebappItem.ICONS[position]);
            return imageView;
          }
        };
        iconSpinner.setAdapter(spinnerAdapter);
        // A previous validation error is cleared as soon as the name field gains focus again.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              nameField.setError(null);
            }
          }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(WebAppActivity.this);
        builder.setMessage(R.string.save_shortcut_msg);
        builder.setView(dlgView);
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        showDialog(dialog);
        // The click listener is replaced only after the dialog is shown, so the dialog closes only
        // through dialog.dismiss() on success; a rejected host or a duplicate keeps it open with the
        // error on the name field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // add the current page as a shortcut
                String title = nameField.getText()
                    .toString();
                // The shortcut always points at the page shown in the current tab, not at a url
                // the user types.
                String url = ((BrowserPresenter) webAppUi).tabs.currentTab.webView.getUrl();
                int iconIndex = (Integer) iconSpinner.getSelectedItem();
                String host = Uri.parse(url).getHost();
                // The host is checked before the title. For example, a page on a host that is not
                // trusted shows the disallowed-host error even when the name is empty.
                if (host == null || host.equals("") ||
                    !((WebTabClient) webAppUi).isTrustedDomain(host)) {
                  nameField.setError(getString(R.string.err_disallowed_host));
                } else if (title.isEmpty()) {
                  nameField.setError(getString(R.string.cant_be_empty));
                } else {
                  // The order of the new shortcut is the current list size, which places it after
                  // the existing entries. For example, Home plus two shortcuts gives order 3. An
                  // empty title was rejected above.
                  WebappItem newShortcut = new WebappItem(title, url, iconIndex,
                      ((WebTabClient) webAppUi).savedTabs.size(), true);
                  // A false result from addSavedTab means the shortcut already exists. The dialog
                  // stays open with that error on the name field.
                  if (((WebTabClient) webAppUi).addSavedTab(newShortcut)) {
                    dialog.dismiss();
                    shortcutAdapter.notifyDataSetChanged();
                  } else {
                    nameField.setError(getString(R.string.shortcut_already_exists));
                  }
                }
              }
            });
      }
    });

    // menu item for navigation
    Menu menu = navigationView.getMenu();
    ((WebTabClient) webAppUi).updateMenu(menu);
    navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
      @Override
      public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Every selection closes both drawers first, including items that are not handled and fall
        // through to return false.
        drawerLayout.closeDrawers();

        switch (menuItem.getItemId()) {
          case R.id.menu_desktop_site: {
            BrowserPresenter browserPresenter = ((BrowserPresenter) presenter);
            TabWebView currentWebView = browserPresenter.tabs.currentTab.webView;
            String newUserAgent = currentWebView.getSettings().getUserAgentString();
            // is toggled?
            if (browserPresenter.desktopSite) {
              newUserAgent = null;
              browserPresenter.desktopSite = false;
            } else {
              try {
                // Only the first parenthesised platform part is swapped. For example, "Mozilla/5.0
                // (Linux; Android 10; Pixel) AppleWebKit..." becomes "Mozilla/5.0 (X11; Linux
                // x86_64) AppleWebKit...". With no parentheses, substring throws, the catch logs
                // it, desktopSite stays false and the current string is set again.
                String userAgent = currentWebView.getSettings().getUserAgentString();
                String platformPart = currentWebView.getSettings().getUserAgentString()
                    .substring(userAgent.indexOf("("),
                        userAgent.indexOf(")") + 1);
                newUserAgent = currentWebView.getSettings().getUserAgentString()
                    .replace(platformPart, "(X11; Linux x86_64)");
                browserPresenter.desktopSite = true;
              } catch (RuntimeException err) {
                Timber.e(err, "Error setting new user agent");
              }
            }

            // Stored under "dsktop_site", the key onCreate reads back into the client's
            // desktopSite for stored apps.
            browserPresenter.prefs.editor.putBoolean("dsktop_site", browserPresenter.desktopSite);
            browserPresenter.prefs.editor.apply();

            currentWebView.getSettings().setUserAgentString(newUserAgent);

            // screen width
            currentWebView.getSettings().setUseWideViewPort(browserPresenter.desktopSite);
            currentWebView.getSettings().setLoadWithOverviewMode(browserPresenter.desktopSite);
            currentWebView.reload();

            menuItem.setChecked(browserPresenter.desktopSite);
            return true;
          }
          // The stored size is a percentage limited to 50–200; anything outside becomes 100. The
          // bar runs 0–150 with an offset of 50, so a stored 120 shows as progress 70.
          case R.id.menu_font_size: {
            WebAppActivity activity = WebAppActivity.this;
            BrowserPresenter presenter = (BrowserPresenter) activity.presenter;
            SharedPreferences prefs = presenter.prefs.prefs;
            int fontSize = prefs.getInt("fontSize", 100);
            if (fontSize < 50 || fontSize > 200) {
              fontSize = 100;
            }
            SeekBar sizeBar = new SeekBar(activity);
            sizeBar.setMax(150);
            sizeBar.setProgress(fontSize - 50);
            sizeBar.setOnSeekBarChangeListener(new ZoomSeekListener(presenter));

            AlertDialog.Builder sizeBuilder = new AlertDialog.Builder(activity);
            sizeBuilder.setTitle(R.string.menu_text_size);
            sizeBuilder.setView(sizeBar);
            sizeBuilder.setPositiveButton(R.string.set_default, new ZoomConfirmListener(presenter, sizeBar));

            AlertDialog fontSizeDialog = sizeBuilder.create();
            presenter.view.showDialog(fontSizeDialog);
            return true;
          }
          // Opens the same full-screen fragment as the edit button in the drawer header.
          case R.id.menu_save: {
            FragmentManager fm = getSupportFragmentManager();
            ((WebTabClient) webAppUi).createFragment().setupFullscreen(fm);
            return true;
          }
          case R.id.menu_settings: {
            // Settings open only for stored apps. The colours passed along come from applyPalette
            // or else are the theme colours set in onCreate.
            if (((BrowserPresenter) webAppUi).webApp.id > 0) {
              Intent intent = new Intent(WebAppActivity.this, AppPreferenceActivity.class);
              intent.putExtra("PREFERENCES_APP_ID_EXTRA",
                  ((BrowserPresenter) webAppUi).webApp.id);
              intent.putExtra("PREFERENCES_APP_NAME_EXTRA",
                  ((BrowserPresenter) webAppUi).webApp.getDisplayName());
              intent.putExtra("PREFERENCES_APP_COLOR_EXTRA", titleBarColor);
              intent.putExtra("PREFERENCES_APP_COLOR_SEC_EXTRA", statusBarColor);
              startActivity(intent);
            }
            return true;
          }
          // The Up item closes this screen instead of navigating to a parent.
          case android.R.id.home:
            finish();
            return true;
          case R.id.menu_share: {
            // share the current page url
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            // FLAG_ACTIVITY_NEW_DOCUMENT makes the chooser's target open as its own document in
            // recents.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, ((BrowserPresenter) webAppUi).webApp.getDisplayName());
            shareIntent.putExtra(Intent.EXTRA_TEXT, ((BrowserPresenter) webAppUi).tabs.currentTab.webView.getUrl());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
            return true;
          }
          case R.id.menu_find:
            findBar.setVisibility(View.VISIBLE);
            findBar.requestFocus();
            return true;
          // Hosts that are already in the filter list are merged with the hosts seen so far, so
          // the dialog lists filtered hosts even when this session has not met them. A copy is
          // used so seenHosts itself is not changed.
          case R.id.menu_3rd_party: {
            WebTabClient webClient = (WebTabClient) webAppUi;
            WebChromeHandler ui = webClient.browserView;
            Set<String> allHosts = new HashSet<>(((WebTabClient) webAppUi).seenHosts);
            for (String host : allHosts) {
              Timber.d("allHosts: %s", host);
            }
            for (String host : webClient.hostList) {
              Timber.d("hostsFilter: %s", host);
            }

            allHosts.addAll(webClient.hostList);
            ArrayList<String> sortedHosts = new ArrayList<>(allHosts);

            // The current lists and mode go through browserView's updateFilters. This class's
            // updateFilters opens DomainFilterDialog, whose answer arrives in onFilterChanged.
            ui.updateFilters(sortedHosts, webClient.hostList, webClient.trustedDomains,
                webClient.isBlacklistMode);
            return true;
          }
          // Hands the current page url to whatever app handles VIEW for it.
          case R.id.menu_open_with: {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(((BrowserPresenter) webAppUi).tabs.currentTab.webView.getUrl()));
            startActivity(browserIntent);
            return true;
          }
          case R.id.menu_resources:
            ((WebTabClient) webAppUi).showResourceUrls(WebAppActivity.this);
            return true;
          // Without a search url the item does nothing, but it still reports the selection as
          // handled.
          case R.id.menu_search: {
            if (((BrowserPresenter) webAppUi).webApp.isSearchUrlSet()) {
              SearchDialogFragment searchDialog = new SearchDialogFragment();

              Bundle args = new Bundle();
              args.putLong("app_id_key", ((BrowserPresenter) webAppUi).webApp.id);
              args.putBoolean("show_app_grid_key", false);

              searchDialog.setArguments(args);
              searchDialog.setupFullscreen(getSupportFragmentManager());
            }

            return true;
          }
          case R.id.menu_exit:
            finish();
            return true;
          // The checked state, the window mode and the app's stored setting are changed together;
          // onCreate reads "fullscreen" back from the profile.
          case R.id.menu_fullscreen:
            // toggle fullscreen and remember it for the app
            if (isFullscreen()) {
              menuItem.setChecked(false);
              setFullscreen(false);
              ((BrowserPresenter) webAppUi).webApp.setFullscreen(false);
            } else {
              menuItem.setChecked(true);
              setFullscreen(true);
              ((BrowserPresenter) webAppUi).webApp.setFullscreen(true);
            }
            return true;
          // The stored "titlebar" value is read in onCreate. It is written only when the app has a
          // profile, so an unsaved app keeps the change for this session only.
          case R.id.menu_titlebar: {
            // toggle the toolbar and store the choice in the app's profile
            if (toolbar.getVisibility() == View.VISIBLE) {
              toolbar.setVisibility(View.GONE);
            } else {
              toolbar.setVisibility(View.VISIBLE);
            }
            boolean titlebarVisible = toolbar.getVisibility() == View.VISIBLE;
            menuItem.setChecked(titlebarVisible);
            WebApp webApp = ((BrowserPresenter) webAppUi).webApp;
            AppPrefs profile = webApp.profile;
            if (profile != null) {
              profile.editor.putBoolean("titlebar", titlebarVisible);
              webApp.profile.editor.apply();
            }
            return true;
          }
          // The dialog opens with its flag set to true and both nulls; how it uses these is
          // decided in showSslDialog.
          case R.id.menu_certificate: {
            WebAppActivity activity = WebAppActivity.this;
            Presenter activityPresenter = activity.presenter;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Show certificate dialog
            ((BrowserPresenter) activityPresenter).showSslDialog(activity,
                true, null, null, fragmentManager);
            return true;
          }
        }
        // Menu ids not listed above are reported as not handled.
        return false;
      }
    });


    findClose = findViewById(R.id.findClose);
    final SearchView findText = findViewById(R.id.findText);
    ImageButton findUp = findViewById(R.id.findUp);
    ImageButton findDown = findViewById(R.id.findDown);
    // Closing hides the bar, empties the query without submitting it, and clears the highlighted
    // matches in the current page.
    findClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        findViewById(R.id.findBar).setVisibility(View.GONE);
        findText.setQuery("", false);
        findText.clearFocus();
        WebView webView = getWebView();
        if (webView != null) {
          webView.clearMatches();
        }
      }
    });
    findUp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // findNext(false) moves to the previous match and findNext(true) to the next one, counted
        // from the matches set by findAllAsync.
        WebView webView = getWebView();
        if (webView != null) {
          webView.findNext(false);
        }
      }
    });
    findDown.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WebView webView = getWebView();
        if (webView != null) {
          webView.findNext(true);
        }
      }
    });
    // Keeps the search field expanded instead of collapsing it to an icon.
    findText.setIconifiedByDefault(false);
    findText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String query) {
        WebView webView = getWebView();
        if (webView != null) {
          // An empty query removes highlights. Any other text starts an asynchronous search that
          // highlights every match as the user types.
          if (TextUtils.isEmpty(query)) {
            webView.clearMatches();
          } else {
            webView.findAllAsync(query);
          }
        }
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String text) {
        // Submitting is consumed and does nothing more, since searching already runs on every text
        // change.
        return true;
      }
    });

    // buttons in navigation drawer
    /* edit webapp */
    ImageButton editApp = headerLayout.findViewById(R.id.app_edit);

    // Only stored apps can be edited, so the button is hidden for an unsaved app with id -1.
    if (retainedWebApp.id > 0) {
      editApp.setVisibility(View.VISIBLE);
    } else {
      editApp.setVisibility(View.GONE);
    }

    editApp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentManager fm = getSupportFragmentManager();
        ((WebTabClient) webAppUi).createFragment().setupFullscreen(fm);
      }
    });
    // Back and forward act on the current tab. setNavigationState hides these buttons while the
    // tab cannot move that way.
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((BrowserPresenter) webAppUi).tabs.currentTab.webView.goBack();
      }
    });

    forwardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	((BrowserPresenter) webAppUi).tabs.currentTab.webView.goForward();
      }
    });

    // The action follows the tab's isLoading state, not the icon that setNavigationState chose.
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WebTab currentTab = ((BrowserPresenter) webAppUi).tabs.currentTab;
        if (currentTab.isLoading) {
          Timber.d("stop current");
          currentTab.webView.stopLoading();
        } else {
          Timber.d("reload current");
          currentTab.webView.reload();
        }
      }
    });

    AppPrefs profile = ((BrowserPresenter) webAppUi).webApp.profile;
    // An app without a profile never starts in fullscreen and always shows its toolbar.
    boolean fullscreen = profile != null && profile.prefs.getBoolean("fullscreen", false);
    if (fullscreen) {
      setFullscreen(true);
      navigationView.setCheckedItem(R.id.menu_fullscreen);
    }

    boolean titlebar = profile == null || profile.prefs.getBoolean("titlebar", true);
    if (!titlebar) {
      toolbar.setVisibility(View.GONE);
    } else {
      navigationView.setCheckedItem(R.id.menu_titlebar);
    }

    // The drawer is looked up last. The navigation listener above reads this field only when an
    // item is chosen, which happens after onCreate has ended.
    drawerLayout = findViewById(R.id.drawer);
    ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
        drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer);
    // Set the drawer toggle as the DrawerListener
    drawerLayout.setDrawerListener(drawerToggle);
    // syncState matches the toolbar's drawer icon to whether the drawer is currently open.
    drawerToggle.syncState();
  }

  /**
   * The presenter is always a WebTabClient, which is why webAppUi can be cast to WebTabClient,
   * BrowserPresenter and WebAppUi. The icon time is stored only when the app has a profile.
   */
  @Override
  public WebTabClient createPresenter() {
    // These are separate DAO and favicon instances from the ones onCreate builds.
    DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
    WebAppDao dao = new WebAppDao(dbHelper, new WebAppFactory(getApplicationContext()));
    FaviconCache faviconManager = new FaviconCache(getApplicationContext(),
        new FaviconCache.IconListener() {
          // Each time an icon arrives, its time is stored under "iconUpdateTime" for apps with a
          // profile. onIconReceived then shows it and recolours the screen.
          public void onIconLoaded(Bitmap bmp) {
            WebApp webApp = ((BrowserPresenter) presenter).webApp;
            long currentTimeMillis = System.currentTimeMillis();
            AppPrefs profile = webApp.profile;
            if (profile != null) {
              profile.putLong("iconUpdateTime", currentTimeMillis);
              webApp.profile.editor.apply();
            }
            onIconReceived(bmp);
          }
        });
    // The presenter starts with a null-app AppPrefs; onCreate replaces its prefs only if the
    // presenter's prefs field is still null.
    AppPrefs prefs = new AppPrefs(this, null);
    return new WebTabClient(dbHelper, dao, faviconManager, prefs);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    File filesDir = getFilesDir();
    // "lastWebAppId" is read from the default shared preferences, with -1 when it is missing, and
    // passed with the files directory and trim level to the client.
    SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    long lastAppId = prefs.getLong("lastWebAppId", -1);
    ((WebTabClient) webAppUi).onTrimMemory(lastAppId, filesDir, level);
  }

  @Override
  public void onStart() {
    super.onStart();

    Timber.w("lifecycle: onStart");
    // The settings screen may have changed the app's flags (search, authentication) meanwhile.
    WebTabClient client = (WebTabClient) webAppUi;
    // A stored app is read again on each start, and only its flags are copied. Other fields of the
    // live app are left as they are, and an unsaved app skips the reload.
    WebApp stored = client.webApp.id > 0 ? client.webAppDao.getById(client.webApp.id) : null;
    if (stored != null) {
      client.webApp.flags = stored.flags;
      refresh();
    }
    ((WebTabClient) webAppUi).restoreSession();
  }

  /**
   * Used by the find bar, whose handlers check the result for null before using it.
   */
  public TabWebView getWebView() {
    return ((BrowserPresenter) webAppUi).tabs.currentTab.webView;
  }

  @Override
  public AppPrefs getProfile(WebApp webApp) {
    // Every call builds the preferences for the given app's id; nothing is cached here.
    return WebAppFactory.createAppPrefs(this, webApp.id);
  }

  @Override
  public ProgressBar getProgressBar() {
    // Null is returned before onCreate has found the bar.
    if (progressBar != null) {
      return progressBar;
    } else {
      return null;
    }
  }

  @Override public ViewGroup getWebViewContainer() {
    return webContainer;
  }

  @Override
  public void setSubtitle(String subtitle) {
    toolbar.setSubtitle(subtitle);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void grantPermission(int tabId, final PermissionRequest request) {
    // One snackbar is shown per requested resource. A new request replaces the stored snackbar and
    // pending request for that resource. Resources other than audio and video capture get no
    // snackbar and no answer here.
    // A request for audio and video together shows only the video snackbar, which grants both.
    for (String resource : request.getResources()) {
      // Audio alone gets the audio prompt. When video is also requested, the audio entry is
      // skipped, and the video prompt below answers for both.
      if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
        audioSnackbar = Snackbar.make(webContainer, R.string.request_audio, Snackbar.LENGTH_INDEFINITE);
        audioSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
          @Override
          public void onDismissed(Snackbar snackbar, int event) {
            audioSnackbar = null;
          }
        });
        audioSnackbar.setAction(R.string.allow, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // On Android M and later, both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS must be held. If
            // either is missing, the request waits for the result of code 511.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat
                .checkSelfPermission(WebAppActivity.this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(WebAppActivity.this,
                Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)) {
              pendingAudioRequest = request;
              requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO,
                  Manifest.permission.MODIFY_AUDIO_SETTINGS }, 511);
            } else {
              // Before M, permissions are granted at install time, so only the audio resource is
              // granted at once.
              request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            }
          }
        });
        audioSnackbar.show();
      } else if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
        videoSnackbar = Snackbar.make(webContainer, R.string.request_video, Snackbar.LENGTH_INDEFINITE);
        videoSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
          @Override
          public void onDismissed(Snackbar snackbar, int event) {
            videoSnackbar = null;
          }
        });
        videoSnackbar.setAction(R.string.allow, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // On M and later, video always goes through the system dialog with code 512, even when
            // both permissions are already held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              pendingVideoRequest = request;
              requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO,
                  Manifest.permission.CAMERA }, 512);
            } else {
              // Before M, every resource the page asked for is granted, including audio when it
              // came with video.
              request.grant(request.getResources());
            }
          }
        });
        videoSnackbar.show();
      }
    }
  }

  @Override
  public void denyPermission(int tabId, PermissionRequest request) {
    // Only the prompts are removed. Pending requests are left as they are, and the fields are also
    // reset by the dismissal callbacks.
    if (audioSnackbar != null) {
      audioSnackbar.dismiss();
      audioSnackbar = null;
    }
    if (videoSnackbar != null) {
      videoSnackbar.dismiss();
      videoSnackbar = null;
    }
  }

  @Override
  public void onGeolocationPrompt(int tabId, final String origin,
      final GeolocationPermissions.Callback callback) {
    Snackbar snackbar = Snackbar.make(webContainer, R.string.request_location, Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction(R.string.allow, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && ContextCompat.checkSelfPermission(WebAppActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
          // The callback and origin are kept until code 823 returns. The snackbar is dismissed
          // right after the system dialog is requested.
          locationCallback = callback;
          locationOrigin = origin;
          requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 823);
        } else {
          Timber.d("location callback invoked");
          // The arguments are origin, allow true and retain false, so the grant holds only for
          // this page session and is not remembered by WebView.
          callback.invoke(origin, true, false);
        }
        snackbar.dismiss();
        locationSnackbar = null;
      }
    });
    locationSnackbar = snackbar;
    // Any dismissal, including the one after Allow, resets locationSnackbar through
    // assignSnackbar.
    locationSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
      @Override
      public void onDismissed(Snackbar dismissed, int event) {
        assignSnackbar(WebAppActivity.this, null);
      }
    });
    locationSnackbar.show();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.N)
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    Timber.d("requestPermissionsResult code: %d", requestCode);
    // Location is answered only on a grant. A denial leaves the stored callback and origin
    // untouched.
    if (requestCode == 823) {
      for (int i = 0; i < permissions.length; i++) {
        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            if (locationCallback != null && locationOrigin != null) {
              locationCallback.invoke(locationOrigin, true, false);
              locationCallback = null;
              locationOrigin = null;

              Timber.d("requestPermissionsResult location done");
            }
          }
        }
      }
    } else if (requestCode == 511) {
      // Both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS must come back granted, or the page's request
      // is denied. The pending request is cleared in either case.
      if (pendingAudioRequest != null) {
        boolean audioGranted = false, modifyGranted = false;
        for (int i = 0; i < permissions.length; i++) {
          if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) &&
              grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            audioGranted = true;
          }
          if (permissions[i].equals(Manifest.permission.MODIFY_AUDIO_SETTINGS) &&
              grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            modifyGranted = true;
          }
        }
        if (audioGranted && modifyGranted) {
          pendingAudioRequest.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
          Timber.d("requestPermissionsResult audio done");
        } else {
          pendingAudioRequest.deny();
        }
      }
      pendingAudioRequest = null;
    } else if (requestCode == 512) {
      // Both results are needed. For example, RECORD_AUDIO granted with CAMERA denied leads to
      // deny(). The pending request is then cleared either way.
      if (pendingVideoRequest != null) {
        boolean audioGranted = false, cameraGranted = false;
        for (int i = 0; i < permissions.length; i++) {
          if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) &&
              grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            audioGranted = true;
          }
          if (permissions[i].equals(Manifest.permission.CAMERA) &&
              grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            cameraGranted = true;
          }
        }
        if (audioGranted && cameraGranted) {
          pendingVideoRequest.grant(pendingVideoRequest.getResources());
          Timber.d("requestPermissionsResult video done");
        } else {
          pendingVideoRequest.deny();
        }
      }
      pendingVideoRequest = null;
    }
  }

  @Override
  public void onSearchReady(long id, String query) {
    // The query string goes straight to the presenter's loadUrl in the current tab; the id
    // argument is not used.
    TabWebView webView = ((BrowserPresenter) webAppUi).tabs.currentTab.webView;
    ((BrowserPresenter) webAppUi).loadUrl(webView, query);
  }

  @Override
  public void onSearchDismissed() {
  }

  public void loadAppIcon(File iconFile) {
    View headerLayout = navigationView.getHeaderView(0);
    ImageView imageView = headerLayout.findViewById(R.id.appicon);
    // A missing file shows the default globe icon instead of starting a Glide load.
    if (!iconFile.exists()) {
      imageView.setImageResource(R.drawable.ic_public_black_24dp);
    } else {
      DrawableRequestBuilder iconRequest = Glide.with(this)
          .load(iconFile);
      // Disk caching is turned off so a replaced icon file is read again instead of an older
      // cached copy.
      iconRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
      iconRequest.fitCenter();
      Drawable placeholder = getResources().getDrawable(R.drawable.ic_public_black_24dp);
      // wrap and mutate give this placeholder its own state, so changes to it do not reach other
      // users of the same drawable resource.
      placeholder = DrawableCompat.wrap(placeholder).mutate();
      iconRequest.placeholder(placeholder);
      iconRequest.dontAnimate();
      iconRequest.into(imageView);
    }
  }

  @Override
  public void saveIcon(String appName, Bitmap resource, Palette palette) {
    // The palette is null when the icon file could not be decoded; the screen colours are then
    // left as they are.
    if (palette != null) {
      applyPalette(palette);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ActivityManager.TaskDescription mainTask;
      if (palette != null) {
        // The task colour is the palette's muted colour, with material grey 400 when the palette
        // has none.
        int defaultColor = getResources().getColor(R.color.material_grey_400);
        mainTask = new ActivityManager.TaskDescription(appName, resource,
            palette.getMutedColor(defaultColor));
      } else {
        mainTask = new ActivityManager.TaskDescription(appName, resource);
      }
      setTaskDescription(mainTask);
    }
  }

  public final void applyPalette(final Palette palette) {
    ImageView imageView = (ImageView) navigationView.getHeaderView(0)
        .findViewById(R.id.profile_image);

    // Each colour has a fallback chain. The title bar tries light vibrant, then muted, then grey
    // 400. The header tries dominant, then dark muted, then grey 700.
    int titleColor = palette.getMutedColor(getResources().getColor(R.color.material_grey_400));
    titleBarColor = palette.getColorForTarget(Target.LIGHT_VIBRANT, titleColor);
    toolbar.setBackgroundColor(titleBarColor);

    int grey700 = getResources().getColor(R.color.material_grey_700);
    int navColor = palette.getColorForTarget(Target.DARK_MUTED, grey700);
    imageView.setBackgroundColor(palette.getDominantColor(navColor));

    int grey200 = getResources().getColor(R.color.material_grey_200);
    // A horizontal ClipDrawable anchored at the start shows only the part that matches the
    // progress level. The colour is muted, then dominant, then grey 200.
    progressBar.setProgressDrawable(new ClipDrawable(new ColorDrawable(palette.getMutedColor(palette.getDominantColor(grey200))), Gravity.START, ClipDrawable.HORIZONTAL));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The status bar and navigation bar share one colour: dark vibrant, then muted, then grey
      // 700. It is stored in statusBarColor for the settings screen.
      int colorSecondary = palette.getMutedColor(getResources().getColor(R.color.material_grey_700));

      statusBarColor = palette.getColorForTarget(Target.DARK_VIBRANT, colorSecondary);
      getWindow().setStatusBarColor(statusBarColor);
      getWindow().setNavigationBarColor(statusBarColor);
    }
  }

  /**
   * Static setter used by the location snackbar's dismissal callback; it returns the snackbar it
   * was given.
   */
  public static Snackbar assignSnackbar(WebAppActivity activity, Snackbar snackbar) {
    activity.locationSnackbar = snackbar;
    return snackbar;
  }

  /**
   * Created once, on first request on M or later, and reused afterwards. The callback of later
   * calls is not applied to the existing helper.
   */
  public FingerprintHelper fingerprintHelper;

  @Override
  public FingerprintHelper getFingerprint(WebTabClient.FingerprintCallback callback) {
    // Below M nothing is created, and the method returns null.
    if (fingerprintHelper == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        fingerprintHelper = new FingerprintHelper(this, callback);
    }
    return fingerprintHelper;
  }

  @Override
  public void hideLocationPrompt(int tabId) {
    if (locationSnackbar != null) {
      locationSnackbar.dismiss();
      locationSnackbar = null;
    }
  }

  @Override
  public void setContentVisible(boolean visible) {
    // While content is hidden, both drawers are locked closed so they cannot be swiped open; a
    // visible state unlocks them again.
    if (visible) {
      ((DrawerLayout) findViewById(R.id.drawer)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    } else {
      ((DrawerLayout) findViewById(R.id.drawer)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
  }

  /**
   * The refresh button shows a refresh icon when showRefresh is true and a close icon otherwise.
   * INVISIBLE keeps the space of back and forward so the row does not shift.
   */
  @Override public void setNavigationState(boolean showRefresh, boolean canGoBack, boolean canGoForward) {
    ImageButton refreshButton;
    if (showRefresh) {
      refreshButton = rightDrawer.findViewById(R.id.stop_refresh_button);
      refreshButton.setImageResource(R.drawable.ic_refresh_black_24dp);
    } else {
      refreshButton = rightDrawer.findViewById(R.id.stop_refresh_button);
      refreshButton.setImageResource(R.drawable.ic_close_black_24dp);
    }
    if (canGoBack) {
      View back = rightDrawer.findViewById(R.id.back_button);
      back.setVisibility(View.VISIBLE);
    } else {
      View back = rightDrawer.findViewById(R.id.back_button);
      back.setVisibility(View.INVISIBLE);
    }
    if (canGoForward) {
      View forward = rightDrawer.findViewById(R.id.forward_button);
      forward.setVisibility(View.VISIBLE);
    } else {
      View forward = rightDrawer.findViewById(R.id.forward_button);
      forward.setVisibility(View.INVISIBLE);
    }
  }

  @Override public void setFingerprintLockVisible(boolean visible) {
    fingerprintView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setFingerprintHint(int messageId, boolean isError) {
    // The string resource is resolved and passed to the String overload, which sets the text and
    // colour.
    setFingerprintHint(getResources().getString(messageId), isError);
  }

  @Override public void setFingerprintHint(String hint, boolean isError) {
    TextView hintView = findViewById(R.id.fingerprintHint);
    hintView.setText(hint);
    int textColor;
    // Errors are shown in red 400; other hints use the normal about-text colour.
    if (isError) {
      textColor = getResources().getColor(R.color.material_red_400);
    } else {
      textColor = getResources().getColor(R.color.about_text_color);
    }
    hintView.setTextColor(textColor);
  }

  @Override
  public void showInsecureWarning(DialogInterface.OnClickListener onClickListener) {
    // OK runs the caller's listener. Cancel only closes the dialog.
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(R.string.pref_title_allow_insecure);
    dialog.setMessage(R.string.pref_msg_allow_insecure);
    dialog.setPositiveButton(R.string.ok, onClickListener);
    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // do nothing
      }
    });

    showDialog(dialog.create());
  }

  @Override
  public void onIconReceived(Bitmap icon) {
    // Called from the favicon listener created in createPresenter. It shows the new icon and
    // recolours the screen from it on every call.
    View headerView = navigationView.getHeaderView(0);

    ImageView imageView = headerView.findViewById(R.id.appicon);
    imageView.setImageBitmap(icon);
    Palette palette = Palette.from(icon).generate();
    applyPalette(palette);
  }

  /**
   * Opens the system chooser for a file input of the page.
   */
  @Override
  public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback,
                                   WebChromeClient.FileChooserParams fileChooserParams) {
    // Returning true tells WebView that the callback will be answered; here that happens in
    // onActivityResult with code 102.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      filePathsCallback = filePathCallback;
      Intent intent = new Intent(Intent.ACTION_CHOOSER);
      // The page's own accept types and multiple-selection flag come in through createIntent and
      // are wrapped in a system chooser.
      intent.putExtra(Intent.EXTRA_INTENT, fileChooserParams.createIntent());
      intent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
      startActivityForResult(intent, 102);
    }
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    try {
      if (requestCode == 101) {
        if (filePathCallback == null) {
          return;
        }

        // A cancel or missing data passes null, which ends the page's pending file request.
        Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
      } else if (requestCode == 102) {
        Uri[] result = null;

        // A result is looked for in this order: one data uri, then clip data for several files,
        // then fileChooserUrl. Anything but RESULT_OK leaves null, which is still sent so the page
        // can open a chooser again.
        if (resultCode == RESULT_OK) {
          if (intent != null && intent.getDataString() != null) {
            String dataString = intent.getDataString();
            if (dataString != null) {
              Uri uri = Uri.parse(dataString);
              result = new Uri[] { uri };
              // keep read access to the chosen file
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                  // Throws when the provider offers no persistable grant; the error is logged and
                  // the uri is still returned to the page.
                  getContentResolver()
                      .takePersistableUriPermission(
                          uri,
                          Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                  Timber.e("error taking persistable permission: %s", e.getMessage());
                }
              }
            }

          } else if (intent != null && intent.getClipData() != null) {
            // several files chosen at once come back as clip data
            result = new Uri[intent.getClipData().getItemCount()];
            // For example, three files picked together give a three-element array in clip-data
            // order.
            for (int i = 0; i < result.length; i++) {
              result[i] = intent.getClipData().getItemAt(i).getUri();
            }
          } else if (fileChooserUrl != null) {
            result = new Uri[] { Uri.parse(fileChooserUrl) };
          }
        }
        filePathsCallback.onReceiveValue(result);
        filePathsCallback = null;
        fileChooserUrl = null;
      } else {
        super.onActivityResult(requestCode, resultCode, intent);
      }
    } catch (Exception e) {
      // Any failure while handling a result is reported as a long toast with the exception's class
      // and message.
      Toast.makeText(getApplicationContext(), "Unable to process: " + e.getClass().getSimpleName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();

    }
  }


  @Override
  public void openLink(final WebTab tab, final Uri uri) {
    // Shown for a link to a host the filters do not allow. It offers three choices for the link.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String message = getString(R.string.host_not_allowed_msg, uri.getHost());
    builder.setMessage(message);
    builder.setTitle(R.string.host_not_allowed_title);
    // Opens the link in a new tab whose parent is the tab that followed it.
    builder.setPositiveButton(R.string.open_in_tab, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((BrowserPresenter) webAppUi).tabs.addTab(uri.toString(), tab.id, true);
      }
    });
    // The host is added to extraTrustedDomains, which lives only in memory, and the link loads in
    // the same tab.
    builder.setNegativeButton(R.string.allow_once, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String host = uri.getHost();
        ((WebTabClient) webAppUi).extraTrustedDomains.add(host);
        ((BrowserPresenter) webAppUi).loadUrl(tab.webView, uri.toString());
      }
    });
    // Passes the link to whatever app handles VIEW for it, outside this web app.
    builder.setNeutralButton(R.string.open_in_browser, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Timber.d("Sending to default app %s", uri.toString());
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(uri);
        startActivity(browserIntent);
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Offers to open uri in a new tab under tabId or in the default app.
   */
  @Override
  public void showOpenLinkDialog(final int tabId, final String uri) {
    // Unlike openLink, this dialog has no allow-once choice. The link either opens in a new tab
    // under tabId or leaves for the default app.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.open_link);
    builder.setPositiveButton(R.string.open_in_tab, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((BrowserPresenter) webAppUi).tabs.addTab(uri, tabId, true);
      }
    });
    builder.setNeutralButton(R.string.open_in_browser, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Timber.d("Sending to default app %s", uri);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(uri));
        startActivity(browserIntent);
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Applies the host filter chosen in the domain filter dialog.
   */
  @Override
  public void onFilterChanged(boolean filter, Set<String> domains) {
    WebTabClient client = ((WebTabClient) webAppUi);
    // Seen hosts are cleared so the dialog's next listing is built from the reload below.
    client.seenHosts.clear();
    client.hostList = domains;
    client.isBlacklistMode = filter;
    // Only apps with prefs store the choice; a null set is stored as empty. An unsaved app keeps
    // the change in memory only.
    if (client.prefs != null) {
      if (domains == null) {
        domains = new HashSet<>();
      }
      client.webApp.setFilterTypeBlacklist(filter);
      client.webApp.setThirdPartyDomains(domains);
    }
    // The current tab reloads so the new filter applies at once.
    client.tabs.currentTab.webView.reload();
  }

  @Override public void updateFilters(List<String> hostsSeen, Set<String> hostsFilter, Set<String> primaryHosts, boolean blacklist) {
	    // The lists are copied into ArrayLists for the Bundle under the keys DomainFilterDialog
	    // reads. The user's choice returns through onFilterChanged.
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    DomainFilterDialog dialog = new DomainFilterDialog();
	    Bundle args = new Bundle();
	    args.putBoolean("filter_blacklist", blacklist);
	    args.putStringArrayList("all_hosts", new ArrayList<>(hostsSeen));
	    args.putStringArrayList("primary_hosts", new ArrayList<>(primaryHosts));
	    args.putStringArrayList("hosts_filter", new ArrayList<>(hostsFilter));
	    dialog.setArguments(args);
	    dialog.setupFullscreen(fragmentManager);
	  }

  @Override
  public void refresh() {
    // refresh shortcut/history list
    {
      // Rebuilds the drawer menu from the client's current app state, for example after onStart
      // has copied new flags.
      WebTabClient client = (WebTabClient) webAppUi;
      Menu menu = navigationView.getMenu();
      client.updateMenu(menu);
    }
  }

  @Override
  public void onBackPressed() {
    // The checks run in order. The fingerprint lock finishes the activity. The find bar closes
    // through findClose, which also clears the query and matches. An open drawer closes. Only then
    // does the base handle back.
    if (fingerprintView.getVisibility() == View.VISIBLE) {
      finish();
    } else if (findBar.getVisibility() == View.VISIBLE) {
      findClose.performClick();
    } else if (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END)) {
      drawerLayout.closeDrawers();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    WebTab currentTab = ((WebTabClient) webAppUi).tabs.currentTab;
    if ( currentTab != null
    	    && currentTab.webView != null ) {
      // onResume resumes a web view paused by onPause; only the current tab is resumed.
      currentTab.webView.onResume();
    }
    // A link that onNewIntent kept after restoreSession had run (the screen already showed a tab)
    // opens here, once; on a first start restoreSession has already taken it.
    WebTabClient client = (WebTabClient) webAppUi;
    if (currentTab != null && !TextUtils.isEmpty(client.pendingUrl)) {
      client.openTab(client.pendingUrl, -1, false, true);
      client.pendingUrl = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // Matches createInstance in onCreate; only old platforms use CookieSyncManager.
      CookieSyncManager.getInstance().stopSync();
    }
    WebTab currentTab = ((WebTabClient) webAppUi).tabs.currentTab;
    if ( currentTab != null
    	    && currentTab.webView != null ) {
    	currentTab.webView.onPause();
    }
  }

  @Override
  public void onStop() {
    WebTabClient client = ((WebTabClient) webAppUi);
    WebApp webApp = client.webApp;
    // Tab urls are saved for any app with id 0 or more. Web view state is written only for ids
    // above 0 and when the app does not always load fresh.
    if (webApp.id >= 0) {
      Set<String> tabUrls = client.tabs.getTabUrls();
      webApp.setTabs(tabUrls);
      if (!client.webApp.isAlwaysLoadFresh()) {
        // save the tabs so we can reload them on startup
        TabManager tabManager = client.tabs;
        if (tabManager.webApp.id > 0) {
          for (WebTab tab : tabManager.tabs) {
            File dir = tabManager.context.getFilesDir();
            long appId = tabManager.webApp.id;
            if (tab.webView != null) {
              // One file per tab in the files directory, named from app and tab ids. For example,
              // app 12 tab 3 gives "wv-12-3". Tabs without a web view are skipped.
              BundleFiles.saveBundle(dir, tab.captureState(),
                  "wv-" + appId + "-" + tab.id);
            }
          }
        }
      }
    }

    // A listening fingerprint helper is cancelled when the activity leaves the screen. Its
    // cancellationSignal is cleared so that isListening no longer reports it as active.
    if (client.fingerprintAuth != null && client.fingerprintAuth.isListening()) {
      FingerprintHelper fingerprintAuth = client.fingerprintAuth;
      if (fingerprintAuth.isListening()) {
        fingerprintAuth.cancellationSignal.cancel();
        fingerprintAuth.cancellationSignal = null;
      }
    }

    // The base onStop runs last, after the tabs and fingerprint state have been dealt with.
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // The base teardown runs first; the tab views are released afterwards.
    super.onDestroy();

    TabManager tabManager = ((WebTabClient) webAppUi).tabs;
    // A launch that finished in onCreate (an unknown id) has no tabs to release.
    if (tabManager == null) {
      return;
    }
    // Only stored apps release their tabs here. Each tab's view is removed from the presenter
    // before the tab is destroyed.
    if (tabManager.webApp.id > 0) {
      for (WebTab tab : tabManager.tabs) {
        TabWebView webView = tab.webView;
        if (webView != null) {
          ((BrowserPresenter) tabManager.presenter).removeTabView(webView);
          tab.destroy();
        }
      }
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Timber.w("new intent");
    // Only the webapp_url extra is read, and a new data uri is ignored. The url waits in
    // pendingUrl until onResume opens it, and setIntent is not called, so getIntent still returns
    // the first intent.
    if (intent != null && intent.getStringExtra("webapp_url") != null) {
      Timber.i("new intent url: %s", intent.getStringExtra("webapp_url"));
      ((WebTabClient) presenter).pendingUrl = intent.getStringExtra("webapp_url");
    }
  }

}
