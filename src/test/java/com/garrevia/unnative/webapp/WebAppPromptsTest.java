package com.garrevia.unnative.webapp;

import static com.garrevia.unnative.TestSupport.context;
import static com.garrevia.unnative.TestSupport.dao;
import static com.garrevia.unnative.TestSupport.waitFor;
import static com.garrevia.unnative.webapp.WebAppMenuTest.launch;
import static com.garrevia.unnative.webapp.WebAppMenuTest.page;
import static com.garrevia.unnative.webapp.WebAppMenuTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garrevia.unnative.R;
import com.garrevia.unnative.stubs.AndroidKeyStoreStub;
import com.garrevia.unnative.ui.webactivity.WebAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.webapp.WebApp;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What a page asks of the device on the web app screen: lock, permissions, files, JavaScript dialogs,
 * HTTP login, fullscreen video, and the colours taken from the app icon.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppPromptsTest {

    @Test
    public void fingerprintLockHidesThePageUntilTheFingerIsAcceptedAndBackCloses() throws Exception {
        // This runs before any launch.
        AndroidKeyStoreStub.install();
        // The shadowed fingerprint sensor reports hardware with one enrolled finger, the keyguard
        // is secure and the permission is granted, so the lock has everything it needs to appear.
        ShadowFingerprintManager sensor = Shadow.extract(context().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(context().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        long id = dao().addWebApp("Bank", "https://bank.example/");
        WebApp app = dao().getById(id);
        // The flag is set on the row read back and written with updateWebApp, because launch
        // passes only the id and the screen reads the saved row.
        app.flags |= 4;
        dao().updateWebApp(id, app);

        WebAppActivity locked = launch(id, null).get();
        assertEquals(View.VISIBLE, locked.fingerprintView.getVisibility());
        // Back while locked leaves the screen instead of revealing the page.
        locked.onBackPressed();
        assertTrue(locked.isFinishing());

        WebAppActivity activity = launch(id, null).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        assertEquals(View.VISIBLE, activity.fingerprintView.getVisibility());
        // The drawer is locked shut while the page is hidden, so the menu can't be used to get
        // around the lock.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // The shadow reports success to the screen's authentication callback; idling lets the
        // screen's response on the main thread run before the views are checked.
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.fingerprintView.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void locationPromptAllowAsksForThePermissionThenGrantsThePage() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Maps", "https://maps.example/"), null).get();
        String[] answer = new String[1];
        // The callback records the origin and the allow flag, so answer shows which request was
        // answered and how.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = origin + " " + allow;
        shadowOf(page(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);

        // The page's request first shows a snackbar; Allow there leads to the system permission
        // request for fine location.
        allow(activity, R.string.request_location);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // Only after the system grant does the page's callback get true for its origin.
        userGrants(activity, asked);
        assertEquals("https://maps.example true", answer[0]);

        // a second request replaces the open prompt, and Allow answers the second
        shadowOf(page(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        shadowOf(page(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example/b", callback);
        allow(activity, R.string.request_location);
        // The answer names the second origin, so the first prompt's callback was not the one used.
        assertEquals("https://maps.example/b true", answer[0]);
    }

    @Test
    public void microphoneAndCameraPromptsGrantWhatThePageAskedFor() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Call", "https://call.example/"), null).get();
        WebChromeClient chrome = shadowOf(page(activity)).getWebChromeClient();

        // A microphone-only request must lead to a grant of exactly the resource asked for.
        PageRequest mic = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(mic);
        allow(activity, R.string.request_audio);
        userGrants(activity, shadowOf(activity).getLastRequestedPermission());
        // Equal arrays mean the screen granted every resource the page asked for; a denial would
        // leave an empty array, which is never equal to a non-empty request.
        assertArrayEquals(mic.asked, mic.granted);

        PageRequest both = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(both);
        // With video among the resources the snackbar shows the video message, and the system
        // request must cover both RECORD_AUDIO and CAMERA.
        allow(activity, R.string.request_video);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)));
        userGrants(activity, asked);
        assertArrayEquals(both.asked, both.granted);
    }

    @Test
    public void fileInputOpensTheChooserAndHandsTheChosenFilesToThePage() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Mail", "https://mail.example/"), null).get();
        // A one-slot array lets the lambda store the Uri[] that the page would receive.
        Uri[][] handed = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> handed[0] = uris;
        // True means the screen takes charge of the callback and will answer it later.
        assertTrue(shadowOf(page(activity)).getWebChromeClient().onShowFileChooser(page(activity), callback, new Params()));

        // The file picker is started for a result and wrapped in a chooser; the inner intent is
        // the Params GET_CONTENT intent.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A result carrying ClipData with two items stands for a multiple selection, and both uris
        // must reach the page in clip order.
        Intent chosen = new Intent();
        chosen.setClipData(ClipData.newRawUri("a", Uri.parse("content://files/a")));
        chosen.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/b")));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
        assertArrayEquals(new Uri[] {Uri.parse("content://files/a"), Uri.parse("content://files/b")}, handed[0]);

        // The second round returns a single uri in the intent's data with no ClipData, and the
        // page must get a one-element array.
        shadowOf(page(activity)).getWebChromeClient().onShowFileChooser(page(activity), callback, new Params());
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/c")));
        assertArrayEquals(new Uri[] {Uri.parse("content://files/c")}, handed[0]);
    }

    @Test
    public void javaScriptAlertConfirmAndPromptAnswerThePage() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Example", "https://example.com/"), null).get();
        WebChromeClient chrome = shadowOf(page(activity)).getWebChromeClient();
        ArrayList<String> answers = new ArrayList<>();
        // The receiver records what each dialog reports: the typed string for a prompt, otherwise
        // the boolean result as text.
        JsResult.ResultReceiver receiver = result -> answers.add(result instanceof JsPromptResult
                ? ((JsPromptResult) result).getStringResult() : String.valueOf(result.getResult()));

        // True means the screen shows its own dialog, and the page's message becomes the dialog
        // title.
        assertTrue(chrome.onJsAlert(page(activity), "https://example.com/", "Hello", new JsResult(receiver)));
        assertEquals("Hello", title(activity));
        // OK on the alert reports true, the first entry in answers.
        button(DialogInterface.BUTTON_POSITIVE);
        JsResult confirm = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(page(activity), "https://example.com/", "Sure?", confirm));
        assertEquals("Sure?", title(activity));
        // Cancel on the confirm adds nothing to answers, so the list below holds only the alert's
        // and the prompt's results.
        button(DialogInterface.BUTTON_NEGATIVE);
        // Robolectric's JsResult records a cancel instead of reporting it
        assertTrue(shadowOf(confirm).wasCancelled());
        assertTrue(chrome.onJsPrompt(page(activity), "https://example.com/", "Name?", "Bob", new JsPromptResult(receiver)));
        assertEquals("Name?", title(activity));
        // The prompt's field starts with the page's default value.
        EditText answer = findEditTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
        assertEquals("Bob", answer.getText().toString());
        answer.setText("Ann");
        button(DialogInterface.BUTTON_POSITIVE);
        // The alert's true and the prompt's typed text, in the order the dialogs were answered.
        assertEquals(Arrays.asList("true", "Ann"), answers);

        // back, or a tap outside, closes each of them as cancelled
        JsResult alert = new JsResult(receiver);
        chrome.onJsAlert(page(activity), "https://example.com/", "Hello", alert);
        back();
        JsResult sure = new JsResult(receiver);
        chrome.onJsConfirm(page(activity), "https://example.com/", "Sure?", sure);
        back();
        JsPromptResult name = new JsPromptResult(receiver);
        chrome.onJsPrompt(page(activity), "https://example.com/", "Name?", "Bob", name);
        back();
        // All three must be cancelled; a dialog that did nothing on back would leave its page
        // waiting.
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(sure).wasCancelled() && shadowOf(name).wasCancelled());
    }

    @Test
    public void httpLoginPassesTheTypedCredentials() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Intranet", "https://intranet.example/"), null).get();
        String[] login = new String[1];
        // Only proceed is overridden, so the typed credentials are captured as "user:password".
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                login[0] = username + ":" + password;
            }
        };
        shadowOf(page(activity)).getWebViewClient().onReceivedHttpAuthRequest(page(activity), handler,
                "intranet.example", "staff");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in layout order is the user name and the second the password.
        ArrayList<EditText> fields = findEditTexts(dialog.getWindow().getDecorView());
        fields.get(0).setText("ann");
        fields.get(1).setText("secret");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ann:secret", login[0]);
    }

    @Test
    public void fullscreenVideoCoversTheScreenUntilThePageHidesIt() throws Exception {
        WebAppActivity activity = launch(dao().addWebApp("Videos", "https://videos.example/"), null).get();
        WebChromeClient chrome = shadowOf(page(activity)).getWebChromeClient();
        // The view stands for the player the page makes fullscreen; the callback marks when the
        // screen has told the page it was hidden.
        FrameLayout video = new FrameLayout(activity);
        boolean[] hidden = new boolean[1];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // Attached to a window shows the screen added the view to its layout.
        assertTrue(video.isAttachedToWindow());
        assertTrue(activity.isFullscreen());

        chrome.onHideCustomView();
        assertFalse(video.isAttachedToWindow());
        assertFalse(activity.isFullscreen());
        // Hiding must detach the view, leave fullscreen and call the page's callback.
        assertTrue(hidden[0]);
    }

    @Test
    public void iconPaletteColoursTheToolbarStatusBarAndSettings() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        long id = dao().addWebApp("Example", "https://example.com/");
        WebAppActivity activity = launch(id, null).get();
        tap(activity, R.id.menu_settings);
        // Before any icon arrives, the settings screen gets the theme's primary colour.
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getResources().getColor(R.color.primary),
                plain.getIntExtra("PREFERENCES_APP_COLOR_EXTRA", 0));

        // A solid-colour icon gives the palette a single, clear colour to work from.
        Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(200, 30, 30));
        shadowOf(page(activity)).getWebChromeClient().onReceivedIcon(page(activity), icon);
        // The colours are worked out asynchronously, so the wait ends once the status bar colour
        // has moved off the theme's dark primary.
        waitFor(() -> activity.statusBarColor != activity.getResources().getColor(R.color.primary_dark));
        int toolbar = ((ColorDrawable) activity.toolbar.getBackground()).getColor();
        assertNotEquals(activity.getResources().getColor(R.color.primary), toolbar);
        // The stored status bar colour must also be the one the window actually uses.
        assertEquals(activity.statusBarColor, activity.getWindow().getStatusBarColor());
        tap(activity, R.id.menu_settings);
        Intent coloured = shadowOf(activity).getNextStartedActivity();
        // Settings now receives the toolbar colour as the main extra and the status bar colour as
        // the secondary one.
        assertEquals(toolbar, coloured.getIntExtra("PREFERENCES_APP_COLOR_EXTRA", 0));
        assertEquals(activity.statusBarColor, coloured.getIntExtra("PREFERENCES_APP_COLOR_SEC_EXTRA", 0));
    }

    static class PageRequest extends PermissionRequest {
        /**
         * The resources the page asks for, returned by getResources.
         */
        final String[] asked;
        /**
         * Stays null until the screen answers; grant stores the array it got, and deny stores an
         * empty one.
         */
        String[] granted;

        PageRequest(String... asked) {
            this.asked = asked;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://call.example");
        }

        @Override
        public String[] getResources() {
            return asked;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            granted = new String[0];
        }
    }

    static class Params extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN_MULTIPLE;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[] {"*/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            // The intent the screen wraps in its chooser: GET_CONTENT for any type with multiple
            // selection allowed.
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
    }

    /** Taps Allow on the snackbar that shows the given request message. */
    static void allow(WebAppActivity activity, int message) {
        // The snackbar is shown through posted work, so the looper is drained before searching.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // The snackbar is found by its message text, not by id, so the helper picks the one for
        // this request.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(message),
                View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match; a stale snackbar still showing for an earlier request would fail
        // here.
        assertEquals(1, found.size());
        ((View) found.get(0).getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system permission dialog answering yes to all it was asked, through the activity's result path. */
    static void userGrants(WebAppActivity activity, ShadowActivity.PermissionsRequest asked) {
        // The shadow application is told the permissions are granted, so later permission checks
        // by the screen see them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // One PERMISSION_GRANTED per requested name, in the same order, as the result extras pair
        // them by index.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The permission request was started as an activity for a result, so the next such intent
        // is the one being answered.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The two extras are the ones androidx's multiple-permission result contract reads, so the
        // screen's normal result callback runs.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * Returns the latest dialog's title, where the screen puts the page's message.
     */
    static String title(WebAppActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // alertTitle is the appcompat dialog's title view.
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle))
                .getText().toString();
    }

    /**
     * Clicks a button on the latest dialog, then idles so the result callbacks and the dismissal
     * have run.
     */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles before so the dialog is showing, presses back on it, then idles so the cancel handling
     * has run.
     */
    static void back() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every EditText under the view, depth-first in child order, so index 0 is the first
     * field in the layout.
     */
    static ArrayList<EditText> findEditTexts(View view) {
        ArrayList<EditText> found = new ArrayList<>();
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findEditTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
