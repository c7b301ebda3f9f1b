/*
 * Wraps SharedPreferences in two ways. Instances bind to either the default preferences or a
 * private named file and keep one editor for staged changes. The static helpers read and write the
 * default preferences directly and apply each write at once.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class AppPrefs {

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    /**
     * A null name uses the application's default shared preferences. Any other name opens a
     * private preferences file of that name.
     */
    public AppPrefs(Context context, String fileName) {
        if (fileName == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        } else {
            prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }

        // Each instance creates one editor. putLong and remove only stage changes on it, and this
        // class never applies or commits them, so reads see them only after the editor is applied
        // or committed.
        editor = prefs.edit();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value);
    }

    /**
     * The helper takes the application context of whatever context is passed, so any context
     * reaches the same default preferences.
     */
    public static long getLongPref(Context applicationContext, String key, long defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());

        return pref.getLong(key, defaultValue);
    }

    public static String getStringPref(Context applicationContext, String key, String defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());

        return pref.getString(key, defaultValue);
    }

    /**
     * Static helpers always use the default shared preferences, whatever name an instance has.
     */
    public static void putLongPref(Context applicationContext, String key, long value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        // apply updates memory at once and writes to disk asynchronously.
        editor.apply();
    }

    public static void putStringPref(Context applicationContext, String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Reads go to this instance's file, not the defaults the static helpers use, unless the
     * instance was made with a null name.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void remove(String key) {
        editor.remove(key);
    }
}
