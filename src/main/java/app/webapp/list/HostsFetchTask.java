/*
 * Downloads a hosts-style list over HTTPS, pulls host names out of it line by line, then shows
 * them in a dialog and dismisses the fragment's progress dialog. run() does blocking network reads
 * on whatever thread calls it, and only the dialog work is posted to the fragment activity's UI
 * thread. Hosts collect in a HashSet, so duplicates collapse and the dialog order is not the
 * file's order. If reading fails partway, whatever was collected before the error is still shown.
 */
package app.webapp.list;

import com.garrevia.unnative.R;
import com.garrevia.unnative.ui.main.MainPreferenceActivity;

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

public class HostsFetchTask implements Runnable {
    public final MainPreferenceActivity.SettingsFragment fragment;
    public final String url;

    public HostsFetchTask(MainPreferenceActivity.SettingsFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void run() {
        // Filled only by the loop below and read after the connection is closed, even when an
        // exception cut the download short.
        Set<String> hosts = new HashSet<>();

        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(this.url);
            urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Pattern spacePattern = Pattern.compile("\\s");
            String line;
            do {
                line = reader.readLine();
                Timber.d("orig: %s", line);
                // In a do-while, continue jumps to the condition, so a null line ends the loop and
                // a blank line just moves on to the next read.
                if(line == null || line.trim().equals("")) {
                    continue;
                }

                // strip out comments
                int commentStart = line.indexOf("#");
                if(commentStart >= 0) {
                    line = line.substring(0, commentStart);
                }

                // remove ips
                line = line.replaceAll("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b", "").trim();

                if(line.length() > 4
                        && line.split("\\.").length > 1
                        && !spacePattern.matcher(line).find()) {
                    hosts.add(line);
                    Timber.d("extracted: %s", line);
                }
            } while(line != null);

        } catch(IOException | RuntimeException e) {
            // IO and runtime errors are only logged, and execution falls through to show the
            // partial result.
            Timber.d(e, "Error getting blacklist");
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        Timber.d("hosts count: %d", hosts.size());

        // Each host is followed by the platform line separator, giving one host per dialog line;
        // an empty set produces an empty message.
        StringBuilder combinedHosts = new StringBuilder();
        for(String host : hosts) {
            combinedHosts.append(host);
            combinedHosts.append(System.getProperty("line.separator"));
        }

        String hostsText = combinedHosts.toString();
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(R.string.retrieved_hosts);
                builder.setMessage(hostsText);
                builder.create().show();
                // The progress dialog is dismissed only after the result dialog is shown, on the
                // UI thread.
                fragment.progressDialog.dismiss();
            }
        });

    }
}
