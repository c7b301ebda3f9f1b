/*
 * Plain model of a launcher entry: name, URL, an index into the ICONS drawables, a sort position
 * and a pinned flag. toString joins the fields with pipes, so index 3, url u, name News and order
 * 5 give 3|u|News|5, without pinned. Items are equal when they are the same object or share either
 * their URL or their name.
 */
package app.webapp;

import com.garrevia.unnative.R;

public class WebappItem {
	public static final int[] ICONS = new int[] {
		R.drawable.ic_home_black_24dp,
		R.drawable.ic_bookmark_black_24dp,
		R.drawable.ic_local_offer_black_24dp,
		R.drawable.ic_public_black_24dp,
		R.drawable.ic_save_black_24dp,
		R.drawable.ic_assignment_black_24dp,
		R.drawable.ic_confirmation_number_black_24dp,
		R.drawable.ic_camera_roll_black_24dp,
		R.drawable.ic_color_lens_black_24dp,
		R.drawable.ic_grade_black_24dp,
		R.drawable.ic_watch_later_black_24dp,
		R.drawable.ic_graphic_eq_black_24dp };
	public String name;
	public String url;
	public int iconIndex;
	public int sortOrder;
	public boolean pinned;

	public WebappItem(String name, String url, int iconIndex, int sortOrder, boolean pinned) {
		this.name = name;
		this.url = url;
		this.iconIndex = iconIndex;
		this.sortOrder = sortOrder;
		this.pinned = pinned;
	}

	public int getSortOrder() {
		return this.sortOrder;
	}

	@Override
	public String toString() {
		return Integer.toString(iconIndex) + "|" + url + "|" + name + "|" + Integer.toString(sortOrder);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WebappItem)) {
			return false;
		}
		WebappItem other = (WebappItem) obj;
		// url and name must be non-null on this item, since equals is called on them.
		return (super.equals(obj) || this.url.equals(other.url) || this.name.equals(other.name));
	}
}
