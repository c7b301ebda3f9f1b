/*
 * Downloads a page with a blocking HttpURLConnection, decodes the whole body as UTF-8 into memory,
 * and extracts the first title element with a regular expression.
 */
package app.icons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title of a web page. Blocks on the network, so it must run off the UI thread.
 */
public class TitleFetcher {

    /**
     * DOTALL lets a title span line breaks, the lazy group stops at the first closing tag, and
     * CASE_INSENSITIVE also accepts TITLE.
     */
    private static final Pattern TITLE =
            Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Downloads the page at url and returns the text of its title element, or null when it has none.
     */
    public static String fetchTitle(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so a newline is put back to keep words from
                    // adjacent lines apart.
                    page.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            Matcher matcher = TITLE.matcher(page);
            // Only the first match counts, and its whitespace is trimmed; a title that is present
            // but empty gives "" rather than null.
            return matcher.find() ? matcher.group(1).trim() : null;
        } finally {
            connection.disconnect();
        }
    }
}
