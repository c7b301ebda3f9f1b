/*
 * Maps a query cursor to the list of WebApp rows it holds, attaches each app's preference profile
 * by id, and closes the cursor before returning the list.
 */
package app.webapp;

import android.database.Cursor;

import rx.functions.Func1;

import java.util.List;

public class WebAppCursorMapper implements Func1 {

    public final WebAppDao dao;

    public WebAppCursorMapper(WebAppDao dao) {
        this.dao = dao;
    }

    @Override
    public Object call(Object queryResult) {
        Cursor cursor = (Cursor) queryResult;

        List<WebApp> apps = dao.readList(cursor);
        for (WebApp webApp : apps) {
            webApp.profile = dao.settingsStore.createAppPrefs(webApp.id);
        }

        cursor.close();

        return apps;
    }

}
