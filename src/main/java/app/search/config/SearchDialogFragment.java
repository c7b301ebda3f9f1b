/*
 * Shows a dialog that builds a search URL for one of the web apps whose flags column has bit 1
 * set, then hands that URL to the host activity. onCreate loads those apps, picks the app from the
 * arguments or else the first one, and can list them in a grid whose taps reach onSelected.
 * renderOptions reads the chosen app's search JSON, collects the %{name} placeholders of its url
 * template into params, and adds a text box, check box or radio group for each filter tied to a
 * placeholder; the widgets' listeners keep params current. submitSearch runs from the keyboard's
 * search action or the OK button, fills the template from params, encodes it and reports it
 * through SearchCallback, which the host activity must implement.
 */
package app.search.config;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.garrevia.unnative.R;

import app.webapp.ui.FullscreenFragment;
import app.webapp.ui.WebappSelectionListener;
import app.webapp.ui.WebappGridAdapter;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.webapp.DatabaseHelper;
import app.icons.WebAppFactory;
import app.util.BundleFiles;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SearchDialogFragment extends FullscreenFragment implements WebappSelectionListener {
    /**
     * Inflated once in onCreate and reused as the dialog's content view by onCreateDialog, so
     * onCreate must run before onCreateDialog.
     */
    public View containerView;
    public EditText searchText;
    public ViewGroup optionsLayout;

    /**
     * Read from the "show_app_grid_key" argument; when false the grid is hidden and the app cannot
     * be changed in the dialog.
     */
    public boolean showAppGrid = true;

    /**
     * Holds -1 when the arguments give no app, and onCreate then replaces it with the id of the
     * first listed app.
     */
    public long appId;
    public WebApp selectedApp;
    public String urlTemplate;
    /**
     * Maps each placeholder name in urlTemplate to the text that will replace it. renderOptions
     * puts a new map in place for each app, the widget listeners write to it, and submitSearch
     * reads it.
     */
    public Map<String, String> params = new HashMap<>();


    @Override
    public void onSelected(WebApp webApp) {
        // Picking the app that is already shown does nothing, so its filter widgets and their
        // current values are not rebuilt.
        long selectedId = webApp.id;
        if (selectedId != appId) {
            appId = selectedId;
            selectedApp = webApp;
            renderOptions(selectedApp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        containerView = getActivity().getLayoutInflater().inflate(R.layout.search_container, null);
        searchText = containerView.findViewById(R.id.search_text);
        optionsLayout = containerView.findViewById(R.id.options);
        final RecyclerView appGrid = containerView.findViewById(R.id.app_grid);

        Context context = getContext();
        Bundle args = getArguments();

        WebAppDao webAppDao = new WebAppDao(new DatabaseHelper(context), new WebAppFactory(context));

        if(args != null) {
            showAppGrid = args.getBoolean("show_app_grid_key", true);
            appId = args.getLong("app_id_key", -1);
        }

        // only apps that have flag bit 1 set
        final List<WebApp> apps = webAppDao.query(null, "flags IS NOT NULL AND ( flags & ? ) == CAST( ? AS INTEGER )", new String[]{
                Integer.toString(1), Integer.toString(1)}, null);
        // Each app gets its own preferences object from the DAO's settings store before the list
        // reaches the grid adapter.
        for(WebApp app : apps) {
            app.profile = webAppDao.settingsStore.createAppPrefs(app.id);
        }

        // With no searchable app there is nothing to offer, so the host activity is closed and no
        // listeners or options are set up.
        if(apps.size() == 0) {
            getActivity().finish();
            return;
        }

        if(appId < 0) {
            appId = apps.get(0).id;
        }

        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Handles both the soft keyboard's search action and a hardware Enter key,
                // reacting only to the key-down event so one press submits once; returning true
                // consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitSearch(SearchDialogFragment.this);
                    return true;
                }
                return false;
            }
        });

        // The selected app is fetched again by id instead of being taken from the list, then its
        // filter widgets are built.
        selectedApp = webAppDao.getById(appId);
        renderOptions(selectedApp);

        if(!showAppGrid) {
            appGrid.setVisibility(View.GONE);
        } else {
            final WebappGridAdapter adapter = new WebappGridAdapter(context, true, this);
            adapter.updateItems(apps);
            appGrid.setAdapter(adapter);
            // Marks grid position 0 as selected and refreshes the row that was marked before, so
            // that row redraws with its new state.
            int previousPosition = adapter.selectedPosition;
            adapter.selectedPosition = 0;
            adapter.notifyItemChanged(previousPosition);
            final GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
            appGrid.setLayoutManager(layoutManager);
            appGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the span count is set once, after the
                    // grid's first measured layout.
                    appGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The measured width in pixels is turned into density-independent units, e.g.
                    // 1080 px at density 3.0 gives 360.
                    int width = (int) (appGrid.getMeasuredWidth() / getResources().getDisplayMetrics().density);
                    layoutManager.setSpanCount(BundleFiles.gridSpanCount(apps.size(), 112, width));
                }
            });
        }
    }

    /**
     * Rebuilds the options area from the app's search URL string, which is parsed as JSON with a
     * "url" template and an optional "filters" array. For example, a url of
     * "/find?q=%{search}&lang=%{lang}" gives params {search="", lang=""}, and only filters whose
     * id is "search" or "lang" produce widgets.
     */
    public final void renderOptions(WebApp app) {
        String searchUrl = app.getSearchUrl();
        JSONObject searchConfig = null;

        try {
            searchConfig = new JSONObject(searchUrl);
        } catch (JSONException e) {
            Timber.e(e, "Incorrectly formatted JSON");
        }

        // Widgets of the previously shown app are removed before the new ones are added.
        optionsLayout.removeAllViews();

        if(searchConfig != null) {
            urlTemplate = null;
            params = new HashMap<>();
            //get url
            try {
                urlTemplate = searchConfig.getString("url");
            } catch (JSONException e) {
                Timber.e(e, "Incorrectly formatted JSON");
            }
            //break down url to get parameters
            if(urlTemplate != null) {
                Pattern pattern = Pattern.compile("%\\{([^}]+)\\}");
                Matcher matcher = pattern.matcher(urlTemplate);
                // Each %{name} found becomes a key with an empty value; a name used twice in the
                // template still gives one key.
                while(matcher.find()) {
                    params.put(matcher.group(1), "");
                }
            }
            //ensure there is a 'search' specified as a parameter
            if(!params.keySet().contains("search")) {
                // Clearing params here also means no filter id can match below, so an app whose
                // template lacks %{search} shows no option widgets.
                urlTemplate = null;
                params = new HashMap<>();
            }
            //Parse filters
            JSONArray filters = null;
            try {
                // A config without a "filters" array only logs the exception and builds no
                // widgets.
                filters = searchConfig.getJSONArray("filters");
            } catch (JSONException e) {
                Timber.e(e, "Incorrectly formatted JSON");
            }
            if(filters != null) {
                for(int i = 0; i < filters.length(); i++) {

                    JSONObject filter = null;
                    try {
                        filter = filters.getJSONObject(i);
                    } catch (JSONException e) {
                        Timber.e(e, "Incorrectly formatted JSON");
                    }

                    if(filter != null) {
                        String id = null;
                        String type = null;
                        try {
                            id = filter.getString("id");
                            type = filter.getString("type");
                        } catch (JSONException e) {
                            Timber.e(e, "Incorrectly formatted JSON");
                        }

                        // A filter is skipped when its id or type is missing or its id is not a
                        // placeholder; types other than text, check and radio are ignored.
                        if(id != null && params.keySet().contains(id) && type != null) {
                            //IF YOU ADD MORE TYPE OF FILTER, CHANGE LOGIC HERE
                            if(type.equals("text")) {
                                String def = null;
                                try {
                                    def = filter.getString("default");
                                } catch (JSONException e) {}
                                if(def != null) {
                                    params.put(id, def);
                                }
                                // Without a default, clearing the field puts back the empty string.
                                if(def == null) {
                                    def = "";
                                }
                                final String key = id;
                                String name = "";
                                String prefix = "";
                                String suffix = "";
                                // All three keys are read in one try, so a missing "name" leaves
                                // prefix and suffix empty as well, and a missing "prefix" leaves
                                // suffix empty.
                                try {
                                    name = filter.getString("name");
                                    prefix = filter.getString("prefix");
                                    suffix = filter.getString("suffix");
                                } catch (JSONException e) {}
                                final String prefixFinal = prefix;
                                final String suffixFinal = suffix;
                                final String defFinal = def;
                                EditText editText = new EditText(getContext());
                                editText.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                                editText.setHint(name);
                                editText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                        String input = editable.toString();
                                        if(!input.isEmpty()) {
                                            // Typed text is wrapped in the filter's prefix and
                                            // suffix; with prefix "lang:" and empty suffix, typing
                                            // "en" stores "lang:en".
                                            params.put(key, prefixFinal + input + suffixFinal);
                                        } else {
                                            params.put(key, defFinal);
                                        }
                                    }
                                });
                                optionsLayout.addView(editText);

                            } else if(type.equals("check")) {
                                String name = "";
                                String positiveVal = "";
                                String negativeVal = "";

                                // One try block covers all three keys, so a missing "positive"
                                // leaves negativeVal at "", and the unchecked box then supplies
                                // "".
                                try {
                                    name = filter.getString("name");
                                    positiveVal = filter.getString("positive");
                                    negativeVal = filter.getString("negative");
                                    Timber.d("positiveVal:%s, nagativeVal:%s", positiveVal, negativeVal);
                                } catch (JSONException e) {
                                    Timber.e(e, "Incorrectly formatted JSON");
                                }
                                // The parameter starts at the negative value to match the
                                // unchecked box.
                                params.put(id, negativeVal);
                                final String key = id;
                                final String positiveFinal = positiveVal;
                                final String negativeFinal = negativeVal;

                                CheckBox checkBox = new CheckBox(getContext());
                                checkBox.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                                checkBox.setText(name);
                                // The box is unchecked before its listener is attached, so this
                                // call fires no callback and the parameter keeps the value set
                                // above.
                                checkBox.setChecked(false);

                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                                        Timber.d("checkbox id:%s is %b", key, isChecked);
                                        if(isChecked) {
                                            params.put(key, positiveFinal);
                                        } else {
                                            params.put(key, negativeFinal);
                                        }
                                    }
                                });
                                optionsLayout.addView(checkBox);

                            } else if(type.equals("radio")) {
                                // Options are laid out side by side; the group is added to the
                                // options area only when the filter has an "options" array.
                                RadioGroup group = new RadioGroup(getContext());
                                group.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                                group.setOrientation(LinearLayout.HORIZONTAL);
                                JSONArray options = null;
                                try {
                                    options = filter.getJSONArray("options");
                                } catch (JSONException e) {
                                    Timber.e(e, "Incorrectly formatted JSON");
                                }
                                if(options != null) {
                                    String first = "";
                                    for(int p=0; p < options.length(); p++) {
                                        JSONObject option = null;
                                        try {
                                            option = options.getJSONObject(p);
                                        } catch (JSONException e) {
                                            Timber.e(e, "Incorrectly formatted JSON");
                                        }

                                        if(option != null) {
                                            String name = "";
                                            String val = "";
                                            try {
                                                name = option.getString("name");
                                                val = option.getString("val");
                                            } catch (JSONException e) {
                                                Timber.e(e, "Incorrectly formatted JSON");
                                            }
                                            RadioButton radioButton = new RadioButton(getContext());
                                            // Ids come from the option index plus a fixed offset,
                                            // so each button in the group has its own id for the
                                            // lookup in the listener below.
                                            radioButton.setId(p + 1123);
                                            radioButton.setText(name);

                                            // The option's value travels in the button's tag,
                                            // which the group listener reads back.
                                            radioButton.setTag(val);
                                            group.addView(radioButton);
                                            // The first option starts checked, and its value
                                            // becomes the parameter's starting value. If entry 0
                                            // is not an object, no button starts checked and the
                                            // parameter starts as "".
                                            if(p == 0) {
                                                first = val;
                                                radioButton.setChecked(true);
                                            }
                                        }
                                    }
                                    params.put(id, first);

                                    final String key = id;
                                    // The listener is attached after the first button is checked,
                                    // so that initial check does not reach it.
                                    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                                            // The checked button is found by its id and its tag
                                            // supplies the new value for this filter's parameter.
                                            String val = (String) radioGroup.findViewById(checkedId).getTag();
                                            params.put(key, val);
                                        }
                                    });
                                    optionsLayout.addView(group);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(containerView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitSearch(SearchDialogFragment.this);
            }
        });
        Dialog dialog = builder.create();
        // The dialog's window is given FLAG_NOT_FOCUSABLE before the dialog is returned.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            ((SearchCallback) getActivity()).onSearchDismissed();
        }
    }

    /**
     * Static, so the keyboard listener and the OK button share one path that reads everything from
     * the fragment passed in.
     */
    public static void submitSearch(SearchDialogFragment fragment) {
        // The typed query always overwrites the "search" value, and "host" is set from the
        // selected app's URL even when the template has no %{host} placeholder.
        fragment.params.put("search", fragment.searchText.getText().toString());
        fragment.params.put("host", Uri.parse(fragment.selectedApp.url).getHost());
        String urlStr = fragment.urlTemplate;
        // A search JSON without a url holding %{search} leaves no template; as on an error
        // below, nothing is sent.
        if(urlStr == null) {
            return;
        }
        try {
            for(String key : fragment.params.keySet()) {
                String val = fragment.params.get(key);
                // String.replace swaps every occurrence of the placeholder; keys absent from the
                // template leave the string unchanged.
                urlStr = urlStr.replace("%{" + key + "}", val);
            }
            Timber.d("urlStr: %s", urlStr);

            // Rebuilding through URL and the multi-argument URI constructor quotes characters that
            // are illegal in a URI, so a query of "a b" is sent as "a%20b".
            URL url = new URL(urlStr);
            String urlToSend = new URI(
                    url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()
            ).toString();
            Timber.d("urlToSend: %s", urlToSend);
            // The host receives the app id with the final URL before the dismiss below, so
            // onSearchReady comes before onSearchDismissed.
            if(fragment.getActivity() != null) {
                ((SearchCallback) fragment.getActivity()).onSearchReady(fragment.appId, urlToSend);
            }
            fragment.dismiss();
        } catch (MalformedURLException|URISyntaxException|IllegalFormatException e) {
            Timber.d(e, "Error formatting generated search string into a valid URL");
        }
    }

    /**
     * Implemented by the activity that hosts the fragment. onSearchReady gets the chosen app's id
     * and the encoded search URL; onSearchDismissed runs whenever the dialog closes, including
     * after a search has been sent.
     */
    public interface SearchCallback {
        void onSearchReady(long appId, String url);
        void onSearchDismissed();
    }
}
