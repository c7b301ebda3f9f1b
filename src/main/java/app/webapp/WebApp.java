/*
 * Holds one web app's database row plus the per-app settings kept in its preference profile, and
 * converts those settings to and from JSON. Row columns arrive through bindValues, and save hands
 * the whole object to the dao to rewrite its row by id. Most other getters and setters read or
 * write the profile's preferences, and do nothing or return a default when no profile is attached.
 * The search and share URL setters also keep bits in the flags column in step with whether a URL
 * is stored, so the dao can find apps by flag without reading preferences.
 */
package app.webapp;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.RowModel;
import app.prefs.AppPrefs;
import androidx.core.util.Pair;
import timber.log.Timber;

public class WebApp extends RowModel {

    /**
     * Needed by save. It is set by the two-argument constructor or by the dao's newItem, and is
     * null after the no-argument constructor.
     */
    public WebAppDao dao;

    // Not stored in DB
    public AppPrefs profile;

    // Bit values of the "flags" column
    private static final int FLAG_SEARCH_URL_SET = 1;
    /**
     * Package-visible so WebAppDao can select the apps whose share URL bit is set.
     */
    static final int FLAG_SHARE_URL_SET = 2;
    private static final int FLAG_AUTHENTICATION = 4;

    public String name;
    public String url;
    public int usage;
    public String certIssuedTo;
    public String certIssuedBy;
    public long certValidFrom;
    public long certValidTo;
    /**
     * Stays -1 until the "_id" column is bound; save updates the row with this id.
     */
    public long id = -1;
    public int sortOrder;
    /**
     * Bit set of the FLAG_ values above. setSearchUrl and setShareUrl flip their bits and persist
     * the row.
     */
    public int flags = 0;

    public WebApp() {
        super();
    }

    public WebApp(AppPrefs profile, WebAppDao dao) {
        this.profile = profile;
        this.dao = dao;
    }

    /**
     * Returns -1 when no profile is attached and 0 when the profile has never stored an icon
     * update time.
     */
    public long getIconUpdateTime() {
        long iconUpdateTime = -1L;
        if (this.profile != null) {
            iconUpdateTime = this.profile.prefs.getLong("iconUpdateTime", 0L);
        }
        return iconUpdateTime;
    }

