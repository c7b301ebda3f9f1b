/*
 * Downloads a plain-text host list from the URL stored in the default preferences and turns each
 * line into a domain name. When more than 20 domains result, it syncs them into the blacklist
 * table and records the refresh time. It runs as a Runnable holding the retriever service. That
 * service supplies the context for preferences and the database, and it is stopped when the run
 * ends, whether the download worked or not.
 */
package app.core;

import android.preference.PreferenceManager;

import app.prefs.AppPrefs;
import app.webapp.BlacklistTable;
import app.webapp.DatabaseHelper;

import com.garrevia.unnative.BlacklistRetrieverService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class BlacklistUpdateTask implements Runnable {

    public final BlacklistRetrieverService service;

    public BlacklistUpdateTask(BlacklistRetrieverService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The built-in list address is used only when the preference key has never been set.
        String listUrl = PreferenceManager
                .getDefaultSharedPreferences(service.getApplicationContext())
                .getString("blacklist_domains_list_path", "https://pgl.yoyo.org/adservers/serverlist.php?mimetype=plaintext");

        HttpsURLConnection urlConnection = null;

        try {
            Set<String> domains = new HashSet<>();
            URL url = new URL(listUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;

            Pattern whitespace = Pattern.compile("\\s");

            do {
                line = reader.readLine();
                if (line != null && !line.trim().equals("")) {
                    int commentStart = line.indexOf("#");
                    if (commentStart >= 0)
                        line = line.substring(0, commentStart);

                    line = line.replaceAll("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b", "")
                            .trim();

                    // A line is kept only if it is longer than four characters, has a dot with
                    // text after it, and holds no whitespace. "a.b" is too short, "abcd." splits
                    // into just ["abcd"], and a line with two host names contains a space, so all
                    // three are dropped.
                    if (line.length() > 4 && line.split("\\.").length > 1) {
                        if (!whitespace.matcher(line).find()) {
                            domains.add(line);
                        }
                    }
                }

            } while (line != null);

            // A list of 20 or fewer domains leaves both the table and the last-refresh time
            // unchanged.
            if (domains.size() > 20) {
                BlacklistTable table = new BlacklistTable(new DatabaseHelper(this.service.getApplicationContext().getApplicationContext()));
                table.syncDomains(domains);

                AppPrefs.putLongPref(service.getApplicationContext(), "blacklist_last_refresh_time", System.currentTimeMillis());
            }

        } catch (IOException e) {
            // Failures are only logged at debug level, and nothing retries.
            Timber.d(e, "Error getting blacklist");
        } catch (ClassCastException e) {
            // A list location that is not https opens no HttpsURLConnection; the table is left as is.
            Timber.d(e, "Error getting blacklist");
        } finally {
            // The service is stopped whether or not a connection was opened
            if (urlConnection != null) {
                urlConnection.disconnect();
                service.stopForeground(true);
                service.stopSelf();
            } else {
                // A list URL without a scheme, or one not on https, never opens a connection.
                service.stopForeground(true);
                service.stopSelf();
            }
        }
    }
}
