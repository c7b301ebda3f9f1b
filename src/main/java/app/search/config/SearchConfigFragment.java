/*
 * Edits a web app's search configuration in a dialog: a JSON object whose "url" holds %{name}
 * placeholders and whose "filters" array describes each placeholder other than search and host.
 * onCreate loads the stored config from the database and passes it to loadOptions, which builds
 * one row per placeholder through createFilterRow and addFieldViews. readJson walks those rows
 * back into JSON. The neutral button switches between these widgets and a raw JSON text field,
 * using readJson and loadOptions to convert in each direction. The OK button checks the result
 * with isValidSearch and only then hands the string to the listener and closes the dialog.
 */
package app.search.config;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.webapp.ui.FullscreenFragment;
import app.webapp.WebAppDao;
import app.webapp.WebApp;
import app.webapp.DatabaseHelper;
import app.icons.WebAppFactory;

import com.garrevia.unnative.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SearchConfigFragment extends FullscreenFragment {

    public EditText urlField;
    public EditText jsonField;
    public ViewGroup optionsContainer;

    public View rootView;
    public interface SearchCallback { void onSearchConfigChanged(String json); }
    /**
     * Receives the accepted JSON string from the OK button; it may stay null, and then OK only
     * closes the dialog.
     */
    public SearchCallback listener;

    public WebApp appConfig;
    public long appId;
    /**
     * Maps each placeholder name to its row. Entries are never removed, so a row whose placeholder
     * was deleted from the url stays here with its typed values and comes back if the same name is
     * typed again.
     */
    public Map<String, ViewGroup> filterGroups = new HashMap<String, ViewGroup>();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated here, with no parent, so the fields below exist before
        // onCreateDialog runs and can attach rootView to the dialog.
        rootView = inflater.inflate(R.layout.search_config_layout, null);

        // assign fields
        urlField = rootView.findViewById(R.id.search_text);
        jsonField = rootView.findViewById(R.id.search_json);
        optionsContainer = rootView.findViewById(R.id.options);
        Context context = getContext();

        String searchJson = "";
        // read from args
        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields -1, which skips the database lookup below and leaves the editor
            // empty.
            appId = args.getLong("app_id_key", -1);
        }

        // populate search json/ui
        if (appId >= 0) {
            // The stored search url column holds the whole search JSON, not a plain url.
            WebAppDao appDao = new WebAppDao(
                    new DatabaseHelper(context), new WebAppFactory(context));
            appConfig = appDao.getById(appId);
            searchJson = appConfig.getSearchUrl();
        }
        jsonField.setText(searchJson);
        // The editor opens in options mode. readJson and the neutral button both decide the
        // current mode from this field's visibility.
        jsonField.setVisibility(View.GONE);

        JSONObject entered = null;
        // With no stored config, the empty string fails to parse, so entered stays null and
        // loadOptions(null) builds rows from the empty url field, which gives none.
        try {
            entered = new JSONObject(searchJson);
        } catch (JSONException e) {
            Timber.e(e, "Incorrectly formatted JSON");
        }
        // This runs before the text watchers below are registered, so the urlField.setText inside
        // loadOptions does not trigger a second rebuild here.
        loadOptions(entered);

        urlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every url edit rebuilds the rows from the current placeholders. Existing rows
                // are reused from filterGroups, so typed values survive, and a placeholder that is
                // new gets a default Text row.
                loadOptions(null);
                urlField.setError(null);
                jsonField.setError(null);
            }
        });

        jsonField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits to the raw JSON only clear the errors; the rows are rebuilt from it when
                // the neutral button switches back.
                urlField.setError(null);
                jsonField.setError(null);
            }
        });
	}
	
	@Override
	public void onPause() {
        // The dialog closes whenever the fragment pauses, and edits not confirmed with OK are not
        // passed to the listener.
        dismiss();
        super.onPause();
	}
	
	/**
	 * Returns true only if the url contains %{search} and every other placeholder except host has
	 * a filter with a matching id and type text, check or radio. For example,
	 * "q=%{search}&s=%{sort}" with filters [{"id":"sort","type":"radio"}] passes, but drops to
	 * false without that filter. A filter that lacks "id" or "type" throws JSONException and also
	 * yields false.
	 */
	public final boolean isValidSearch(String searchJson) {
        try {
            // extract, rebuild and validate json
            JSONObject entered = new JSONObject(searchJson);

            String url = entered.getString("url");
            JSONArray filters = entered.getJSONArray("filters");

            Set<String> parts = new HashSet<String>();
            boolean search = false;
            Matcher matcher = Pattern.compile("%\\{([^\\}\\{]+)\\}").matcher(url);
            while (matcher.find()) {
                // host is neither required nor checked against the filters; search only sets the
                // flag and never needs a filter.
                if (!"search".equals(matcher.group(1)) && !"host".equals(matcher.group(1))) {
                    parts.add(matcher.group(1));
                } else if ("search".equals(matcher.group(1))) {
                    search = true;
                }
            }

            // exit early before validating filters
            if (!search) {
                return false;
            }

            for(String part : parts) {
                boolean found = false;
                // Every filter with the same id is checked, so a duplicate with a bad type fails
                // the config even if an earlier one was valid.
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject filterObj = filters.getJSONObject(i);
                    if (part.equals(filterObj.getString("id"))) {
                        found = true;
                        if (!"text".equals(filterObj.getString("type"))
                                && !"check".equals(filterObj.getString("type"))
                                && !"radio".equals(filterObj.getString("type"))) {
                            return false;
                        }
                    }
                }

                if (!found) {
                    return false;
                }
            }

            return true;
        } catch (JSONException e) {
            Timber.i("validation problem with search json");
            return false;
        }
    }

	/**
	 * In options mode this builds the JSON from the url field and each placeholder's row. In JSON
	 * mode it parses the text field instead. JSON errors are logged and never thrown, so the
	 * caller always gets an object, possibly incomplete.
	 */
	public final JSONObject readJson()
	{
        JSONObject searchJson = new JSONObject();

        if (jsonField.getVisibility() == View.GONE) {
            try {
                searchJson.put("url", urlField.getText().toString());
            } catch (JSONException e) {
                Timber.w("JSON error");
            }

            JSONArray filters = new JSONArray();

            String url = urlField.getText().toString();
            Set<String> parts = new HashSet<String>();
            if (url != null) {
                Matcher matcher = Pattern.compile("%\\{([^}]+)\\}").matcher(url);
                while (matcher.find()) {
                    if (!"search".equals(matcher.group(1)) && !"host".equals(matcher.group(1))) {
                        parts.add(matcher.group(1));
                    }
                }
            }

            // Placeholders are collected in a HashSet, so a repeated name yields one filter, and
            // filter order follows hash order rather than url order.
            for(String part : parts) {
                ViewGroup filterGroup = filterGroups.get(part);
                JSONObject filterObj = new JSONObject();
                filters.put(filterObj);

                // Every row reuses the same child ids, so each lookup is scoped to this row's view
                // group rather than the whole layout.
                RadioGroup group = filterGroup.findViewById(DYNAMIC_ELEMENT_ID);
                View option = group.findViewById(group.getCheckedRadioButtonId());
                // A filter loaded with a missing or unknown type has none checked; its object stays
                // empty, so isValidSearch rejects the config until a type is picked.
                if (option == null) {
                    continue;
                }

                // The tag set on each type button in createFilterRow is the filter type, which
                // selects the widget ids read below.
                String type = (String) option.getTag();
                if ("text".equals(type)) {
                    try {
                        // These id offsets must match the ones addFieldViews assigns for the same
                        // type, or the cast or the read fails.
                        String name = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 1)).getText().toString();
                        String def = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 3)).getText().toString();
                        String prefix = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 9)).getText().toString();
                        String suffix = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 4)).getText().toString();

                        filterObj.put("id", part);
                        filterObj.put("type", type);
                        filterObj.put("name", name);
                        filterObj.put("default", def);
                        filterObj.put("prefix", prefix);
                        filterObj.put("suffix", suffix);
                    } catch (JSONException e) {
                        Timber.w("JSON error");
                    }
                } else if ("check".equals(type)) {
                    try {
                        String name = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 1)).getText().toString();
                        String positive = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 6)).getText().toString();
                        String negative = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 5)).getText().toString();

                        filterObj.put("id", part);
                        filterObj.put("type", type);
                        filterObj.put("name", name);
                        filterObj.put("negative", negative);
                        filterObj.put("positive", positive);
                    } catch (JSONException e) {
                        Timber.w("JSON error");
                    }
                } else if ("radio".equals(type)) {
                    try {
                        String names = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 7)).getText().toString();
                        String values = ((EditText) filterGroup.findViewById(DYNAMIC_ELEMENT_ID + 8)).getText().toString();

                        // Names and values built by addFieldViews start with a separator. For
                        // example, ";a;b" and ";1;2" split to ["", "a", "b"] and ["", "1", "2"],
                        // so the pairs stay aligned and the blank first entry is skipped below.
                        String[] nameList = names.split(";");
                        String[] valueList = values.split(";");
                        // split drops trailing empty values, and fewer values than names may be
                        // typed: each name past the last value takes "".
                        if (valueList.length < nameList.length) {
                            String[] padded = Arrays.copyOf(valueList, nameList.length);
                            Arrays.fill(padded, valueList.length, nameList.length, "");
                            valueList = padded;
                        }

                        filterObj.put("id", part);
                        filterObj.put("type", type);

                        JSONArray options = new JSONArray();
                        for (int i = 0; i < nameList.length; i++) {
                            // Blank names are dropped together with their value. Values beyond the
                            // number of names are ignored.
                            if (nameList[i] == null || nameList[i].trim().isEmpty()) continue;

                            JSONObject optionObj = new JSONObject();
                            optionObj.put("name", nameList[i]);
                            optionObj.put("val", valueList[i]);
                            options.put(optionObj);
                        }
                        filterObj.put("options", options);
                    } catch (JSONException e) {
                        Timber.w("JSON error");
                    }
                }
            }

            try {
                searchJson.put("filters", filters);
            } catch (JSONException e) {
                Timber.w("JSON error");
            }
        } else {
            try {
                // If parsing fails the empty object is returned; it has no "url", so isValidSearch
                // rejects it.
                searchJson = new JSONObject(jsonField.getText().toString());
            } catch (JSONException e) {
                Timber.w("JSON parse error");
            }
        }

        return searchJson;
	}

    /**
     * Base id for the per-row widgets: the type RadioGroup uses the base itself, and the field
     * editors use fixed offsets from it that readJson looks up.
     */
    private static final int DYNAMIC_ELEMENT_ID = 45632;
    /**
     * Replaces the container's contents with the editors for one filter type, prefilled from
     * filter when it is given. An unknown or empty type leaves the container empty. Passing a null
     * filter, as the type change listener does, gives empty fields.
     */
    public final void addFieldViews(String type, ViewGroup container, JSONObject filter)
    {
        container.removeAllViews();
        if ("text".equals(type)) {
            String curName = "";
            String curDefault = "";
            String curPrefix = "";
            String curSuffix = "";
            try {
                // The keys are read in order. The first missing key throws and leaves the rest
                // empty, so a filter without "prefix" also loses its suffix and default here.
                if (filter != null) {
                    curName = filter.getString("name");
                    curPrefix = filter.getString("prefix");
                    curSuffix = filter.getString("suffix");
                    curDefault = filter.getString("default");
                }
            } catch (JSONException e) {
                // Do nothing
            }

            EditText name = new EditText(getContext());
            name.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            name.setHint("Name");
            name.setTag("name");
            name.setText(curName);
            name.setId(DYNAMIC_ELEMENT_ID + 1);
            container.addView(name);

            EditText defValue = new EditText(getContext());
            defValue.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            defValue.setHint("Default");
            defValue.setTag("default");
            defValue.setText(curDefault);
            defValue.setId(DYNAMIC_ELEMENT_ID + 3);
            container.addView(defValue);

            EditText prefix = new EditText(getContext());
            prefix.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            prefix.setHint("Prefix");
            prefix.setTag("prefix");
            prefix.setText(curPrefix);
            prefix.setId(DYNAMIC_ELEMENT_ID + 9);
            container.addView(prefix);

            EditText suffix = new EditText(getContext());
            suffix.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            suffix.setHint("Suffix");
            suffix.setTag("suffix");
            suffix.setText(curSuffix);
            suffix.setId(DYNAMIC_ELEMENT_ID + 4);
            container.addView(suffix);
        } else if ("check".equals(type)) {
            String curName = "";
            String curPos = "";
            String curNeg = "";
            try {
                if (filter != null) {
                    curName = filter.getString("name");
                    curPos = filter.getString("positive");
                    curNeg = filter.getString("negative");
                }
            } catch (JSONException e) {
                // Do nothing
            }

            EditText name = new EditText(getContext());
            name.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            name.setHint("Name");
            name.setTag("name");
            name.setText(curName);
            name.setId(DYNAMIC_ELEMENT_ID + 1);
            container.addView(name);

            EditText posValue = new EditText(getContext());
            posValue.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            posValue.setHint("Positive Value");
            posValue.setTag("positive");
            posValue.setText(curPos);
            posValue.setId(DYNAMIC_ELEMENT_ID + 6);
            container.addView(posValue);

            EditText negValue = new EditText(getContext());
            negValue.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            negValue.setHint("Negative Value");
            negValue.setTag("negative");
            negValue.setText(curNeg);
            negValue.setId(DYNAMIC_ELEMENT_ID + 5);
            container.addView(negValue);
        } else if ("radio".equals(type)) {
            // Radio options are edited as two parallel lists separated by semicolons: option names
            // in one field and their values in the other.
            EditText names = new EditText(getContext());
            names.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            names.setHint("Names");
            names.setTag("names");
            names.setId(DYNAMIC_ELEMENT_ID + 7);
            container.addView(names);

            EditText values = new EditText(getContext());
            values.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            values.setHint("Values");
            values.setTag("values");
            values.setId(DYNAMIC_ELEMENT_ID + 8);
            container.addView(values);

            // build options
            if (filter == null) {
                return;
            }

            // build with existing options
            JSONArray options = null;
            try {
                options = filter.getJSONArray("options");
            } catch (JSONException e) {
                Timber.e(e, "Incorrectly formatted JSON");
            }

            if (options == null) {
                return;
            }

            for (int i = 0; i < options.length(); i++) {
                JSONObject option = null;
                try {
                    option = options.getJSONObject(i);
                } catch (JSONException e) {
                    Timber.e(e, "Incorrectly formatted JSON");
                }

                if (option == null) {
                    continue;
                }

                String curOptName = "";
                String curOptVal = "";
                try {
                    curOptName = option.getString("name");
                    curOptVal = option.getString("val");
                } catch (JSONException e) {
                    Timber.e(e, "Incorrectly formatted JSON");
                }

                // Options without a name are skipped along with their value, which keeps the two
                // lists the same length.
                if (curOptName == null || curOptName.trim().isEmpty()) {
                    continue;
                }

                if (curOptVal == null) {
                    curOptVal = "";
                }
                // Each option is appended with a leading separator. For example, options a=1 and
                // b=2 give names ";a;b" and values ";1;2", which readJson splits back into aligned
                // pairs.
                names.setText(names.getText() + ";" + curOptName);
                values.setText(values.getText() + ";" + curOptVal);
            }
        }
    }

    /**
     * Rebuilds the option rows. With a parsed config, it sets the url field and builds each row
     * from the filter whose id matches, or from text defaults when none matches. With null, it
     * builds rows from the url field as typed, reusing rows already in filterGroups.
     */
    public final void loadOptions(JSONObject entered) {
        optionsContainer.removeAllViews();

        if (entered != null) {
            JSONArray filters = null;
            String urlText = null;

            try {
                urlText = entered.getString("url");
            } catch (JSONException e) {
                Timber.e(e, "Incorrectly formatted JSON");
            }

            Set<String> parts = new HashSet<String>();

            if (urlText != null) {
                // Once onCreate has registered the url watcher, this setText runs
                // loadOptions(null) before returning. The loop below then replaces each row that
                // call added with one built from the parsed filters.
                urlField.setText(urlText);

                Matcher matcher = Pattern.compile("%\\{([^\\}\\{]+)\\}").matcher(urlText);
                while (matcher.find()) {
                    if (!"search".equals(matcher.group(1)) && !"host".equals(matcher.group(1))) {
                        parts.add(matcher.group(1));
                    }
                }
            }

            try {
                filters = entered.getJSONArray("filters");
            } catch (JSONException e) {
                Timber.e(e, "Incorrectly formatted JSON");
            }

            for(String part : parts) {
                JSONObject filter = null;
                if (filters != null) {
                    // The loop does not stop at the first match, so if several filters share an id
                    // the last one is used.
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject filterObj = null;
                        try {
                            filterObj = filters.getJSONObject(i);
                        } catch (JSONException e) {
                            Timber.e(e, "Incorrectly formatted JSON");
                        }

                        if (filterObj != null) {
                            String filterName = null;
                            try {
                                filterName = filterObj.getString("id");
                                // The id is read before this call, so a filter missing "type"
                                // still matches. Its row then has no type selected.
                                filterObj.getString("type");
                            } catch (JSONException e) {
                                Timber.e(e, "Incorrectly formatted JSON");
                            }

                            if (part.equals(filterName)) {
                                filter = filterObj;
                            }
                        }
                    }
                }

                ViewGroup filterRow = null;
                if (filterGroups.containsKey(part)) {
                    // The old row for this name is taken out of the container before a new row
                    // built from the config takes its place in both the map and the container.
                    optionsContainer.removeView(filterGroups.get(part));
                }
                filterRow = createFilterRow(part, filter);

                filterGroups.put(part, filterRow);
                optionsContainer.addView(filterRow);
            }
        } else {
            String url = urlField.getText().toString();
            Set<String> parts = new HashSet<String>();
            Matcher matcher = Pattern.compile("%\\{([^\\}\\{]+)\\}").matcher(url);
            while (matcher.find()) {
                if (!"search".equals(matcher.group(1)) && !"host".equals(matcher.group(1))) {
                    parts.add(matcher.group(1));
                }
            }

            for(String part : parts) {
                ViewGroup filterRow = null;
                if (filterGroups.containsKey(part)) {
                    // The reused row may still be attached from a previous build, so it is removed
                    // before being added again, to avoid adding a view that already has a parent.
                    filterRow = filterGroups.get(part);
                    optionsContainer.removeView(filterRow);
                } else {
                    filterRow = createFilterRow(part, null);
                }

                filterGroups.put(part, filterRow);
                optionsContainer.addView(filterRow);
            }
        }
    }

    /**
     * Builds one row: a label with the placeholder name, a group of three type buttons, and a
     * container of field editors for the chosen type. A null filter becomes a Text filter with
     * empty fields, so every new placeholder starts as Text.
     */
    public final ViewGroup createFilterRow(String name, JSONObject filterObj) {
        if (filterObj == null) {
            filterObj = new JSONObject();
            try {
                filterObj.put("id", name);
                filterObj.put("type", "text");
                filterObj.put("name", "");
                filterObj.put("default", "");
                filterObj.put("prefix", "");
                filterObj.put("suffix", "");
            } catch (JSONException e) {
                Timber.w("JSON error");
            }
        }

        LinearLayoutCompat filterRow = new LinearLayoutCompat(getContext());
        filterRow.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        filterRow.setOrientation(LinearLayout.VERTICAL);

        TextView label = new TextView(getContext());
        label.setText(name);
        label.setVisibility(View.VISIBLE);

        RadioGroup group = new RadioGroup(getContext());
        // Every row's group gets this same id, which is why readJson looks it up through the row.
        group.setId(DYNAMIC_ELEMENT_ID);
        group.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        group.setOrientation(RadioGroup.HORIZONTAL);

        String type = "";
        try {
            type = filterObj.getString("type");
        } catch (JSONException e) {
            Timber.w("JSON error");
        }

        RadioButton typeText = new RadioButton(getContext());
        typeText.setText("Text");
        typeText.setId(1124);
        typeText.setTag("text");
        group.addView(typeText);
        // Only a type of text, check or radio checks a button. Any other value leaves the group
        // unchecked, and addFieldViews then shows no fields.
        if ("text".equals(type)) {
            typeText.setChecked(true);
        }

        RadioButton typeCheck = new RadioButton(getContext());
        typeCheck.setText("Check");
        typeCheck.setId(1125);
        typeCheck.setTag("check");
        group.addView(typeCheck);
        if ("check".equals(type)) {
            typeCheck.setChecked(true);
        }

        RadioButton typeRadio = new RadioButton(getContext());
        typeRadio.setText("Radio");
        typeRadio.setId(1126);
        typeRadio.setTag("radio");
        group.addView(typeRadio);
        if ("radio".equals(type)) {
            typeRadio.setChecked(true);
        }

        filterRow.removeAllViews();
        filterRow.addView(label);
        filterRow.addView(group);

        final LinearLayoutCompat fieldContainer = new LinearLayoutCompat(getContext());
        fieldContainer.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fieldContainer.setOrientation(LinearLayout.VERTICAL);

        // The fields are filled from filterObj once here, before the change listener exists.
        addFieldViews(type, fieldContainer, filterObj);
        filterRow.addView(fieldContainer);

        // The listener is attached after the initial check above, so that check does not wipe the
        // prefilled fields. Any later type change rebuilds the fields empty.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                View option = group.findViewById(id);
                String newType = (String) option.getTag();
                addFieldViews(newType, fieldContainer, null);
            }
        });

        return filterRow;
    }
	
	public void setListener(SearchCallback listener) 
	{
		this.listener = listener;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        // Both buttons get null listeners here and real ones in onStart, so that clicking them
        // does not close the dialog automatically.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.change_edit_mode, null);
        
        Dialog alert = builder.create();
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return alert;
    }

    @Override
	    public void onStart() {
	        // The dialog is shown during super.onStart, and only then does getButton return the
	        // buttons. Setting these click listeners on the buttons themselves means the dialog
	        // closes only through the dismiss calls below.
	        super.onStart();

			((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener(){
				@Override
		        public void onClick(View v) {
					// Switches modes. Leaving JSON mode parses the text back into rows. Entering
					// JSON mode serializes the current rows with readJson, which still reads the
					// widgets because the JSON field is hidden at that point.
					if (jsonField.getVisibility() == View.VISIBLE) {
						// show options
                        JSONObject entered = null;
                        try {
                            entered = new JSONObject(jsonField.getText().toString());
                        } catch (JSONException e) {
                            Timber.w("JSON error");
                        }

                        // If the text fails to parse, entered is null, and the rows are rebuilt
                        // from the url field as it was, so changes typed in JSON mode are not
                        // carried back.
                        loadOptions(entered);
                        jsonField.setVisibility(View.GONE);
						urlField.setVisibility(View.VISIBLE);
						optionsContainer.setVisibility(View.VISIBLE);
					} else {
						// show json
						jsonField.setText(readJson().toString());
						jsonField.setVisibility(View.VISIBLE);
						urlField.setVisibility(View.GONE);
						optionsContainer.setVisibility(View.GONE);
					}
		        }
	        });

            ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
		
			@Override
	        public void onClick(View v) {

                // readJson reads whichever mode is visible, so OK accepts either the rows or the
                // raw JSON.
                JSONObject searchObj = readJson();
                String searchJson = searchObj.toString();
				
				// toString on a JSONObject returns text, so only the emptiness and validation
				// checks matter. The error is set on both fields because only one of them is
				// visible, and either text watcher clears both on the next edit.
				if (searchJson == null || searchJson.isEmpty() || !isValidSearch(searchJson)) {
					urlField.setError(getResources().getString(R.string.err_invalid_search));
                    jsonField.setError(getResources().getString(R.string.err_invalid_search));
				} else {
					// pass along search json
					if (listener != null) {
						// The listener receives the serialized JSON, not the url alone.
						listener.onSearchConfigChanged(searchJson);
					}
					
		        	dismiss();
				} 
	        }
	    });
    }
}