    /**
     * Applies an exported settings JSON to the profile; name and url are not read here (see
     * parseNameAndUrl). A key missing from the JSON does not keep the current value: the default
     * set just before its check is written, so a partial JSON resets the other settings. All
     * values are read before anything is written, so bad JSON or a value of the wrong type throws
     * JSONException with the profile untouched. Nothing is written when no profile is attached.
     */
    public void updateFromJson(String settings) throws JSONException {
        JSONObject jsonObject = new JSONObject(settings);
        if (this.profile != null) {
            boolean filterIsBlacklist = true;
            if (jsonObject.has("filterIsBlacklist")) {
                filterIsBlacklist = jsonObject.getBoolean("filterIsBlacklist");
            }
            boolean isFullscreen = false;
            if (jsonObject.has("isFullscreen")) {
                isFullscreen = jsonObject.getBoolean("isFullscreen");
            }
            boolean hasTitlebar = true;
            if (jsonObject.has("hasTitlebar")) {
                hasTitlebar = jsonObject.getBoolean("hasTitlebar");
            }
            boolean allowInsecure = false;
            if (jsonObject.has("allowInsecure")) {
                allowInsecure = jsonObject.getBoolean("allowInsecure");
            }
            boolean loadFresh = false;
            if (jsonObject.has("alwaysLoadFresh")) {
                loadFresh = jsonObject.getBoolean("alwaysLoadFresh");
            }
            boolean limitToPrimary = true;
            if (jsonObject.has("limitToPrimary")) {
                limitToPrimary = jsonObject.getBoolean("limitToPrimary");
            }
            boolean onlySavePrimaryCookies = false;
            if (jsonObject.has("saveOnlyPrimaryCookies")) {
                onlySavePrimaryCookies = jsonObject.getBoolean("saveOnlyPrimaryCookies");
            }
            boolean openNonPrimaryInNewTab = false;
            if (jsonObject.has("nonPrimaryInNewTab")) {
                openNonPrimaryInNewTab = jsonObject.getBoolean("nonPrimaryInNewTab");
            }
            String primaryHosts = "";
            if (jsonObject.has("primaryHosts")) {
                primaryHosts = jsonObject.getString("primaryHosts");
            }
            Set<String> shortcuts = new HashSet<>();
            if (jsonObject.has("shortcuts")) {
                JSONArray jsonArray = jsonObject.getJSONArray("shortcuts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    shortcuts.add(jsonArray.getString(i));
                }
            }
            String searchUrl = "";
            if (jsonObject.has("searchUrl")) {
                searchUrl = jsonObject.getString("searchUrl");
            }
            String shareUrl = "";
            if (jsonObject.has("shareUrl")) {
                shareUrl = jsonObject.getString("shareUrl");
            }
            // The JSON holds the domains joined by "|", the format getThirdPartyDomains produces.
            String thirdPartyDomains = "";
            if (jsonObject.has("thirdPartyDomains")) {
                thirdPartyDomains = jsonObject.getString("thirdPartyDomains");
            }
            String keepInRecents = "";
            if (jsonObject.has("keepInRecents")) {
                keepInRecents = jsonObject.getString("keepInRecents");
            }
            // Several JSON keys differ from their preference keys: isFullscreen is stored as
            // "fullscreen", hasTitlebar as "titlebar", allowInsecure as "allowHttp",
            // limitToPrimary as "limitToPrimaryDomains". toJson maps them back.
            setFilterTypeBlacklist(filterIsBlacklist);
            setFullscreen(isFullscreen);
            if (this.profile != null) {
                this.profile.editor.putBoolean("titlebar", hasTitlebar);
                this.profile.editor.apply();
            }
            setPrimaryHosts(primaryHosts);
            setShortcuts(shortcuts);
            // These two setters may also flip a flag bit and call save, so dao must be set
            // whenever either URL changes between empty and non-empty.
            setSearchUrl(searchUrl);
            setShareUrl(shareUrl);
            if (this.profile != null) {
                Set<String> thirdPartyDomainsSet = new HashSet<>();
                String[] domains = null;
                if (thirdPartyDomains != null && !thirdPartyDomains.isEmpty()) {
                    // Example: "a.com|b.com" splits into {"a.com", "b.com"}; an empty string
                    // stores an empty set.
                    domains = thirdPartyDomains.split("\\|");
                    if (domains.length > 0) {
                        Collections.addAll(thirdPartyDomainsSet, domains);
                    }
                }
                setThirdPartyDomains(thirdPartyDomainsSet);
            }
            if (this.profile != null) {
                this.profile.editor.putBoolean("allowHttp", allowInsecure);
                this.profile.editor.apply();
            }
            if (this.profile != null) {
                this.profile.editor.putBoolean("alwaysLoadFresh", loadFresh);
                this.profile.editor.apply();
            }
            if (this.profile != null) {
                this.profile.editor.putBoolean("limitToPrimaryDomains", limitToPrimary);
                this.profile.editor.apply();
            }
            if (this.profile != null) {
                this.profile.editor.putBoolean("onlySavePrimaryCookies", onlySavePrimaryCookies);
                this.profile.editor.apply();
            }
            if (this.profile != null) {
                this.profile.editor.putBoolean("openNonPrimaryInNewTab", openNonPrimaryInNewTab);
                this.profile.editor.apply();
            }
            if (this.profile != null) {
                // Only these two values are kept. Anything else, including a missing key, is
                // stored as "default".
                if ("hide".equals(keepInRecents) || "indefinitely".equals(keepInRecents)) {
                    this.profile.editor.putString("keepInRecents", keepInRecents);
                } else {
                    this.profile.editor.putString("keepInRecents", "default");
                }
                this.profile.editor.apply();
            }
        }
    }

