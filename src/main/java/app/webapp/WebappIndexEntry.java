/*
 * Holds one entry of a JSON web app index. fromJson requires the string fields id, name, config
 * and icon, and reads category only when present. A failing field is logged and ends the read,
 * keeping the fields set before it.
 */
package app.webapp;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WebappIndexEntry {
	public String id;
	public String name;
	public String config;
	public String icon;
	public String category;
	public void fromJson(JSONObject item) {
		try {
			this.id = item.getString("id");
			this.name = item.getString("name");
			this.config = item.getString("config");
			this.icon = item.getString("icon");
			if (item.has("category")) {
        this.category = item.getString("category");
      }
		} catch (JSONException e) {
			Timber.e(e, "Error reading JSON index object");
		}
	}
}
