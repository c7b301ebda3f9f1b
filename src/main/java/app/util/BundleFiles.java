/*
 * Static helpers with no shared state: building and firing the intent that opens a saved or
 * unsaved web app in WebAppActivity, suffix-based host matching, hex SHA-1, dp conversion, grid
 * sizing, and writing a Bundle to a file as marshalled Parcel bytes. launchWebApp builds on
 * createLaunchIntent. saveBundle and rethrow turn checked exceptions into unchecked ones through
 * Exceptions.propagate.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import app.icons.WebAppFactory;

import com.garrevia.unnative.ui.webactivity.WebAppActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import rx.exceptions.Exceptions;

/**
 * Small static helpers shared by the screens: launching a web app, host matching, sizes and files.
 */
public class BundleFiles {

    /**
     * The intent that opens the web app with this id in WebAppActivity, with the recents flags of
     * its "keep in recents" setting.
     */
    public static Intent createLaunchIntent(Context context, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WebAppActivity.WEBAPP_URL_PREFIX + id));
        intent.setClass(context, WebAppActivity.class);
        // the app's "keep in recents" setting: default, hide or indefinitely
        String keepInRecents = id > 0 ? WebAppFactory.createAppPrefs(context, id).prefs.getString("keepInRecents", "default") : "default";
        if ("hide".equals(keepInRecents)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        } else if ("indefinitely".equals(keepInRecents)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
        }
        return intent;
    }

    /**
     * Opens the web app with this id (-1 for an unsaved site) at url, or at its own url when url is null.
     */
    public static void launchWebApp(Context context, long id, String url) {
        Intent intent = createLaunchIntent(context, id);
        if (url != null) {
            intent.putExtra("webapp_url", url);
        }
        // startActivity from a context that is not an Activity requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when host is one of hosts or a subdomain of one of them.
     */
    public static boolean hostMatches(String host, Set<String> hosts) {
        if (host == null || hosts == null) {
            return false;
        }
        for (String entry : hosts) {
            // The leading dot blocks look-alikes: with entry example.com, m.example.com matches
            // but badexample.com does not; null entries are skipped.
            if (entry != null && (host.equals(entry) || host.endsWith("." + entry))) {
                return true;
            }
        }
        return false;
    }

    public static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("iso-8859-1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x pads each byte to two lowercase digits and prints negative bytes as unsigned,
            // giving 40 characters for the 20-byte digest.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to nearest: 10 dp at density 2.625 is 26.25, so 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Number of grid columns of tileDp wide tiles that fit in widthDp, at least one and at most count.
     */
    public static int gridSpanCount(int count, int tileDp, int widthDp) {
        // Integer division floors: width 360 with 100 dp tiles gives 3, cut to count when there
        // are fewer tiles, and never below 1, even for count 0. tileDp must be non-zero.
        return Math.max(1, Math.min(count, widthDp / tileDp));
    }

    /**
     * Writes the bundle, marshalled through a Parcel, to the file name in dir.
     */
    public static void saveBundle(File dir, Bundle bundle, String name) {
        Parcel parcel = Parcel.obtain();
        FileOutputStream out = null;
        try {
            parcel.writeBundle(bundle);
            out = new FileOutputStream(new File(dir, name));
            out.write(parcel.marshall());
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        } finally {
            // The parcel is recycled on every path, and closeQuietly also covers out still being
            // null when opening the file failed.
            parcel.recycle();
            closeQuietly(out);
        }
    }

    /**
     * Null is ignored and a failing close is swallowed, so a close inside finally cannot hide the
     * earlier exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Throws t, wrapped in a RuntimeException when it is checked.
     */
    public static RuntimeException rethrow(Throwable t) {
        // Declared to return RuntimeException so callers can write throw rethrow(t) and satisfy
        // the compiler; it never returns normally.
        throw Exceptions.propagate(t);
    }
}