    /**
     * Produces the JSON that updateFromJson and parseNameAndUrl read, indented by two spaces.
     * Without a profile the result is an empty object. A JSONException is logged and gives null.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Settings
            if (profile != null) {
                // This is the display name, so an app with no stored name exports a name derived
                // from its URL host.
                jsonObject.put("name", getDisplayName());
                jsonObject.put("url", url);
                jsonObject.put("filterIsBlacklist", profile != null ? profile.prefs.getBoolean("filterTypeBlacklist", true) : true);
                // Null without a profile, but this branch only runs when a profile exists.
                jsonObject.put("thirdPartyDomains", getThirdPartyDomains());
                jsonObject.put("isFullscreen", profile != null ? profile.prefs.getBoolean("fullscreen", false) : false);
                jsonObject.put("hasTitlebar", profile != null ? profile.prefs.getBoolean("titlebar", true) : true);
                jsonObject.put("primaryHosts", getPrimaryHostsString());
                jsonObject.put("searchUrl", getSearchUrl());
                // Shortcuts appear in the stored set's iteration order.
                jsonObject.put("shortcuts", new JSONArray(getShortcuts()));
                jsonObject.put("shareUrl", getShareUrl());
                jsonObject.put("allowInsecure", isAllowHttp());
                jsonObject.put("alwaysLoadFresh", isAlwaysLoadFresh());
                jsonObject.put("limitToPrimary", profile != null ? profile.prefs.getBoolean("limitToPrimaryDomains", true) : true);
                jsonObject.put("saveOnlyPrimaryCookies", isOnlySavePrimaryCookies());
                jsonObject.put("nonPrimaryInNewTab", profile != null ? profile.prefs.getBoolean("openNonPrimaryInNewTab", false) : false);
                jsonObject.put("keepInRecents", profile != null ? profile.prefs.getString("keepInRecents", "default") : "default");
            }
            return jsonObject.toString(2);
        } catch (JSONException ex) {
            Timber.e(ex, "Error parsing formatting webapp data into JSON");
        }

        return null;
    }

    /**
     * Reads only name and url from an exported settings JSON. A missing key throws JSONException.
     * An empty name or url gives null instead of a pair.
     */
    public static Pair<String, String> parseNameAndUrl(String settings) throws JSONException {
        JSONObject jsonObject = new JSONObject(settings);
        String name = jsonObject.getString("name");
        String url = jsonObject.getString("url");
        if (name != null && !name.isEmpty() && url != null && !url.isEmpty()) {
            return new Pair<String,String>(name, url);
        }
        return null;
    }

    public String getDisplayName() {
        if (name != null) {
            return name;
        } else {
            String uriHost = Uri.parse(url).getHost();
            try {
                // When the URL has no host, uriHost is null, this split throws, and the catch lets
                // the null host be returned.
                String[] split = uriHost.split("\\.");
                int length = split.length;
                if (length > 1) {
                    uriHost = split[length - 2];
                }
            } catch (Exception e) {
            }
            return uriHost;
        }
    }

    /**
     * Returns the stored host set. When that set is empty, it returns a one-element set holding
     * the URL's host, so an app with no configured hosts still treats its own host as primary.
     * Without a profile the set is empty.
     */
    public Set<String> getPrimaryHosts() {
        Set<String> primaryHosts = new HashSet<>();
        if (profile != null) {
            primaryHosts = profile.prefs.getStringSet("primaryHosts", new HashSet<>());
            if (primaryHosts == null || primaryHosts.size() == 0) {
                primaryHosts = new HashSet<>();
                primaryHosts.add(Uri.parse(url).getHost());
            }
        }
        return primaryHosts;
    }

    public String getSearchUrl() {
        if (profile != null) {
            return profile.prefs.getString("searchUrl", "");
        }
        return "";
    }

    public String getShareUrl() {
        if (profile != null) {
            return profile.prefs.getString("shareUrl", "");
        }
        return "";
    }

    public boolean isSearchUrlSet() {
        return (flags & FLAG_SEARCH_URL_SET) == FLAG_SEARCH_URL_SET;
    }

    public boolean isAuthenticationEnabled() {
        return (flags & FLAG_AUTHENTICATION) == FLAG_AUTHENTICATION;
    }

    public Set<String> getShortcuts() {
        if (profile != null) {
            return profile.prefs.getStringSet("shortcuts", new HashSet<>());
        }
        return new HashSet<>();
    }

