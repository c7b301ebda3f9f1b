/*
 * Reads and writes rows of the "webapp" table on top of the shared Dao base. It attaches each
 * loaded app's preference profile through settingsStore so that WebApp's settings accessors work.
 * Usage counts are changed directly in SQL. sort_order is maintained by addWebApp appending one
 * past the last order and by deleteById renumbering the rest from 0.
 */
package app.webapp;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.Dao;
import app.database.RowModel;
import app.database.SqlDatabase;
import app.icons.WebAppFactory;

import java.util.List;

public class WebAppDao extends Dao<WebApp> {

    /**
     * Used only to create each loaded app's preference profile from its id.
     */
    public WebAppFactory settingsStore;

    public WebAppDao(SqlDatabase database, WebAppFactory settingsStore) {
        super(database);
        this.settingsStore = settingsStore;
    }

    @Override
    public String tableName() {
        return "webapp";
    }

    @Override
    public String[] columns() {
        // updateWebApp passes this list to buildValues when it rewrites a row, and bindValues in
        // WebApp reads the same names, so a new column belongs in both.
        return new String[] {
                "_id",
                "name",
                "usage",
                "url",
                "cert_issued_to",
                "cert_issued_by",
                "cert_valid_from",
                "cert_valid_to",
                "sort_order",
                "flags"
        };
    }

    @Override
    public boolean validate(ContentValues values) {
        // Both name and url must be present and non-empty.
        return values.containsKey("name") && values.getAsString("name") != null && !"".equals(values.getAsString("name"))
                && values.containsKey("url") && values.getAsString("url") != null && !"".equals(values.getAsString("url"));
    }

    @Override
    public WebApp newItem() {
        WebApp webApp = new WebApp();
        webApp.dao = this;
        return webApp;
    }

    public void decrementUsage(long id, DatabaseHelper helper) {
        // The usage > 0 condition keeps the count from going below zero; a row already at 0 is
        // left unchanged.
        Cursor cursor = helper.rawQuery("UPDATE webapp SET " + "usage" + " = ( " + "usage" + " - 1 ) WHERE " + "_id" + " IS ? AND " + "usage" + " > 0", new String[]{Long.toString(id)});
        cursor.moveToFirst();
        cursor.close();
    }

    public void incrementUsage(long id, DatabaseHelper helper) {
        // Adds one inside SQL, so the count is never read and rewritten in Java.
        Cursor cursor = helper.rawQuery("UPDATE webapp SET " + "usage" + " = ( " + "usage" + " + 1 ) WHERE " + "_id" + " IS ?", new String[]{Long.toString(id)});
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * New apps start with usage 1 and go after the current last app. With sort orders 0, 1 and 2
     * the new app gets 3; an empty table gives -1 + 1 = 0.
     */
    public long addWebApp(String name, String url) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        values.put("usage", 1);

        List<WebApp> apps = getAllSortedByOrder();
        int sortOrder = -1;
        if (apps.size() > 0) {
            // The list is sorted ascending, so its last entry holds the highest order.
            WebApp app = apps.get(apps.size()-1);
            sortOrder = app.sortOrder;
        }
        values.put("sort_order", sortOrder+1);

        return insert(values);
    }

    public int updateWebApp(long id, WebApp webApp) {
        String[] selectionArgs = new String[]{Long.toString(id)};

        // Every column listed by columns() is written from the object's current fields.
        ContentValues values = webApp.buildValues(this.columns());
        return this.database.update(this.tableName(), values, "_id IS ?", selectionArgs);
    }

    public void updateSortOrder(long id, int newOrder) {
        String[] selectionArgs = new String[]{Long.toString(id)};

        ContentValues values = new ContentValues();
        values.put("sort_order", newOrder);

        this.database.update(this.tableName(), values, "_id IS ?", selectionArgs);
    }

    public WebApp getByName(String name) {
        // Returns the first row with exactly this name, with its profile attached, or null if
        // there is none.
        List<WebApp> webApps = queryAll(null, "name IS ?", new String[]{name}, null, null, null, "1");
        if (webApps.size() > 0) {
            WebApp webApp = webApps.get(0);
            webApp.profile = settingsStore.createAppPrefs(webApp.id);
            return webApp;
        }

        return null;
    }

    public List<WebApp> getAllSortedByOrder() {
        List<WebApp> webApps = this.query(null, null, null, "sort_order ASC");
        for (WebApp webApp : webApps) {
            webApp.profile = settingsStore.createAppPrefs(webApp.id);
        }
        return webApps;
    }

    public List<WebApp> getWebApps() {
        // Most used first.
        List<WebApp> webApps = this.query(null, null, null, "usage DESC");
        for (WebApp webApp : webApps) {
            webApp.profile = settingsStore.createAppPrefs(webApp.id);
        }
        return webApps;
    }

    public List<WebApp> getWithShareUrl() {
        // Selection args are bound as text, and the CAST turns the right side back into an integer
        // so it can equal the integer result of the bitwise AND. Example: flags 3 gives 3 & 2 = 2,
        // a match; flags 1 gives 0, no match.
        List<WebApp> webApps = this.query(null, "flags IS NOT NULL AND (flags & ?) == CAST(? AS INTEGER)", new String[]{Integer.toString(WebApp.FLAG_SHARE_URL_SET), Integer.toString(WebApp.FLAG_SHARE_URL_SET)}, null);
        for (WebApp webApp : webApps) {
            webApp.profile = settingsStore.createAppPrefs(webApp.id);
        }
        return webApps;
    }

    public WebApp getById(long id) {
        List<WebApp> webApps = queryAll(null, "_id IS ?", new String[]{Long.toString(id)}, null, null, null, "1");
        if (webApps.size() > 0) {
            WebApp webApp = webApps.get(0);
            webApp.profile = settingsStore.createAppPrefs(webApp.id);
            return webApp;
        }
        return null;
    }

    /**
     * Orders are renumbered by position in the sorted list so they run 0 to n-1 again. Example:
     * remaining orders 0, 1 and 3 become 0, 1 and 2, and only the last row is written.
     */
    public void deleteById(long id) {
        this.database.delete(this.tableName(), "_id IS ?", new String[]{Long.toString(id)});
        // Reorder remaining apps
        List<WebApp> apps = getAllSortedByOrder();
        for (int i = 0; i < apps.size(); i++) {
            WebApp app = apps.get(i);
            if (app.sortOrder != i) {
                updateSortOrder(app.id, i);
            }
        }
    }

}
