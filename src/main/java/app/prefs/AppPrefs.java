package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class AppPrefs {

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    /**
     * A null name uses the store from b.p.a_2.a on the application context. Any other name opens a
     * private preferences file of that name.
     */
    public AppPrefs(Context context, String pfname) {
        if (pfname == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        } else {
            prefs = context.getSharedPreferences(pfname, Context.MODE_PRIVATE);
        }

        // One editor is kept for the whole instance. putLong and remove only stage changes on it,
        // and nothing is written until apply() or commit() is called on editor.
        editor = prefs.edit();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putLong(String key, long sentTime) {
        editor.putLong(key, sentTime);
    }

    public static long getLongPref(Context applicationContext, String blacklist_last_refresh_time, long i) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());

        return pref.getLong(blacklist_last_refresh_time, i);
    }

    public static String getStringPref(Context applicationContext, String key, String defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());

        return pref.getString(key, defaultValue);
    }

    /**
     * Static helpers always use the b.p.a_2.a store, whatever name an instance was built with.
     */
    public static void putLongPref(Context applicationContext, String blacklist_last_refresh_time, long currentTimeMillis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(blacklist_last_refresh_time, currentTimeMillis);
        editor.apply();
    }

    public static void putStringPref(Context applicationContext, String blacklist_last_refresh_time, String s) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(blacklist_last_refresh_time, s);
        editor.apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void remove(String key) {
        editor.remove(key);
    }
}