    public Set<String> getTabs() {
        if (profile != null) {
            return profile.prefs.getStringSet("tabs", new HashSet<>());
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Joins the stored domain set with "|" and drops the trailing separator. Example: {"a.com",
     * "b.com"} gives "a.com|b.com|" and then "a.com|b.com", in set iteration order. Gives "" for
     * an empty set and null without a profile.
     */
    public String getThirdPartyDomains() {
        String thirdPartyDomains = null;
        if (profile != null) {
            Set<String> domainsSet = profile != null ? profile.prefs.getStringSet("thirdPartyDomains", new HashSet<>()) : new HashSet<>();
            StringBuilder sb = new StringBuilder();
            for (String item : domainsSet) {
                sb.append(item).append("|");
            }
            thirdPartyDomains = sb.toString();
            if (thirdPartyDomains.length() > 0) {
                thirdPartyDomains = thirdPartyDomains.substring(0, thirdPartyDomains.length()-1);
            }
        }
        return thirdPartyDomains;
    }

    public boolean isAllowHttp() {
        if (profile != null) {
            return profile.prefs.getBoolean("allowHttp", false);
        } else {
            return false;
        }
    }

    public void setAllowHttp(boolean allowHttp) {
        if (profile != null) {
            profile.editor.putBoolean("allowHttp", allowHttp);
            profile.editor.apply();
        }
    }

    public boolean isAlwaysLoadFresh() {
        if (profile != null) {
            return profile.prefs.getBoolean("alwaysLoadFresh", false);
        } else {
            return false;
        }
    }

    /**
     * Defaults to true when the profile lacks the key, but reports false when there is no profile
     * at all.
     */
    public boolean isSaveCookies() {
        if (profile != null) {
            return profile.prefs.getBoolean("saveCookies", true);
        } else {
            return false;
        }
    }

    public boolean isOnlySavePrimaryCookies() {
        if (profile != null) {
            return profile.prefs.getBoolean("onlySavePrimaryCookies", false);
        } else {
            return false;
        }
    }

    /**
     * Stores the URL, then flips FLAG_SEARCH_URL_SET and saves the row only if the bit disagrees
     * with whether the URL is non-empty. Example: flags 0 and url "x" make shouldBeSet true while
     * the bit is clear, so flags becomes 1 and save runs; a second call with "x" changes nothing.
     */
    public void setSearchUrl(String url) {
        if (profile != null) {
            profile.editor.putString("searchUrl", url);
            profile.editor.apply();
            boolean shouldBeSet = url != null;
            shouldBeSet = shouldBeSet && !url.isEmpty();
            boolean needsToggle = shouldBeSet != isSearchUrlSet();
            if (needsToggle) {
                // XOR sets or clears the bit correctly only because the check above found it in
                // the wrong state.
                flags ^= FLAG_SEARCH_URL_SET;
                save();
            }
        }
    }

    /**
     * Same flag logic as setSearchUrl, applied to FLAG_SHARE_URL_SET, the bit the dao's
     * getWithShareUrl queries.
     */
    public void setShareUrl(String sharePrefix) {
        if (profile != null) {
            profile.editor.putString("shareUrl", sharePrefix);
            profile.editor.apply();
            boolean shouldBeSet = sharePrefix != null;
            shouldBeSet = shouldBeSet && !sharePrefix.isEmpty();
            boolean needsToggle = shouldBeSet != ((flags & FLAG_SHARE_URL_SET) == FLAG_SHARE_URL_SET);
            if (needsToggle) {
                flags ^= FLAG_SHARE_URL_SET;
                save();
            }
        }
    }

    public void setCookies(Set<String> cookieSet) {
        // cookieSet must be non-null even without a profile, since its size is logged first.
        Timber.d("cookies to save: %d", cookieSet.size());

        if (profile != null) {
            profile.editor.putStringSet("cookies", cookieSet);
            profile.editor.apply();
        }
    }

    public void setThirdPartyDomains(Set<String> thirdPartyDomains) {
        if (profile != null) {
            profile.editor.putStringSet("thirdPartyDomains", thirdPartyDomains);
            profile.editor.apply();
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (profile != null) {
            profile.editor.putBoolean("fullscreen", fullscreen);
            profile.editor.apply();
        }
    }

    /**
     * Parses a semicolon-separated host list, ignoring whitespace around each separator and at
     * both ends. Example: " a.com ; b.com " becomes {"a.com", "b.com"}. Null or empty input stores
     * an empty set, which makes getPrimaryHosts fall back to the URL's host.
     */
    public void setPrimaryHosts(String primaryHosts) {
        if (profile != null) {
            Set<String> hostSet = new HashSet<>();
            String[] hosts = null;

            if (primaryHosts != null && !primaryHosts.isEmpty()) {
                hosts = primaryHosts.trim().split("\\s*;\\s*");
                if (hosts.length > 0) {
                    Collections.addAll(hostSet, hosts);
                }
            }

            if (profile != null) {
                profile.editor.putStringSet("primaryHosts", hostSet);
                profile.editor.apply();
            }
        }
    }

    public void setTabs(Set<String> serializedTabs) {
        if (profile != null) {
            profile.editor.putStringSet("tabs", serializedTabs);
            profile.editor.apply();
        }
    }

    public void setFilterTypeBlacklist(boolean blacklist) {
        if (profile != null) {
            profile.editor.putBoolean("filterTypeBlacklist", blacklist);
            profile.editor.apply();
        }
    }

    public void setShortcuts(Set<String> shortcuts) {
        if (profile != null) {
            profile.editor.putStringSet("shortcuts", shortcuts);
            profile.editor.apply();
        }
    }

    public String getCertIssuedBy() {
        return certIssuedBy;
    }

    public String getLocalString(String key) {
        if (profile != null) {
            // The key is looked up under the "unnative_loc_strg_" prefix.
            return profile.getString("unnative_loc_strg_" + key, "");
        } else {
            return "";
        }
    }

    /**
     * Called once per column. The numeric fields keep their old value when numberValue is null, except
     * "_id", whose unboxing needs a non-null numberValue. Unknown columns are ignored.
     */
    @Override
    public void bindValues(String columnName, Long numberValue, Double realValue, String stringValue, byte[] blobValue) {
        switch (columnName) {
            case "_id":
                this.id = numberValue;
                break;
            case "name":
                this.name = stringValue;
                break;
            case "usage":
                if (numberValue != null) {
                    this.usage = numberValue.intValue();
                }
                break;
            case "url":
                this.url = stringValue;
                break;
            case "cert_issued_by":
                this.certIssuedBy = stringValue;
                break;
            case "cert_issued_to":
                this.certIssuedTo = stringValue;
                break;
            case "cert_valid_from":
                if (numberValue != null) {
                    this.certValidFrom = numberValue;
                }
                break;
            case "cert_valid_to":
                if (numberValue != null) {
                    this.certValidTo = numberValue;
                }
                break;
            case "flags":
                if (numberValue != null) {
                    this.flags = numberValue.intValue();
                }
                break;
            case "sort_order":
                if (numberValue != null) {
                    this.sortOrder = numberValue.intValue();
                }
                break;
        }
    }

    public String getCertIssuedTo() {
        return certIssuedTo;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WebApp)) {
            return false;
        } else {
            WebApp other = (WebApp) obj;
            // Compares only id, display name, url, sort order and flags; profile settings are not
            // compared.
            return other.id == id
                && TextUtils.equals(other.getDisplayName(), getDisplayName())
                && other.url.equals(url)
                && other.sortOrder == sortOrder
                && other.flags == flags;
        }
    }

    /**
     * Rewrites this app's row, found by id, from its current field values; dao must be set.
     */
    public void save() {
        dao.updateWebApp(id, this);
    }

    /**
     * Inverse of setPrimaryHosts: joins getPrimaryHosts with ";" and strips the trailing
     * separator, so an app with no stored hosts exports its URL's host. Gives "" without a
     * profile.
     */
    public String getPrimaryHostsString() {
        String primaryHosts = "";
        if (profile != null) {
            Set<String> hosts = getPrimaryHosts();
            StringBuilder sb = new StringBuilder();
            for (String host : hosts) {
                sb.append(host).append(";");
            }
            primaryHosts = sb.toString();
            if (primaryHosts.length() > 0) {
                primaryHosts = primaryHosts.substring(0, primaryHosts.length() - 1);
            }
        }
        return primaryHosts;
    }

}
