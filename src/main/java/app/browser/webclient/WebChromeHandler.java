/*
 * Declares what a browser view must supply to the web client: profile and fingerprint helpers,
 * permission, geolocation and link prompts, icon handling, filter updates, the file chooser, and
 * visibility and refresh control. Calls that belong to one tab carry its int tab id.
 */
package app.browser.webclient;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.icons.FingerprintHelper;
import app.prefs.AppPrefs;
import app.webapp.WebApp;
import app.webapp.WebTab;
import app.webview.chrome.BrowserView;

import java.util.List;
import java.util.Set;

public interface WebChromeHandler extends BrowserView {
    AppPrefs getProfile(WebApp webApp);

    /**
     * The caller passes a WebTabClient.FingerprintCallback along with its request for a helper.
     */
    FingerprintHelper getFingerprint(WebTabClient.FingerprintCallback callback);

    /**
     * Grant and deny share one signature, a tab id plus the pending PermissionRequest, so
     * either can answer the same request.
     */
    void grantPermission(int tabId, PermissionRequest permissionRequest);

    void showOpenLinkDialog(int tabId, String url);

    /**
     * The callback is the standard WebView geolocation callback, which is answered with the origin
     * and an allow flag.
     */
    void onGeolocationPrompt(int tabId, String origin, GeolocationPermissions.Callback callback);

    /**
     * This overload takes an int message id; the String overload below takes ready text. Both
     * carry an error flag.
     */
    void setFingerprintHint(int messageId, boolean isError);

    void showInsecureWarning(DialogInterface.OnClickListener clickListener);

    void onIconReceived(Bitmap icon);

    void openLink(WebTab webTab, Uri url);

    void saveIcon(String appName, Bitmap icon, androidx.palette.graphics.Palette palette);

    void setFingerprintHint(String hint, boolean isError);

    /**
     * Page filters, blocked and trusted hosts, and the cookie policy flag are all passed together
     * in one call.
     */
    void updateFilters(List<String> pageFilters, Set<String> blockedHosts, Set<String> trustedHosts, boolean cookiePolicy);

    void setFingerprintLockVisible(boolean visible);

    /**
     * The return value follows WebChromeClient.onShowFileChooser: true means the implementer will
     * deliver the chosen Uris through the callback.
     */
    boolean onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params);

    void hideLocationPrompt(int tabId);

    void denyPermission(int tabId, PermissionRequest permissionRequest);

    void setContentVisible(boolean visible);

    void refresh();
}
